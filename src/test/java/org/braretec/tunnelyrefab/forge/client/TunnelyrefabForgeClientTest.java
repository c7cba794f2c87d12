/*
 * Drives the running client through typed launcher commands to check how the mod hooks into it:
 * the U key opening the main menu, the Tunnely button on the multiplayer screen, and key handling
 * inside text fields. Each test starts logged out at the title screen, so the main menu offers the
 * login entry. Widgets and drawn text are read back from the current screen and the last frame.
 * The tunnel manager's private disconnect listener is read by reflection to check that it follows
 * the menu's lifetime.
 */
package org.braretec.tunnelyrefab.forge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;

import org.braretec.tunnelyrefab.ClientLauncherSession;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;
import org.braretec.tunnelyrefab.ui.screens.LoginScreen;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMainScreen;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMultiplayerScreen;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The client wiring, driven through the client launcher's commands as a user types them.
 */
class TunnelyrefabForgeClientTest extends ClientLauncherSession {
    @BeforeEach
    void loggedOutAtTitle() throws Exception {
        TunnelConfig.getInstance().setUserJwtToken("");
        run("menu title");
    }

    private List<String> widgetLabels() {
        // Assumes every child of the screen is an AbstractWidget; a child of any other type would
        // throw ClassCastException.
        return mc.screen.children().stream().map(w -> ((AbstractWidget) w).getMessage().getString()).toList();
    }

    private static Object disconnectListener() throws Exception {
        Field field = TunnelManager.class.getDeclaredField("disconnectListener");
        field.setAccessible(true);
        return field.get(TunnelManager.getInstance());
    }

    @Test
    void keyUOpensTheMainMenuOverTheCurrentScreen() throws Exception {
        run("key U");
        assertInstanceOf(TunnelyMainScreen.class, mc.screen);
        run("screen");
        List<String> drawn = mc.getLastFrame().texts.stream().map(GuiGraphics.Text::text).toList();
        assertTrue(drawn.containsAll(List.of("Tunnely", "NAT Traversal", "Login / Register", "Donate", "Back")), drawn.toString());
        assertEquals(List.of("Login / Register", "Donate", "Back"), widgetLabels());
        // The label is drawn only once, so the button text is not also painted a second time
        // elsewhere on the screen.
        assertEquals(1, Collections.frequency(drawn, "Login / Register"));

        run("click Back");
        assertInstanceOf(TitleScreen.class, mc.screen);
        // The menu's disconnect listener goes with it and comes back when the menu is shown again.
        assertNull(disconnectListener());
        run("key U");
        assertNotNull(disconnectListener());
    }

    @Test
    void multiplayerScreenOpensTheTunnelyMultiplayerMenu() throws Exception {
        run("menu multiplayer");
        run("click Tunnely");
        assertInstanceOf(TunnelyMultiplayerScreen.class, mc.screen);
        run("click Back");
        assertInstanceOf(JoinMultiplayerScreen.class, mc.screen);
    }

    @Test
    void keyUWhileTypingInATextBoxStaysInTheBox() throws Exception {
        run("key U");
        run("click Login");
        run("click Email");
        run("focus 0");
        // With a text box focused, U is typed into the box, so the login screen stays open instead
        // of the main menu reopening.
        run("key U");
        assertInstanceOf(LoginScreen.class, mc.screen);
    }
}
