/*
 * Immutable value holders for the rows of the friends screen, each made of public final fields
 * that are set once in the constructor with no checks, so nulls pass through as given. FriendEntry
 * pairs a friendship row with the friend's presence status from PresenceManager.
 * PendingRequestEntry keeps only the row id and the name. ServerEntry carries the
 * CompatibilityDetector details alongside a separate joinability flag.
 */
package org.braretec.tunnelyrefab.ui.models;

import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.braretec.tunnelyrefab.util.CompatibilityDetector;

/**
 * The rows UnifiedFriendsScreen lists: friends, pending requests and friends' servers.
 */
public final class FriendsDataModels {
    /**
     * Private, so only the nested types are ever instantiated and never the holder itself.
     */
    private FriendsDataModels() {
    }

    /**
     * An accepted friend: the friendship row id, the friend's user id, name and online status.
     */
    public static class FriendEntry {
        public final String id;
        public final String friendId;
        public final String username;
        public final PresenceManager.OnlineStatus onlineStatus;

        public FriendEntry(String id, String friendId, String username, PresenceManager.OnlineStatus onlineStatus) {
            this.id = id;
            this.friendId = friendId;
            this.username = username;
            this.onlineStatus = onlineStatus;
        }
    }

    /**
     * A pending friend request: the row id and the other user's name (the screen keeps incoming and
     * outgoing ones in lists of their own, so the user id and direction it passes are not kept).
     */
    public static class PendingRequestEntry {
        public final String id;
        public final String username;

        public PendingRequestEntry(String id, String userId, String username, boolean incoming) {
            this.id = id;
            this.username = username;
        }
    }

    /**
     * A friend's hosted server and whether this client can join it.
     */
    public static class ServerEntry {
        public final String id;
        public final String endpoint;
        public final String hostName;
        public final String serverName;
        public final String gameMode;
        public final CompatibilityDetector.CompatibilityInfo compatibility;
        /**
         * Stored exactly as passed; the constructor does not check that this flag agrees with the
         * compatibility info, so the caller decides it.
         */
        public final boolean isCompatible;

        public ServerEntry(String id, String endpoint, String hostName, String serverName, String gameMode,
                           CompatibilityDetector.CompatibilityInfo compatibility, boolean isCompatible) {
            this.id = id;
            this.endpoint = endpoint;
            this.hostName = hostName;
            this.serverName = serverName;
            this.gameMode = gameMode;
            this.compatibility = compatibility;
            this.isCompatible = isCompatible;
        }
    }
}
