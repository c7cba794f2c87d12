package org.braretec.tunnelyrefab.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.List;

import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.backend.BackendServer;

/** The mod's account, profile, friend, invite, session and message calls against the backend replacement. */
class SupabaseClientTest {
    private static BackendServer backend;
    private static String url;
    private static int counter;

    @BeforeAll
    static void startBackend() throws Exception {
        backend = new BackendServer("r1|EU|ws://127.0.0.1:1", 3600);
        url = "http://127.0.0.1:" + backend.start(0);
        pointConfigAt(url);
    }

    @AfterAll
    static void stopBackend() {
        backend.stop();
    }

    /** The config's backend address (its JSON key "supabaseUrl"); TunnelConfig offers no setter. */
    static void pointConfigAt(String backendUrl) throws Exception {
        Field field = TunnelConfig.class.getDeclaredField("supabaseUrl");
        field.setAccessible(true);
        field.set(TunnelConfig.getInstance(), backendUrl);
    }

    /** Signs up a fresh account (now the logged-in one), optionally with a username; returns its id. */
    private static String newUser(String name) {
        SupabaseClient client = new SupabaseClient();
        SupabaseClient.AuthResult result = client.signUp("user" + (++counter) + "@x.test", "secret1", "");
        assertTrue(result.success, result.error);
        if (name != null) {
            assertTrue(client.createOrUpdateProfile(result.userId, name, ""));
        }
        return result.userId;
    }

    private static String email(String userId) {
        return backend.rows("profiles").stream().filter(p -> p.get("id").getAsString().equals(userId))
                .findFirst().orElseThrow().get("email").getAsString();
    }

    private static void as(String userId) {
        assertTrue(new SupabaseClient().signIn(email(userId), "secret1").success);
    }

    private static JsonArray rows(String data) {
        return JsonParser.parseString(data).getAsJsonArray();
    }

    @Test
    void registerAndLoginThroughTunnelManager() {
        TunnelManager manager = TunnelManager.getInstance();
        SupabaseClient.AuthResult registered = manager.register("admin@x.test", "secret1", "");
        assertTrue(registered.success, registered.error);
        TunnelConfig config = TunnelConfig.getInstance();
        assertEquals(registered.userId, config.getSupabaseUserId());
        assertTrue(config.isAuthenticated());
        assertFalse(new SupabaseClient().needsLogin());

        assertEquals("User already registered", manager.register("admin@x.test", "other12", "").error);
        SupabaseClient.AuthResult wrong = manager.login("admin@x.test", "wrong-password");
        assertFalse(wrong.success);
        assertEquals("Invalid login credentials", wrong.error);
        SupabaseClient.AuthResult login = manager.login("admin@x.test", "secret1");
        assertTrue(login.success);
        assertEquals(registered.userId, login.userId);
        // the stored password is a salted hash, never the password itself
        assertFalse(backend.rows("profiles").toString().contains("secret1"));
    }

    @Test
    void tokenExpiryAndForgedTokens() throws Exception {
        BackendServer shortLived = new BackendServer(null, 1);
        String shortUrl = "http://127.0.0.1:" + shortLived.start(0);
        try {
            pointConfigAt(shortUrl);
            SupabaseClient client = new SupabaseClient();
            assertTrue(client.signUp("brief@x.test", "secret1", "").success);
            assertFalse(client.needsLogin());
            Thread.sleep(1500);
            assertFalse(client.isTokenValid());
            assertTrue(client.needsLogin());
            assertFalse(client.getFriends().success, "an expired token is refused by the backend");

            assertTrue(client.signIn("brief@x.test", "secret1").success);
            String token = TunnelConfig.getInstance().getUserJwtToken();
            TunnelConfig.getInstance().setUserJwtToken(token.substring(0, token.length() - 2) + "xx");
            assertEquals("JWT could not be verified", client.getFriends().error);
        } finally {
            shortLived.stop();
            pointConfigAt(url);
        }
    }

    @Test
    void passwordResetAndTermsAcceptanceAreRecorded() {
        SupabaseClient client = new SupabaseClient();
        String me = newUser(null);
        assertTrue(client.requestPasswordReset(email(me)));
        assertFalse(client.requestPasswordReset("not-an-email"));
        assertTrue(backend.passwordResets().stream().anyMatch(r -> r.get("email").getAsString().equals(email(me))));

        assertTrue(client.recordTosAcceptance("1.0.0"));
        assertTrue(backend.rows("tos_acceptances").stream().anyMatch(r -> r.get("user_id").getAsString().equals(me)
                && r.get("tos_version").getAsString().equals("1.0.0")));
    }

