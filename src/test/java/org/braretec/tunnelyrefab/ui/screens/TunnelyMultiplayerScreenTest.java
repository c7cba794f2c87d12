/*
 * Starts its own backend and launcher, signs up through SupabaseClient while the Tunnely login
 * screen from the multiplayer menu is open, and goes back to the Tunnely menu, which must no
 * longer ask the user to log in. The window is then shrunk and grown so that six buttons overflow
 * the menu's band, and the test checks that a button outside the band is neither drawn nor clicked
 * and that scrolling to the end lines the last button up with the band's foot. The finally block
 * stops both servers and restores the backend URL and the token.
 */
package org.braretec.tunnelyrefab.ui.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;


import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.config.TunnelConfigFields;
import org.junit.jupiter.api.Test;

import stubs.backend.BackendServer;
import stubs.launch.ClientLauncher;

/**
 * The multiplayer menu of a user who logs in from it, then in a small window, driven through the client launcher.
 */
class TunnelyMultiplayerScreenTest {
    @Test
    void buttonsBeyondTheMenuBandAreNeitherDrawnNorClicked() throws Exception {
        BackendServer backend = new BackendServer("r1|EU|ws://127.0.0.1:1", 3600);
        // The backend's port comes from start(0), and the value set returns the former URL, which
        // the finally block puts back.
        Object defaultUrl = TunnelConfigFields.set("supabaseUrl", "http://127.0.0.1:" + backend.start(0));
        ClientLauncher client = ClientLauncher.start("Alice");
        try {
            Minecraft mc = Minecraft.getInstance();
            client.command("menu multiplayer");
            client.command("click Tunnely");
            client.command("click Login / Register");
            assertTrue(new SupabaseClient().signUp("menu@x.test", "secret1", "").success);
            client.command("click Back");
            client.command("screen");
            assertTrue(mc.getLastFrame().texts.stream().noneMatch(t -> t.text().startsWith("Please log in")));
            // The resize is queued on the client thread, and the wait gives it time to take
            // effect.
            mc.execute(() -> mc.screen.resize(mc, 427, 240));
            client.command("wait 200");
            assertInstanceOf(TunnelyMultiplayerScreen.class, mc.screen);

            // Six buttons overflow the band (y 45..170) of a 240 px high window: Settings lies at 170..190.
            client.command("screen");
            assertTrue(mc.getLastFrame().texts.stream().noneMatch(t -> t.text().equals("Settings")));
            assertEquals(1, mc.getLastFrame().texts.stream().filter(t -> t.text().equals("Direct Join")).count());
            // x 213 is the middle of a 427 px window and y 180 lies inside Settings' 170 to 190,
            // so this would hit Settings if clicks outside the band were not ignored.
            client.command("clickat 213 180");
            assertInstanceOf(TunnelyMultiplayerScreen.class, mc.screen);

            // Scrolled to the end, then a taller window that still overflows: Settings ends at the band's foot (250 - 70).
            client.command("scroll 213 100 -5");
            mc.execute(() -> mc.screen.resize(mc, 427, 250));
            client.command("wait 200");
            // Child 5 is the sixth and last of the menu's buttons, Settings.
            AbstractWidget settings = (AbstractWidget) mc.screen.children().get(5);
            assertEquals(180, settings.getY() + settings.getHeight());
        } finally {
            client.close();
            backend.stop();
            TunnelConfigFields.set("supabaseUrl", defaultUrl);
            TunnelConfig.getInstance().setUserJwtToken("");
        }
    }
}
