/*
 * Drives the real screens through ClientLauncher commands (keys, clicks, focus, typing, waits)
 * against an in-process backend, then reads the texts of the last frame. Each test starts logged
 * out at the title, with terms accepted and the shared backend URL set, because some tests point
 * the config at another backend or at a socket that never answers. Accounts are made directly with
 * SupabaseClient, which leaves the new account logged in; signIn switches logins. One test
 * synchronizes on the backend object to hold up its requests, to show that screen reloads do not
 * block the client thread.
 */
package org.braretec.tunnelyrefab.ui.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.config.TunnelConfigFields;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.backend.BackendServer;
import stubs.launch.ClientLauncher;

/**
 * Login, username, settings, friends and server-list screens driven through the client launcher against the backend.
 */
class AccountScreensTest {
    private static ClientLauncher client;
    private static BackendServer backend;
    private static String url;
    private final Minecraft mc = Minecraft.getInstance();
    private final TunnelConfig config = TunnelConfig.getInstance();

    @BeforeAll
    static void start() throws Exception {
        client = ClientLauncher.start("Tester");
        // No relay list; a login lifetime of 3600 seconds.
        backend = new BackendServer(null, 3600);
        url = "http://127.0.0.1:" + backend.start(0);
    }

    @AfterAll
    static void stop() {
        backend.stop();
    }

    @BeforeEach
    void loggedOutAtTheTitle() throws Exception {
        TunnelConfigFields.set("supabaseUrl", url);
        // Terms are marked accepted so login does not stop at them, and an empty token means
        // logged out.
        config.setAcceptedTosVersion("1.0.0");
        config.setUserJwtToken("");
        run("menu title");
    }

    private void run(String command) throws Exception {
        client.command(command);
    }

    private List<GuiGraphics.Text> drawn() {
        // Reads the last frame without rendering, so fresh texts only appear after a "wait"
        // command lets the client draw.
        return mc.getLastFrame().texts;
    }

    private boolean shows(String text) {
        return drawn().stream().anyMatch(t -> t.text().contains(text));
    }

    private void await(String what, BooleanSupplier condition) throws Exception {
        // 100 rounds of "wait 100" give about 10 s of client time.
        for (int i = 0; i < 100; i++) {
            run("wait 100");
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what + "; screen " + mc.screen + " drew " + drawn());
    }

    private void awaitText(String text) throws Exception {
        await(text, () -> shows(text));
    }

    /**
     * Clicks drawn text that is no widget of the screen (the list rows' own buttons).
     */
    private void clickText(String text) throws Exception {
        GuiGraphics.Text t = drawn().stream().filter(d -> d.text().contains(text)).findFirst().orElseThrow();
        // 4 px right of and 3 px below the text's origin lands inside the drawn glyphs, on the
        // row's own button.
        run("clickat " + (t.x() + 4) + " " + (t.y() + 3));
    }

    /**
     * A new account with a username; it ends up logged in.
     */
    private static String account(String email, String name) {
        SupabaseClient supabase = new SupabaseClient();
        SupabaseClient.AuthResult result = supabase.signUp(email, "secret1", "");
        assertTrue(result.success, result.error);
        // A null name skips the profile and leaves an account without a username, which the login
        // test needs.
        assertTrue(name == null || supabase.createOrUpdateProfile(result.userId, name, ""));
        return result.userId;
    }

    private static void signIn(String email) {
        assertTrue(new SupabaseClient().signIn(email, "secret1").success);
    }

    @Test
    void loginAsksForAFreeUsernameWhichSettingsShowsUntilLogout() throws Exception {
        account("taken@x.test", "Taken");
        String id = account("fresh@x.test", null);
        // The sign-ups logged an account in; clearing the token makes the menu open logged out.
        config.setUserJwtToken("");

        run("key U");
        run("click Login / Register");
        run("click Sign in with Email");
        // Focus index 0 is the email box and 1 the password box.
        run("focus 0");
        run("type fresh@x.test");
        run("focus 1");
        run("type secret1");
        run("click Login");
        // An account without a username is sent to UsernameSelectionScreen, and the login recorded
        // a terms acceptance for that user.
        await("username selection", () -> mc.screen instanceof UsernameSelectionScreen);
        assertTrue(backend.rows("tos_acceptances").stream().anyMatch(r -> r.get("user_id").getAsString().equals(id)));

        run("type Taken");
        run("click Continue");
        awaitText("Username is already taken");
        run("focus 0");
        // The box keeps "Taken" after the error, so typing appends and gives "Taken_2", which is
        // free.
        run("type _2");
        run("click Continue");
        await("the main menu", () -> mc.screen instanceof TunnelyMainScreen);

        run("click Settings");
        awaitText("Current Username: Taken_2");
        run("click Logout");
        // Logout clears the login at once; the menu then offers login again.
        assertFalse(config.isAuthenticated());
        await("the main menu", () -> mc.screen instanceof TunnelyMainScreen && shows("Login / Register"));
    }