    @Test
    void usernamesAreUniqueAndOnlyTheOwnerChangesAProfile() {
        SupabaseClient client = new SupabaseClient();
        String alice = newUser(null);
        assertNull(client.getOwnProfile().get("minecraft_name"), "a new account has no username yet");
        assertTrue(client.isUsernameAvailable("Alice_1"));
        assertTrue(client.createOrUpdateProfile(alice, "Alice_1", ""));
        assertEquals("Alice_1", client.getOwnProfile().get("minecraft_name").getAsString());

        String bob = newUser(null);
        assertFalse(client.isUsernameAvailable("Alice_1"));
        assertFalse(client.createOrUpdateProfile(bob, "Alice_1", ""), "a taken name is refused");
        assertFalse(client.createOrUpdateProfile(alice, "Hijack", ""), "another user's profile is refused");
        assertTrue(client.createOrUpdateProfile(bob, "Bob_1", ""));
        as(alice);
        assertEquals("Alice_1", client.getOwnProfile().get("minecraft_name").getAsString());
        assertTrue(client.updateLastSeen());
        assertTrue(client.getOwnProfile().has("last_seen"));
    }

    @Test
    void friendRequestsFollowTheirRules() {
        SupabaseClient client = new SupabaseClient();
        String carol = newUser("Carol");
        String dave = newUser("Dave");
        String eve = newUser("Eve");

        as(carol);
        assertFalse(client.sendFriendRequestByUsername("Nobody"));
        assertTrue(client.sendFriendRequestByUsername("Dave"));
        assertFalse(client.sendFriendRequestByUsername("Dave"), "no second request for the same pair");
        JsonObject outgoing = rows(client.getOutgoingFriendRequests().data).get(0).getAsJsonObject();
        assertEquals("Dave", outgoing.getAsJsonObject("friend").get("minecraft_name").getAsString());
        String requestId = outgoing.get("id").getAsString();
        assertFalse(client.acceptFriendRequest(requestId), "the sender cannot accept");

        as(eve);
        assertFalse(client.cancelFriendRequest(requestId), "a stranger cannot cancel");
        as(dave);
        assertFalse(client.cancelFriendRequest(requestId), "the addressee cannot cancel");
        JsonObject incoming = rows(client.getPendingFriendRequests().data).get(0).getAsJsonObject();
        assertEquals("Carol", incoming.getAsJsonObject("requester").get("minecraft_name").getAsString());
        assertTrue(client.acceptFriendRequest(requestId));
        assertEquals(0, rows(client.getPendingFriendRequests().data).size());

        for (String[] side : new String[][] {{dave, "Carol", carol}, {carol, "Dave", dave}}) {
            as(side[0]);
            JsonArray friends = rows(client.getFriends().data);
            assertEquals(1, friends.size());
            JsonObject friend = friends.get(0).getAsJsonObject();
            assertEquals("accepted", friend.get("status").getAsString());
            assertEquals(side[1], friend.getAsJsonObject("friend").get("minecraft_name").getAsString());
            assertEquals(email(side[2]), friend.get("friend_email").getAsString());
        }

        as(eve);
        assertFalse(client.removeFriend(requestId), "a stranger cannot remove a friendship");
        assertTrue(client.sendFriendRequestByUsername("Dave"));
        as(dave);
        String eveRequest = rows(client.getPendingFriendRequests().data).get(0).getAsJsonObject().get("id").getAsString();
        assertTrue(client.rejectFriendRequest(eveRequest));
        assertTrue(client.removeFriend(requestId), "the addressee may remove the friendship");
        as(carol);
        assertEquals(0, rows(client.getFriends().data).size());

        assertTrue(client.sendFriendRequestByUsername("Eve"));
        assertTrue(client.cancelFriendRequest(rows(client.getOutgoingFriendRequests().data).get(0)
                .getAsJsonObject().get("id").getAsString()));
        assertEquals(0, backend.rows("friendships").stream().filter(f -> f.get("user_id").getAsString().equals(carol)
                && f.get("status").getAsString().equals("pending")).count());
    }

    private static String register(String visibility, String name) {
        SupabaseClient.ServerRegistrationResult result = new SupabaseClient().registerServer("uuid", 25565, "survival",
                visibility, name, "1.21.9", "neoforge", null, null, "r1", "EU", "ws://127.0.0.1:1", 8,
                List.of(new PortForwardingConfig("Simple Voice Chat", 24454, PortForwardingConfig.Protocol.UDP, true)));
        assertTrue(result.success, result.error);
        assertTrue(new SupabaseClient().updateServerEndpoint(result.sessionId, "relay.test:" + name.length()));
        return result.sessionId;
    }

    private static List<String> names(SupabaseClient.ListResult result) {
        assertTrue(result.success, result.error);
        return rows(result.data).asList().stream().map(r -> r.getAsJsonObject().get("server_name").getAsString()).toList();
    }

