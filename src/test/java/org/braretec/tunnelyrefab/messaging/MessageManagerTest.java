/*
 * Drives two accounts through encrypted chat on the client against an in-process backend, then
 * checks both what the backend stores and what the client draws. setUp signs both accounts up,
 * makes them friends and leaves a published key for each. Every test then switches login with as,
 * which stops the message manager and resets keys first, so nothing from the previous user carries
 * over. The client only moves forward when pump or drawn runs ticks and frames, so every wait for
 * background work goes through pump. Messages from the other side are stored straight through the
 * REST endpoint by postAs, as the other client would store them.
 */
package org.braretec.tunnelyrefab.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.config.TunnelConfigFields;
import org.braretec.tunnelyrefab.forge.ToastRenderEventHandler;
import org.braretec.tunnelyrefab.ui.screens.ChatScreen;
import org.braretec.tunnelyrefab.ui.screens.UnifiedFriendsScreen;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.backend.BackendServer;

/**
 * Chat between two friends (job 12) and the unread count and toasts (job 11) on the client stand-in.
 */
class MessageManagerTest {
    /**
     * One shared client instance; a screen set on it stays there until another replaces it or
     * tearDown clears it.
     */
    private static final Minecraft MC = Minecraft.getInstance();
    private static BackendServer backend;
    private static String url;
    private static String alice;
    private static String bob;

    @BeforeAll
    static void setUp() throws Exception {
        // The second argument is the login lifetime in seconds (a backend built with 1 expires
        // logins within 1.2 s in AccountScreensTest), so an hour keeps every login in this class
        // valid. start(0) picks a free port and returns it.
        backend = new BackendServer("r1|EU|ws://127.0.0.1:1", 3600);
        url = "http://127.0.0.1:" + backend.start(0);
        TunnelConfigFields.set("supabaseUrl", url);
        // Each sign-up leaves the new account logged in, so after these two lines bob is the
        // current user and sends the friend request to AliceChat.
        alice = signUp("alice-chat@x.test", "AliceChat");
        bob = signUp("bob-chat@x.test", "BobChat");
        assertTrue(new SupabaseClient().sendFriendRequestByUsername("AliceChat"));
        as("alice-chat@x.test");
        // The friendship row whose friend_id is alice is the request sent to her;
        // acceptFriendRequest takes its id.
        String request = backend.rows("friendships").stream().filter(r -> r.get("friend_id").getAsString().equals(alice))
            .findFirst().orElseThrow().get("id").getAsString();
        assertTrue(new SupabaseClient().acceptFriendRequest(request));
        as("bob-chat@x.test"); // both have published keys from here on
        // Registers toast drawing, so toasts show up among the drawn texts that the second test
        // reads.
        ToastRenderEventHandler.register(null);
    }

    @AfterAll
    static void tearDown() {
        // Stops the message manager and resets keys before the backend goes away, and clears the
        // screen so no chat screen outlives the class.
        MessageManager.getInstance().stop();
        EncryptionKeyManager.reset();
        MC.setScreen(null);
        backend.stop();
    }

    private static String signUp(String email, String name) {
        SupabaseClient client = new SupabaseClient();
        SupabaseClient.AuthResult result = client.signUp(email, "secret1", "");
        assertTrue(result.success, result.error);
        assertTrue(client.createOrUpdateProfile(result.userId, name, ""));
        return result.userId;
    }

    /**
     * A fresh login of the user with keys set up, as TunnelyMainScreen does.
     */
    private static void as(String email) {
        // Stopping the manager and resetting keys first means the next sign-in starts with no
        // subscription or key pair left from the previous user. initializeKeys must then succeed,
        // which sets up this user's keys.
        MessageManager.getInstance().stop();
        EncryptionKeyManager.reset();
        assertTrue(new SupabaseClient().signIn(email, "secret1").success);
        assertTrue(EncryptionKeyManager.initializeKeys());
    }