    @Test
    void theMainMenuScrolledToItsEndStaysThereInATallerWindowThatStillOverflows() throws Exception {
        account("scroll@x.test", "Scroller");
        run("key U");
        // 240 px high: the six buttons (145 px) overflow the band (45..170) by 20; 250 px high: by 10.
        mc.execute(() -> mc.screen.resize(mc, 427, 240));
        run("wait 200");
        run("scroll 213 100 -5");
        mc.execute(() -> mc.screen.resize(mc, 427, 250));
        run("wait 200");
        // Settings is the sixth child. At 240 px, scrolled to the end, its bottom sits at 170. At
        // 250 px the band is 45..180 with an overflow of 10, so a bottom edge at 180 means the
        // list is still at its end. Keeping the old offset of 20 would leave the bottom at 170.
        AbstractWidget settings = (AbstractWidget) mc.screen.children().get(5);
        assertEquals(180, settings.getY() + settings.getHeight());
    }

    @Test
    void changeUsernameShowsTheCurrentNameWithoutHoldingTheClientForTheProfile() throws Exception {
        account("slow@x.test", "Slow");
        mc.setScreen(new SettingsScreen(null));
        run("click Change Username");
        await("the current name", () -> mc.screen instanceof UsernameSelectionScreen
                && ((EditBox) mc.screen.children().get(0)).getValue().equals("Slow"));
        run("click Cancel");
        try (ServerSocket silent = new ServerSocket(0)) {
            // This socket accepts connections but never answers, so the profile request hangs.
            TunnelConfigFields.set("supabaseUrl", "http://127.0.0.1:" + silent.getLocalPort());
            long start = System.nanoTime();
            run("click Change Username");
            // The click must return within 5 s and still open the screen, so the profile is
            // fetched off the client thread.
            assertTrue(System.nanoTime() - start < 5_000_000_000L, "the client thread waited for the profile");
            assertInstanceOf(UsernameSelectionScreen.class, mc.screen);
        }
    }

    @Test
    void anExpiredLoginSendsTheMainMenuToLogin() throws Exception {
        // A one-second login lifetime; after the 1.2 s sleep the login has expired, and opening
        // the menu leads to LoginScreen.
        BackendServer shortLived = new BackendServer(null, 1);
        try {
            TunnelConfigFields.set("supabaseUrl", "http://127.0.0.1:" + shortLived.start(0));
            account("brief@x.test", "Brief");
            Thread.sleep(1200);
            run("key U");
            await("the login screen", () -> mc.screen instanceof LoginScreen);
        } finally {
            shortLived.stop();
        }
    }

