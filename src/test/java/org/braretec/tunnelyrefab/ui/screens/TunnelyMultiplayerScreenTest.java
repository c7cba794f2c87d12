package org.braretec.tunnelyrefab.ui.screens;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;


import net.minecraft.client.Minecraft;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.config.TunnelConfigFields;
import org.junit.jupiter.api.Test;

import stubs.backend.BackendServer;
import stubs.launch.ClientLauncher;

/**
 * The multiplayer menu of a logged-in user in a small window, driven through the client launcher.
 */
class TunnelyMultiplayerScreenTest {
    @Test
    void buttonsBeyondTheMenuBandAreNeitherDrawnNorClicked() throws Exception {
        BackendServer backend = new BackendServer("r1|EU|ws://127.0.0.1:1", 3600);
        Object defaultUrl = TunnelConfigFields.set("supabaseUrl", "http://127.0.0.1:" + backend.start(0));
        ClientLauncher client = ClientLauncher.start("Alice");
        try {
            assertTrue(new SupabaseClient().signUp("menu@x.test", "secret1", "").success);
            Minecraft mc = Minecraft.getInstance();
            client.command("menu multiplayer");
            client.command("click Tunnely");
            mc.execute(() -> mc.screen.resize(mc, 427, 240));
            client.command("wait 200");
            assertInstanceOf(TunnelyMultiplayerScreen.class, mc.screen);

            // Six buttons overflow the band (y 45..170) of a 240 px high window: Settings lies at 170..190.
            client.command("screen");
            assertTrue(mc.getLastFrame().texts.stream().noneMatch(t -> t.text().equals("Settings")));
            client.command("clickat 213 180");
            assertInstanceOf(TunnelyMultiplayerScreen.class, mc.screen);
        } finally {
            client.close();
            backend.stop();
            TunnelConfigFields.set("supabaseUrl", defaultUrl);
            TunnelConfig.getInstance().setUserJwtToken("");
        }
    }
}