    @Test
    void sessionsAreListedByVisibilityWithTheirHost() {
        SupabaseClient client = new SupabaseClient();
        String frank = newUser("Frank");
        String stranger = newUser("Stranger");
        String strangerPrivate = register("friends_only", "Stranger friends");
        register("public", "Stranger public");
        String grace = newUser("Grace");
        assertTrue(client.sendFriendRequestByUsername("Frank"));
        as(frank);
        assertTrue(client.acceptFriendRequest(rows(client.getPendingFriendRequests().data).get(0)
                .getAsJsonObject().get("id").getAsString()));
        String friendsOnly = register("friends_only", "Frank friends");
        String hidden = register("invite_only", "Frank invite");

        as(grace);
        assertEquals(List.of("Frank friends"), names(client.getFriendServers()));
        List<String> publicNames = names(client.getPublicServers());
        assertTrue(publicNames.contains("Stranger public") && !publicNames.contains("Frank friends"));
        JsonObject row = rows(client.getPublicServers().data).asList().stream().map(e -> e.getAsJsonObject())
                .filter(r -> r.get("server_name").getAsString().equals("Stranger public")).findFirst().orElseThrow();
        assertEquals("Stranger", row.getAsJsonObject("host").get("minecraft_name").getAsString());
        assertEquals("EU", row.get("relay_region").getAsString());
        assertEquals(8, row.get("max_players").getAsInt());
        assertEquals(0, row.get("current_players").getAsInt());
        assertFalse(client.updateServerVisibility(friendsOnly, "public"), "only the host changes a session");
        assertFalse(client.unregisterServer(strangerPrivate));

        as(frank);
        assertTrue(client.updateServerVisibility(hidden, "public"));
        assertTrue(client.updateHeartbeat(hidden, 3));
        as(grace);
        assertEquals(3, rows(client.getPublicServers().data).asList().stream().map(e -> e.getAsJsonObject())
                .filter(r -> r.get("id").getAsString().equals(hidden)).findFirst().orElseThrow()
                .get("current_players").getAsInt());
        as(frank);
        assertTrue(client.unregisterServer(hidden));
        assertFalse(names(client.getPublicServers()).contains("Frank invite"));

        JsonArray relays = rows(client.getAvailableRelays().data);
        assertEquals("r1", relays.get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    void invitesGoFromTheHostToAFriendAndOnlyTheInviteeAnswers() {
        SupabaseClient client = new SupabaseClient();
        String ivan = newUser("Ivan");
        String judy = newUser("Judy");
        String mallory = newUser("Mallory");
        as(judy);
        assertTrue(client.sendFriendRequestByUsername("Ivan"));
        as(ivan);
        assertTrue(client.acceptFriendRequest(rows(client.getPendingFriendRequests().data).get(0)
                .getAsJsonObject().get("id").getAsString()));
        String session = register("invite_only", "Ivan world");

        assertFalse(client.sendInvite(session, email(mallory)), "only friends can be invited");
        assertTrue(client.sendInvite(session, email(judy)));
        as(mallory);
        assertFalse(client.sendInvite(session, email(judy)), "only the host invites");
        as(judy);
        JsonArray invites = rows(client.getPendingInvites().data);
        assertEquals(1, invites.size());
        JsonObject invite = invites.get(0).getAsJsonObject();
        assertEquals("Ivan", invite.get("inviter_name").getAsString());
        assertEquals("Ivan world", invite.get("server_name").getAsString());
        as(ivan);
        assertFalse(client.acceptInvite(invite.get("id").getAsString()), "the host cannot accept for the invitee");
        assertTrue(client.sendInvite(session, email(judy)));
        as(judy);
        assertTrue(client.acceptInvite(invite.get("id").getAsString()));
        assertTrue(client.declineInvite(rows(client.getPendingInvites().data).get(0).getAsJsonObject().get("id").getAsString()));
        assertEquals(0, rows(client.getPendingInvites().data).size());
        assertEquals(List.of("accepted", "declined"), backend.rows("server_invites").stream()
                .filter(i -> i.get("session_id").getAsString().equals(session))
                .map(i -> i.get("status").getAsString()).sorted().toList());
    }

    @Test
    void messagesAreVisibleOnlyToTheirTwoUsers() {
        SupabaseClient client = new SupabaseClient();
        String ken = newUser("Ken");
        String lena = newUser("Lena");
        String oscar = newUser("Oscar");
        as(ken);
        String first = client.sendMessage(lena, "ciphertext-1");
        assertNotNull(first);
        assertNotNull(client.sendMessage(lena, "ciphertext-2"));
        assertTrue(client.updatePublicKey("KEN-KEY"));
        assertFalse(client.markMessageAsRead(first), "the sender cannot mark as read");

        as(oscar);
        assertEquals(0, rows(client.getMessages(ken, 50).data).size());
        assertFalse(client.markMessageAsRead(first), "nor can a third user");
        assertEquals("KEN-KEY", client.getPublicKey(ken));
        assertNull(client.getPublicKey(lena));

        as(lena);
        JsonArray history = rows(client.getMessages(ken, 50).data);
        assertEquals(List.of("ciphertext-2", "ciphertext-1"), history.asList().stream()
                .map(m -> m.getAsJsonObject().get("content").getAsString()).toList(), "newest first");
        JsonArray unread = rows(client.getUnreadMessages().data);
        assertEquals(first, unread.get(0).getAsJsonObject().get("id").getAsString(), "oldest first");
        assertTrue(client.markMessageAsRead(first));
        assertEquals(1, rows(client.getUnreadMessages().data).size());
        assertTrue(backend.rows("messages").stream().anyMatch(m -> m.get("content").getAsString().equals("ciphertext-1")
                && !m.get("read_at").isJsonNull()));
    }
}