    /**
     * Runs the client (tasks, ticks, frames) until the condition holds, for at most 10 seconds.
     */
    private static void pump(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked after each tick and frame, every 50 ms, for at most 10 s. On
        // timeout the error lists the texts of a freshly rendered frame.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            MC.tick();
            MC.render();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + "; drawn: " + drawn());
    }

    private static String drawn() {
        // Renders first, so the texts show the current state and not the last frame that pump
        // drew.
        MC.render();
        return MC.getLastFrame().texts.stream().map(t -> t.text()).collect(Collectors.joining(" | "));
    }

    private static <T extends GuiEventListener> T widget(Class<T> kind, String label) {
        for (GuiEventListener child : MC.screen.children()) {
            // The label is read only after a cast to Button, so pass a non-null label only with
            // Button as the kind. A null label returns the first child of that kind, such as the
            // chat's single EditBox.
            if (kind.isInstance(child) && (label == null || ((Button) child).getMessage().getString().equals(label))) {
                return kind.cast(child);
            }
        }
        throw new AssertionError("no " + kind.getSimpleName() + " " + label);
    }

    private static void send(String text) {
        // Types into the box and presses Send as a user would, so the screen's own checks decide
        // whether anything is stored.
        widget(EditBox.class, null).setValue(text);
        widget(Button.class, "Send").onPress();
    }

    private static List<JsonObject> stored() {
        return backend.rows("messages");
    }

    /**
     * What the other client does: stores a message with that user's token.
     */
    private static void postAs(String token, String from, String to, String content) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("sender_id", from);
        body.addProperty("recipient_id", to);
        body.addProperty("content", content);
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/rest/v1/messages"))
            .header("apikey", BackendServer.ANON_KEY).header("Authorization", "Bearer " + token)
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
            HttpResponse.BodyHandlers.ofString());
        // 201 is the status for a created row; any other status fails the test and shows the
        // response body.
        assertEquals(201, response.statusCode(), response.body());
    }

    @Test
    void chatIsEncryptedAndHistoryAndReadReceiptsShow() throws Exception {
        as("alice-chat@x.test");
        Screen parent = new UnifiedFriendsScreen(null);
        MC.setScreen(new ChatScreen(parent, bob, "BobChat"));
        send("early from alice"); // before the key sync has finished: not sent, not even in plaintext
        assertTrue(drawn().contains("Not sent") && widget(EditBox.class, null).getValue().equals("early from alice"), drawn());
        pump("encryption status", () -> drawn().contains("End-to-end encryption enabled"));
        // Rows stored so far; the waits below compare against this count, not against zero.
        int before = stored().size();
        // The blank message must add no row. The next wait expects exactly one more row, and the
        // row at index before must decrypt to "first from alice".
        send("   ");
        widget(EditBox.class, null).setValue("x".repeat(1001));
        // The 1001 characters set here are cut to 1000 by the box.
        assertEquals(1000, widget(EditBox.class, null).getValue().length(), "the box takes at most 1000 characters");
        send("first from alice");
        pump("sent", () -> stored().size() == before + 1);
        // decryptMessage runs while alice is logged in, so the sender can read her own stored
        // message.
        assertEquals("first from alice", EncryptionKeyManager.decryptMessage(
            stored().get(before).get("content").getAsString()), "the blank message was not sent");
        send("second from alice");
        pump("sent", () -> stored().size() == before + 2);
        // The box is cleared only after a successful send.
        assertEquals("", widget(EditBox.class, null).getValue());
        // Every message sent in this test contains the word alice, so finding it in no stored
        // content shows that only ciphertext reaches the backend.
        for (JsonObject row : stored()) {
            assertFalse(row.get("content").getAsString().contains("alice"));
        }

        as("bob-chat@x.test");
        MC.setScreen(new ChatScreen(parent, alice, "AliceChat"));
        // Opening the chat as bob loads the history. The check waits for the newer message, then
        // compares the two positions.
        pump("history", () -> drawn().contains("second from alice"));
        String text = drawn();
        assertTrue(text.indexOf("first from alice") < text.indexOf("second from alice"), "oldest first: " + text);
        // Opening the chat marks the messages read: the wait ends only when no stored row has a
        // null read_at.
        pump("read receipts", () -> stored().stream().noneMatch(r -> r.get("read_at").isJsonNull()));

        as("alice-chat@x.test");
        MC.setScreen(new ChatScreen(parent, bob, "BobChat"));
        // Back as alice, the read receipts on her sent messages are drawn as ✓✓.
        pump("read receipt shown", () -> drawn().contains("✓✓"));
    }

    @Test
    void liveMessagesUnreadCountAndToasts() throws Exception {
        as("alice-chat@x.test");
        // Token taken while alice is logged in; postAs later uses it to store rows as her after
        // the login has switched to bob.
        String aliceToken = TunnelConfig.getInstance().getUserJwtToken();
        List<String> encrypted = new ArrayList<>();
        for (String text : List.of("live hello", "while chat closed", "notifications off")) {
            // Encrypted in advance with alice's keys, for bob; after the switch these ciphertexts
            // are posted unchanged.
            encrypted.add(EncryptionKeyManager.encryptMessage(text, bob).encryptedMessage);
        }

        as("bob-chat@x.test");
        // Notifications on, so the message sent while the chat is closed produces a toast.
        TunnelConfig.getInstance().setMessageNotificationsEnabled(true);
        MessageManager manager = MessageManager.getInstance();
        manager.start();
        List<Integer> counts = new ArrayList<>();
        Consumer<Integer> counter = counts::add;
        // counter records every unread count the manager publishes; the test checks it at the end.
        manager.subscribeToUnreadCount(counter);
        UnifiedFriendsScreen friends = new UnifiedFriendsScreen(null);
        MC.setScreen(new ChatScreen(friends, alice, "AliceChat"));
        // Waits until the history-loading thread has ended, so the live message arrives after the
        // history and does not race it.
        pump("history loaded", () -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(t -> t.getName().equals("Tunnely-LoadMessages")));
        postAs(aliceToken, alice, bob, encrypted.get(0));
        pump("live message in open chat", () -> drawn().contains("live hello"));

        MC.screen.onClose(); // back to the friends screen: the chat is closed
        postAs(aliceToken, alice, bob, encrypted.get(1));
        // With the chat closed, the incoming message is drawn as a toast with the sender's name
        // and the decrypted text, and it counts as unread.
        pump("toast", () -> drawn().contains("💬 AliceChat") && drawn().contains("while chat closed"));
        pump("unread count", () -> drawn().contains("1 unread"));

        // With notifications off, the third message still raises the count to 2 but must not
        // appear as a toast.
        TunnelConfig.getInstance().setMessageNotificationsEnabled(false);
        postAs(aliceToken, alice, bob, encrypted.get(2));
        pump("unread count", () -> drawn().contains("2 unread"));
        assertFalse(drawn().contains("notifications off"), "no toast while notifications are off");
        // The subscriber saw the count 2 as well as the screen.
        assertTrue(counts.contains(2));

        manager.unsubscribeFromUnreadCount(counter);
        manager.stop();
        // Gives the message thread 200 ms to end before checking that no thread named
        // Tunnely-Messages is left.
        Thread.sleep(200);
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Tunnely-Messages")));
        // Turns notifications back on for tests that share the config.
        TunnelConfig.getInstance().setMessageNotificationsEnabled(true);
    }
}