    @Test
    void friendRequestsFromBothFriendScreens() throws Exception {
        String ann = account("ann@x.test", "Ann");
        account("ben@x.test", "Ben");
        String cy = account("cy@x.test", "Cy");

        signIn("ann@x.test");
        mc.setScreen(new UnifiedFriendsScreen(null));
        // Focus index 2 is the add-friend box on this screen.
        run("focus 2");
        run("type Ben");
        Semaphore gate = new Semaphore(0);
        synchronized (backend) { // the request waits for the backend, the client thread then waits at the gate
            run("click + Add");
            mc.execute(gate::acquireUninterruptibly);
        }
        // Leaving the synchronized block lets the backend answer; once the Tunnely-AddFriend
        // thread is gone, the request has finished.
        await("the answer", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Tunnely-AddFriend")));
        CountDownLatch next = new CountDownLatch(1);
        synchronized (backend) { // the reload after the answer must not hold up the client thread
            // Releasing the gate frees the client thread. With the backend held again, the queued
            // countDown must still run within 2 s, so the reload that follows the answer does not
            // block the client thread.
            gate.release();
            mc.execute(next::countDown);
            assertTrue(next.await(2, TimeUnit.SECONDS), "the client thread waited for the backend");
        }
        awaitText("Pending Sent (1)");
        assertTrue(shows("Ben"));

        signIn("cy@x.test");
        mc.setScreen(new FriendsScreen(null));
        run("focus 0");
        run("type Ben");
        run("click Add");
        // Cy's request is stored once a friendship row with Cy's user id appears.
        await("Cy's request", () -> backend.rows("friendships").stream()
                .anyMatch(f -> f.get("user_id").getAsString().equals(cy)));

        signIn("ben@x.test");
        mc.setScreen(new UnifiedFriendsScreen(null));
        awaitText("Pending Requests (2)");
        assertTrue(shows("Ann") && shows("Cy"));
        // Clicks the first Accept drawn; it is Ann's, since Ann is still shown after the remaining
        // request is rejected.
        clickText("Accept");
        awaitText("Friends (1)");
        // Existing comment covers why this wait comes before Reject.
        awaitText("Pending Requests (1)"); // else Reject may land on the accepted row still drawn
        clickText("Reject");
        await("no pending request", () -> !shows("Pending Requests"));
        assertTrue(shows("Ann"));

        signIn("ann@x.test");
        mc.setScreen(new FriendsScreen(null));
        // Ann sees the accepted friendship on the older FriendsScreen.
        awaitText("1 friend(s)");
        assertTrue(shows("Ben") && shows("✓ Friends"));
        // The row sits at the list's top (50) and is 35 tall, wherever the mouse is.
        assertEquals(59, drawn().stream().filter(t -> t.text().equals("Ben")).findFirst().orElseThrow().y());
        clickText("Remove");
        awaitText("No friends yet");
        // Remove deletes the friendship that Ann's request created.
        assertTrue(backend.rows("friendships").stream().noneMatch(f -> f.get("user_id").getAsString().equals(ann)));
    }

    @Test
    void serverListsShowFriendsAndPublicSessionsWithTheirHosts() throws Exception {
        account("host@x.test", "Hosty");
        SupabaseClient supabase = new SupabaseClient();
        // Hosty registers one session of each visibility with room for 6 players, then sets each
        // endpoint.
        for (String visibility : new String[] {"friends_only", "public"}) {
            SupabaseClient.ServerRegistrationResult session = supabase.registerServer("u", 25565, "creative", visibility,
                    "Hosty " + visibility, "1.21.9", "neoforge", null, null, "r1", "EU", "ws://relay", 6, List.of());
            assertTrue(supabase.updateServerEndpoint(session.sessionId, "ws://relay/" + session.sessionId));
        }
        account("other@x.test", "Other");
        // A friends_only session from an account nobody befriends.
        SupabaseClient.ServerRegistrationResult strangers = supabase.registerServer("u", 25565, "survival", "friends_only",
                "Other friends", "1.21.9", "neoforge", null, null, "r1", "EU", "ws://relay", 6, List.of());
        assertTrue(supabase.updateServerEndpoint(strangers.sessionId, "ws://relay/x"));
        account("guest@x.test", "Guest");
        assertTrue(supabase.sendFriendRequestByUsername("Hosty"));
        signIn("host@x.test");
        // Hosty accepts the only pending request, which is the guest's.
        assertTrue(supabase.acceptFriendRequest(com.google.gson.JsonParser.parseString(supabase.getPendingFriendRequests().data)
                .getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString()));

        signIn("guest@x.test");
        mc.setScreen(new JoinFriendsScreen(null));
        // As Hosty's friend, the guest sees both of Hosty's sessions, the public one included, and
        // none of Other's.
        awaitText("Found 2 server(s)");
        assertTrue(drawn().stream().filter(t -> t.text().equals("Hosty")).count() == 2 && !shows("Other"));
        // The host name is drawn once per row, at y 59 and then 40 px lower.
        assertEquals(List.of(59, 99), drawn().stream().filter(t -> t.text().equals("Hosty")).map(GuiGraphics.Text::y).toList());

        mc.setScreen(new PublicLobbiesScreen(null, true));
        // The public list shows only the public session; "0/6" comes from its limit of 6.
        awaitText("Showing 1 of 1 server(s)");
        assertTrue(shows("Hosty public") && shows("Host: Hosty") && shows("Players: 0/6") && shows("EU"));
        assertInstanceOf(PublicLobbiesScreen.class, mc.screen);
    }

    @Test
    void publicLobbiesDrawAServerWithAnEmptyGameMode() throws Exception {
        // A separate backend makes the modeless session the only public one, so the count reads 1
        // of 1.
        BackendServer own = new BackendServer(null, 3600);
        try {
            TunnelConfigFields.set("supabaseUrl", "http://127.0.0.1:" + own.start(0));
            account("lobby@x.test", "Lobby");
            SupabaseClient supabase = new SupabaseClient();
            // An empty game mode, which the lobby list must still draw.
            SupabaseClient.ServerRegistrationResult session = supabase.registerServer("u", 25565, "", "public",
                    "Modeless", "1.21.9", "neoforge", null, null, "r1", "EU", "ws://relay", 6, List.of());
            assertTrue(supabase.updateServerEndpoint(session.sessionId, "ws://relay/" + session.sessionId));
            mc.setScreen(new PublicLobbiesScreen(null, true));
            awaitText("Showing 1 of 1 server(s)");
            assertTrue(shows("Modeless") && shows("Host: Lobby"));
        } finally {
            own.stop();
        }
    }
}
