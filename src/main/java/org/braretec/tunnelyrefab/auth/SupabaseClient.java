/*
 * Wraps the backend's REST endpoints in blocking calls that return result objects instead of
 * throwing. Every request goes through call, which adds the anon key and an optional bearer token
 * and returns the status and body as two strings. Auth methods turn a 200 into a session stored in
 * TunnelConfig. Data methods go through rest, which needs a stored token and turns statuses of 300
 * and above into IOExceptions. attempt, changes and list catch these and map them to a fallback, a
 * row-count boolean or a ListResult subtype holding the rows as JSON text.
 */
package org.braretec.tunnelyrefab.auth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Client for the Supabase backend: auth under /auth/v1, tables and functions under /rest/v1
 * (PostgREST filters), with the anon key as apikey and the user's JWT as Bearer token. Every call
 * blocks, so callers run it off the render thread. Cheap to construct; the HTTP client is shared.
 */
public class SupabaseClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Connect and read timeouts of 10 and 15 seconds bound how long any blocking call can hang a
     * caller's thread.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
    /**
     * Six fractional digits and a literal Z. withZone(UTC) is required because an Instant has no
     * calendar fields to format by itself.
     */
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);
    /**
     * Appended right after a profiles! join, so joined rows carry the other person's name,
     * last-seen time and email.
     */
    private static final String PROFILE_FIELDS = "(minecraft_name,last_seen,email)";

    /**
     * getInstance returns one shared config, so a token or user id stored by a sign-in is seen by
     * every later call on any instance.
     */
    private final TunnelConfig config = TunnelConfig.getInstance();

    public static class AuthResult {
        public final boolean success;
        public final String userId;
        public final String error;

        AuthResult(boolean success, String userId, String error) {
            this.success = success;
            this.userId = userId;
            this.error = error;
        }
    }

    public static class ServerRegistrationResult {
        public final boolean success;
        public final String sessionId;
        public final String error;

        ServerRegistrationResult(boolean success, String sessionId, String error) {
            this.success = success;
            this.sessionId = sessionId;
            this.error = error;
        }
    }

    /**
     * A list call's outcome: data is the rows as a JSON array text.
     */
    public static class ListResult {
        public final boolean success;
        public final String data;
        public final String error;

        ListResult(boolean success, String data, String error) {
            this.success = success;
            this.data = data;
            this.error = error;
        }
    }

    public static class RelayListResult extends ListResult {
        RelayListResult(boolean success, String data, String error) { super(success, data, error); }
    }

    public static class FriendListResult extends ListResult {
        FriendListResult(boolean success, String data, String error) { super(success, data, error); }
    }

    public static class ServerListResult extends ListResult {
        ServerListResult(boolean success, String data, String error) { super(success, data, error); }
    }

    public static class InviteListResult extends ListResult {
        InviteListResult(boolean success, String data, String error) { super(success, data, error); }
    }

    public static class MessagesResult extends ListResult {
        MessagesResult(boolean success, String data, String error) { super(success, data, error); }
    }

    /**
     * Lets lambdas throw checked exceptions, so attempt, list and auth catch them in one place.
     */
    private interface Call<T> {
        T run() throws Exception;
    }

    /**
     * Filled with a ListResult subtype's constructor reference, so list builds the right type for
     * both success and failure.
     */
    private interface ListMaker<R> {
        R make(boolean success, String data, String error);
    }

    /**
     * Returns {status code as text, body or ""}. Prefer return=representation makes the server
     * echo the affected rows. changes counts those rows, and registerServer and sendMessage read
     * ids from them.
     */
    private String[] call(String method, String path, JsonElement body, String bearer) throws IOException {
        Request.Builder request = new Request.Builder().url(config.getSupabaseUrl() + path)
                .header("apikey", config.getSupabaseAnonKey()).header("Prefer", "return=representation");
        // A null or empty bearer sends only the apikey, as the sign-in, sign-up, code exchange and
        // password reset calls do.
        if (bearer != null && !bearer.isEmpty()) {
            request.header("Authorization", "Bearer " + bearer);
        }
        RequestBody requestBody = body != null ? RequestBody.create(body.toString(), JSON) : null;
        // OkHttp rejects a null body for POST and PATCH, so those get an empty JSON body. GET and
        // DELETE keep null.
        request.method(method, requestBody == null && !method.equals("GET") && !method.equals("DELETE")
                ? RequestBody.create("", JSON) : requestBody);
        // try-with-resources closes the response, returning the connection to the pool. Network
        // failures propagate as IOException.
        try (Response response = HTTP.newCall(request.build()).execute()) {
            return new String[] {String.valueOf(response.code()), response.body() != null ? response.body().string() : ""};
        }
    }

    /**
     * The backend's error text of a failed response.
     */
    private static String errorText(String[] response) {
        try {
            JsonObject o = JsonParser.parseString(response[1]).getAsJsonObject();
            // Keys are tried in this order and the first primitive one wins. For example,
            // {"error":"x","msg":"y"} gives y.
            for (String key : new String[] {"msg", "error_description", "message", "error"}) {
                if (o.has(key) && o.get(key).isJsonPrimitive()) {
                    return o.get(key).getAsString();
                }
            }
        } catch (Exception ignored) {
            // not JSON: fall through to the status code
        }
        // Reached for non-JSON bodies, arrays, or objects with none of the keys; for example, a
        // 503 with an HTML page gives HTTP 503.
        return "HTTP " + response[0];
    }

    /**
     * A /rest/v1 call as the logged-in user; returns the rows, or throws with the backend's error.
     */
    private JsonArray rest(String method, String path, JsonObject body) throws IOException {
        // Checked before any network use, so calls made while logged out fail with this message.
        if (!config.isAuthenticated()) {
            throw new IOException("Not logged in");
        }
        String[] response = call(method, "/rest/v1/" + path, body, config.getUserJwtToken());
        if (Integer.parseInt(response[0]) >= 300) {
            throw new IOException(errorText(response));
        }
        // An empty body becomes an empty array. A body holding a JSON object instead of an array
        // throws here and is caught by the wrapper.
        return response[1].isBlank() ? new JsonArray() : JsonParser.parseString(response[1]).getAsJsonArray();
    }

    /**
     * Any exception, including runtime ones from JSON access, is logged with the action name and
     * replaced by the fallback.
     */
    private <T> T attempt(String what, T fallback, Call<T> call) {
        try {
            return call.run();
        } catch (Exception e) {
            System.err.println("[Tunnely] " + what + " failed: " + e.getMessage());
            return fallback;
        }
    }

    private boolean changes(String what, String method, String path, JsonObject body) {
        // True only when at least one affected row comes back. A filter that matches nothing, such
        // as an id whose status is no longer pending, gives false without any error.
        return attempt(what, false, () -> rest(method, path, body).size() > 0);
    }

    /**
     * A list call's outcome: the rows as JSON text, or the error it failed with.
     */
    private static <R> R list(ListMaker<R> make, Call<JsonArray> rows) {
        try {
            return make.make(true, rows.run().toString(), null);
        } catch (Exception e) {
            return make.make(false, null, e.getMessage());
        }
    }

    /**
     * Sets the status of a pending friendship or invite row.
     */
    private boolean answerPending(String what, String table, String id, String status) {
        // The status=eq.pending filter makes an answer apply once. Answering a row that was
        // already answered matches nothing and returns false.
        return changes(what, "PATCH", table + "?id=eq." + enc(id) + "&status=eq.pending", object("status", status));
    }

    /**
     * The id of the profile whose column holds this value, or null when there is none.
     */
    private String profileId(String column, String value) throws IOException {
        // When several profiles share the value, only the first returned id is used.
        JsonArray found = rest("GET", "profiles?" + column + "=eq." + enc(value) + "&select=id", null);
        return found.size() == 0 ? null : found.get(0).getAsJsonObject().get("id").getAsString();
    }

    /**
     * String.valueOf turns null into the text "null" instead of throwing. Form encoding turns
     * spaces into +.
     */
    private static String enc(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    /**
     * Takes alternating keys and values, e.g. object("a","1","b","2") gives {"a":"1","b":"2"}. An
     * odd count throws ArrayIndexOutOfBoundsException, and a null value is added as JSON null.
     */
    private static JsonObject object(String... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    /**
     * Drops JSON-null members (also in nested objects), so callers' has() checks mean "has a value".
     */
    private static JsonArray stripNulls(JsonArray rows) {
        for (JsonElement row : rows) {
            if (row.isJsonObject()) {
                stripNulls(row.getAsJsonObject());
            }
        }
        return rows;
    }

    private static JsonObject stripNulls(JsonObject o) {
        // Iterates over a copy of the keys because removing from the live key set inside the loop
        // would throw ConcurrentModificationException. Arrays nested in the object are not
        // descended into.
        for (String key : new ArrayList<>(o.keySet())) {
            if (o.get(key).isJsonNull()) {
                o.remove(key);
            } else if (o.get(key).isJsonObject()) {
                stripNulls(o.getAsJsonObject(key));
            }
        }
        return o;
    }

    private String me() {
        return config.getSupabaseUserId();
    }

    private static String now() {
        return TIMESTAMP.format(Instant.now());
    }

    /**
     * Keeps the session of a successful auth response in the config.
     */
    private AuthResult session(String[] response) {
        // Only exactly "200" counts as success; any other status is reported with the backend's
        // error text.
        if (!response[0].equals("200")) {
            return new AuthResult(false, null, errorText(response));
        }
        JsonObject body = JsonParser.parseString(response[1]).getAsJsonObject();
        // Token responses nest the user under "user"; without that member the whole body is taken
        // as the user. A missing access_token ends in the "No session" failure.
        return keepSession(body.has("access_token") ? body.get("access_token").getAsString() : null,
                body.has("user") ? body.getAsJsonObject("user") : body);
    }

    private AuthResult keepSession(String token, JsonObject user) {
        if (token == null || !user.has("id")) {
            return new AuthResult(false, null, "No session in the response");
        }
        // Both setters write the file themselves; the final save writes it once more with both
        // values in place.
        config.setUserJwtToken(token);
        config.setSupabaseUserId(user.get("id").getAsString());
        config.save();
        return new AuthResult(true, user.get("id").getAsString(), null);
    }

    /**
     * An IOException means no response could be read and is reported as an unreachable server
     * without logging. Other exceptions, such as a 200 with a non-JSON body, are logged and
     * reported with the action name.
     */
    private AuthResult auth(String what, Call<AuthResult> call) {
        try {
            return call.run();
        } catch (IOException e) {
            return new AuthResult(false, null, "Cannot reach the Tunnely server: " + e.getMessage());
        } catch (Exception e) {
            System.err.println("[Tunnely] " + what + " failed: " + e.getMessage());
            return new AuthResult(false, null, what + " failed: " + e.getMessage());
        }
    }

    public AuthResult signIn(String email, String password) {
        return auth("Sign-in", () -> session(call("POST", "/auth/v1/token?grant_type=password",
                object("email", email, "password", password), null)));
    }

    /**
     * minecraftUuid goes into the account's user metadata when given.
     */
    public AuthResult signUp(String email, String password, String minecraftUuid) {
        JsonObject body = object("email", email, "password", password);
        if (minecraftUuid != null && !minecraftUuid.isEmpty()) {
            body.add("data", object("minecraft_uuid", minecraftUuid));
        }
        return auth("Sign-up", () -> session(call("POST", "/auth/v1/signup", body, null)));
    }

    /**
     * Signs in with an access token the backend issued directly (checked against /auth/v1/user).
     */
    public AuthResult signInWithOAuth(String accessToken) {
        return auth("Token sign-in", () -> {
            // The given token is the bearer. Only a 200 from the user endpoint makes it the stored
            // session, and the response body serves as the user object.
            String[] response = call("GET", "/auth/v1/user", null, accessToken);
            return response[0].equals("200")
                    ? keepSession(accessToken, JsonParser.parseString(response[1]).getAsJsonObject())
                    : new AuthResult(false, null, errorText(response));
        });
    }

    /**
     * Exchanges the authorization code of a PKCE sign-in for a session.
     */
    public AuthResult exchangeCodeForToken(String code, String redirectUri, String codeVerifier) {
        // Needs the same verifier whose SHA-256 challenge went out on authorize, plus the same
        // redirect URI, for the backend to issue a session.
        return auth("Code exchange", () -> session(call("POST", "/auth/v1/token?grant_type=pkce",
                object("auth_code", code, "code_verifier", codeVerifier, "redirect_uri", redirectUri), null)));
    }

    public boolean requestPasswordReset(String email) {
        // True only for a 200; an exception is logged and gives false.
        return attempt("Password reset", false,
                () -> call("POST", "/auth/v1/recover", object("email", email), null)[0].equals("200"));
    }

    /**
     * True while the stored token's exp claim lies in the future.
     */
    public boolean isTokenValid() {
        try {
            // Reads the second dot-separated JWT part as base64url JSON and compares its exp, in
            // epoch seconds, with now. An empty token, fewer than two parts, bad base64 or a
            // missing exp all reach the catch and count as invalid.
            String[] parts = config.getUserJwtToken().split("\\.");
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            return claims.get("exp").getAsLong() > Instant.now().getEpochSecond();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean needsLogin() {
        // A fresh sign-in is needed when no token is stored, or when the stored one is expired or
        // unreadable.
        return !config.isAuthenticated() || !isTokenValid();
    }

    /**
     * The own profile without null fields, or null when there is none or it can't be fetched.
     */
    public JsonObject getOwnProfile() {
        return attempt("Profile fetch", null, () -> {
            // select=* fetches every column; stripNulls then removes empty ones so callers can
            // rely on has().
            JsonArray rows = rest("GET", "profiles?id=eq." + enc(me()) + "&select=*", null);
            return rows.size() == 0 ? null : stripNulls(rows.get(0).getAsJsonObject());
        });
    }

    public boolean createOrUpdateProfile(String userId, String minecraftName, String minecraftUuid) {
        JsonObject body = object("minecraft_name", minecraftName);
        if (minecraftUuid != null && !minecraftUuid.isEmpty()) {
            body.addProperty("minecraft_uuid", minecraftUuid);
        }
        // PATCH only updates an existing row. With no profile row for userId the filter matches
        // nothing and the result is false.
        return changes("Profile update", "PATCH", "profiles?id=eq." + enc(userId), body);
    }

    public boolean isUsernameAvailable(String minecraftName) {
        // A failed lookup also gives false, so a network error reports the name as taken.
        return attempt("Username check", false, () -> profileId("minecraft_name", minecraftName) == null);
    }

    public boolean recordTosAcceptance(String tosVersion) {
        return changes("ToS record", "POST", "tos_acceptances", object("user_id", me(), "tos_version", tosVersion));
    }

    public boolean updateLastSeen() {
        return changes("Last-seen update", "PATCH", "profiles?id=eq." + enc(me()), object("last_seen", now()));
    }

    public boolean updatePublicKey(String publicKey) {
        return changes("Public key upload", "PATCH", "profiles?id=eq." + enc(me()), object("public_key", publicKey));
    }

    /**
     * A user's published public key, or null when none.
     */
    public String getPublicKey(String userId) {
        return attempt("Public key fetch", null, () -> {
            // After stripNulls, a JSON-null key is absent, so a null key and a missing row both
            // give null.
            JsonArray rows = stripNulls(rest("GET", "profiles?id=eq." + enc(userId) + "&select=public_key", null));
            return rows.size() > 0 && rows.get(0).getAsJsonObject().has("public_key")
                    ? rows.get(0).getAsJsonObject().get("public_key").getAsString() : null;
        });
    }

    /**
     * Accepted friendships; "friend" holds the other person's profile, "friend_email" their email.
     */
    private JsonArray friendRows() throws IOException {
        JsonArray out = new JsonArray();
        // A friendship names one user in user_id and the other in friend_id. Two queries run, one
        // with me on each side, and each joins the profile of the opposite column under the alias
        // friend.
        for (String[] side : new String[][] {{"user_id", "friend_id"}, {"friend_id", "user_id"}}) {
            for (JsonElement row : rest("GET", "friendships?" + side[0] + "=eq." + enc(me())
                    + "&status=eq.accepted&select=*,friend:profiles!" + side[1] + PROFILE_FIELDS + "&order=created_at.asc", null)) {
                // A missing or JSON-null friend join becomes an empty object; friend_email is then
                // null and later dropped by stripNulls.
                JsonObject friend = row.getAsJsonObject().get("friend").isJsonObject()
                        ? row.getAsJsonObject().getAsJsonObject("friend") : new JsonObject();
                row.getAsJsonObject().add("friend_email", friend.get("email"));
                out.add(row);
            }
        }
        return stripNulls(out);
    }

    public FriendListResult getFriends() {
        return list(FriendListResult::new, this::friendRows);
    }

    /**
     * Pending requests with my id in myColumn, the other person's profile (from otherColumn) as alias.
     */
    private FriendListResult pendingRequests(String myColumn, String otherColumn, String alias) {
        return list(FriendListResult::new, () -> stripNulls(rest("GET", "friendships?" + myColumn + "=eq." + enc(me())
                + "&status=eq.pending&select=*," + alias + ":profiles!" + otherColumn + PROFILE_FIELDS
                + "&order=created_at.asc", null)));
    }

    /**
     * Pending requests to me, with the sender's profile as "requester".
     */
    public FriendListResult getPendingFriendRequests() {
        return pendingRequests("friend_id", "user_id", "requester");
    }

    /**
     * Pending requests I sent, with the addressee's profile as "friend".
     */
    public FriendListResult getOutgoingFriendRequests() {
        return pendingRequests("user_id", "friend_id", "friend");
    }

    public boolean sendFriendRequestByUsername(String minecraftName) {
        return attempt("Friend request", false, () -> {
            // An unknown name returns false without inserting anything.
            String friendId = profileId("minecraft_name", minecraftName);
            return friendId != null
                    && rest("POST", "friendships", object("user_id", me(), "friend_id", friendId, "status", "pending")).size() > 0;
        });
    }

    public boolean acceptFriendRequest(String friendshipId) {
        return answerPending("Friend accept", "friendships", friendshipId, "accepted");
    }

    public boolean rejectFriendRequest(String friendshipId) {
        return answerPending("Friend reject", "friendships", friendshipId, "rejected");
    }

    public boolean cancelFriendRequest(String friendshipId) {
        // The pending filter keeps this from deleting an accepted friendship. With
        // return=representation the deleted row comes back, so changes reports true.
        return changes("Friend request cancel", "DELETE",
                "friendships?id=eq." + enc(friendshipId) + "&status=eq.pending", null);
    }

    public boolean removeFriend(String friendshipId) {
        // Only accepted rows match, so a pending id is not removed here and gives false.
        return changes("Friend removal", "DELETE",
                "friendships?id=eq." + enc(friendshipId) + "&status=eq.accepted", null);
    }

    /**
     * Invites the friend with this email to my session.
     */
    public boolean sendInvite(String sessionId, String friendEmail) {
        return attempt("Invite", false, () -> {
            // The invitee is looked up by email, so a friend with no profile email cannot be
            // invited.
            String invitee = profileId("email", friendEmail);
            return invitee != null && rest("POST", "server_invites", object("session_id", sessionId, "inviter_id", me(),
                    "invitee_id", invitee, "status", "pending")).size() > 0;
        });
    }

    /**
     * Pending invites to me, each with "inviter_name" and "server_name".
     */
    public InviteListResult getPendingInvites() {
        return list(InviteListResult::new, () -> {
            JsonArray rows = rest("GET", "server_invites?invitee_id=eq." + enc(me()) + "&status=eq.pending"
                    + "&select=*,inviter:profiles!inviter_id(minecraft_name),session:server_sessions!session_id"
                    + "(server_name,public_endpoint)&order=created_at.desc", null);
            // stripNulls runs first, so a null join is absent and skipped by has(). The joined
            // inviter name and server name are then copied to top-level fields.
            for (JsonElement row : stripNulls(rows)) {
                JsonObject invite = row.getAsJsonObject();
                if (invite.has("inviter") && invite.getAsJsonObject("inviter").has("minecraft_name")) {
                    invite.add("inviter_name", invite.getAsJsonObject("inviter").get("minecraft_name"));
                }
                if (invite.has("session") && invite.getAsJsonObject("session").has("server_name")) {
                    invite.add("server_name", invite.getAsJsonObject("session").get("server_name"));
                }
            }
            return rows;
        });
    }

    public boolean acceptInvite(String inviteId) {
        return answerPending("Invite accept", "server_invites", inviteId, "accepted");
    }

    public boolean declineInvite(String inviteId) {
        return answerPending("Invite decline", "server_invites", inviteId, "declined");
    }

    /**
     * Appended after the filters of both server queries: it joins the host's name from the profile
     * in user_id and lists sessions newest first.
     */
    private static final String SERVER_SELECT = "&select=*,host:profiles!user_id(minecraft_name)&order=created_at.desc";

    /**
     * Friends' public and friends-only sessions that have an endpoint.
     */
    public ServerListResult getFriendServers() {
        return list(ServerListResult::new, () -> {
            List<String> ids = new ArrayList<>();
            String me = me();
            for (JsonElement row : friendRows()) {
                String userId = row.getAsJsonObject().get("user_id").getAsString();
                // The friend is whichever side is not me. For example, a row with user_id=A and
                // friend_id=me gives A, and a row with user_id=me gives its friend_id.
                ids.add(userId.equals(me) ? row.getAsJsonObject().get("friend_id").getAsString() : userId);
            }
            // No friends returns an empty array without a request. Otherwise the ids become one
            // comma list inside in.(...).
            return ids.isEmpty() ? new JsonArray() : stripNulls(rest("GET", "server_sessions?user_id=in.("
                    + enc(String.join(",", ids)) + ")&visibility=in.(public,friends_only)&public_endpoint=not.is.null"
                    + SERVER_SELECT, null));
        });
    }

    public ServerListResult getPublicServers() {
        return list(ServerListResult::new,
                () -> stripNulls(rest("GET", "server_sessions?visibility=eq.public" + SERVER_SELECT, null)));
    }

    public RelayListResult getAvailableRelays() {
        return list(RelayListResult::new, () -> rest("GET", "relays?select=id,region,url&order=id.asc", null));
    }

    /**
     * Registers a hosting session (without endpoint yet); its id comes back as sessionId.
     */
    public ServerRegistrationResult registerServer(String minecraftUuid, int port, String gameMode, String visibility,
            String serverName, String minecraftVersion, String modLoader, String modpackId, String modpackVersion,
            String relayId, String relayRegion, String relayUrl, int maxPlayers, List<PortForwardingConfig> portForwards) {
        // Null strings become JSON nulls through object. Numbers are added separately so they are
        // sent as JSON numbers, not text.
        JsonObject body = object("user_id", me(), "minecraft_uuid", minecraftUuid, "game_mode", gameMode,
                "visibility", visibility, "server_name", serverName, "minecraft_version", minecraftVersion,
                "mod_loader", modLoader, "modpack_id", modpackId, "modpack_version", modpackVersion,
                "relay_id", relayId, "relay_region", relayRegion, "relay_url", relayUrl);
        body.addProperty("port", port);
        body.addProperty("max_players", maxPlayers);
        body.addProperty("current_players", 0);
        JsonArray forwards = new JsonArray();
        // A null list counts as empty. Disabled forwards are left out, and the protocol goes out
        // as its enum name, TCP or UDP.
        for (PortForwardingConfig forward : portForwards != null ? portForwards : List.<PortForwardingConfig>of()) {
            if (forward.isEnabled()) {
                JsonObject f = object("service_name", forward.getServiceName(), "protocol", String.valueOf(forward.getProtocol()));
                f.addProperty("port", forward.getPort());
                forwards.add(f);
            }
        }
        body.add("port_forwards", forwards);
        try {
            JsonArray rows = rest("POST", "server_sessions", body);
            // Reads the inserted row echoed by return=representation; its id is the session id for
            // the endpoint, heartbeat and removal calls. An empty response throws and becomes a
            // failure.
            return new ServerRegistrationResult(true, rows.get(0).getAsJsonObject().get("id").getAsString(), null);
        } catch (Exception e) {
            return new ServerRegistrationResult(false, null, e.getMessage());
        }
    }

    public boolean updateServerEndpoint(String sessionId, String publicEndpoint) {
        return changes("Endpoint update", "PATCH", "server_sessions?id=eq." + enc(sessionId),
                object("public_endpoint", publicEndpoint));
    }

    public boolean updateServerVisibility(String sessionId, String visibility) {
        return changes("Visibility update", "PATCH", "server_sessions?id=eq." + enc(sessionId),
                object("visibility", visibility));
    }

    public boolean unregisterServer(String sessionId) {
        return changes("Session removal", "DELETE", "server_sessions?id=eq." + enc(sessionId), null);
    }

    public boolean updateHeartbeat(String sessionId, int currentPlayers) {
        JsonObject body = object("last_heartbeat", now());
        body.addProperty("current_players", currentPlayers);
        // Timestamp and player count go in one PATCH; a session id that no longer exists matches
        // nothing and gives false.
        return changes("Heartbeat", "PATCH", "server_sessions?id=eq." + enc(sessionId), body);
    }

    /**
     * The latest messages between me and a friend, newest first.
     */
    public MessagesResult getMessages(String friendId, int limit) {
        String me = me();
        // The lexically smaller id goes first, so both participants compute the same key; for
        // example, ids b and a give a_b.
        String conversation = me.compareTo(friendId) < 0 ? me + "_" + friendId : friendId + "_" + me;
        // Descending order with limit returns the newest limit messages.
        return list(MessagesResult::new, () -> rest("GET", "messages?conversation_id=eq." + enc(conversation)
                + "&order=sent_at.desc&limit=" + limit, null));
    }

    /**
     * Messages addressed to me and not read yet, oldest first.
     */
    public MessagesResult getUnreadMessages() {
        return list(MessagesResult::new,
                () -> rest("GET", "messages?recipient_id=eq." + enc(me()) + "&read_at=is.null&order=sent_at.asc", null));
    }

    /**
     * Stores a message to a friend; returns its id, or null on failure.
     */
    public String sendMessage(String friendId, String content) {
        // Reads the id of the echoed row; an empty response throws inside attempt and yields null.
        return attempt("Message send", null, () -> rest("POST", "messages",
                object("sender_id", me(), "recipient_id", friendId, "content", content))
                .get(0).getAsJsonObject().get("id").getAsString());
    }

    public boolean markMessageAsRead(String messageId) {
        // The read_at=is.null filter leaves an already read message untouched, and that case
        // returns false.
        return changes("Read receipt", "PATCH", "messages?id=eq." + enc(messageId) + "&read_at=is.null",
                object("read_at", now()));
    }
}
