/*
 * Wires the mod into the NeoForge client event bus, and every handler is static and runs only on
 * the client. During key-mapping registration it adds the open-menu binding, and at client setup
 * it passes the setup event to the toast hooks. On each key press it may open the main Tunnely
 * screen over the current one. After the multiplayer screen is built, it adds a button that leads
 * to the Tunnely multiplayer screen.
 */
package org.braretec.tunnelyrefab.forge.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.braretec.tunnelyrefab.forge.ToastRenderEventHandler;
import org.braretec.tunnelyrefab.ui.TunnelyKeybinds;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMainScreen;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMultiplayerScreen;

@EventBusSubscriber(modid = "tunnelyrefab", value = Dist.CLIENT)
public class TunnelyrefabForgeClient {

    @SubscribeEvent
    public static void onKeyRegister(RegisterKeyMappingsEvent event) {
        // Registering through this event makes the mapping a real key binding, and onKey reads its
        // current key on every press.
        event.register(TunnelyKeybinds.OPEN_MENU);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Register the toast rendering hooks
        ToastRenderEventHandler.register(event);
    }

    /**
     * The menu key opens the main menu over any screen, unless a text box has the key or the menu is open.
     */
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        // The raw key code is compared with the mapping's current key, so a rebound key is
        // honoured. Only the PRESS action counts, so repeats and releases do nothing. The null
        // check is needed because mc.screen is null while playing with no screen open.
        if (event.getAction() == InputConstants.PRESS && event.getKey() == TunnelyKeybinds.OPEN_MENU.getKey().getValue()
                && !(mc.screen instanceof TunnelyMainScreen) && !(mc.screen != null && mc.screen.getFocused() instanceof EditBox)) {
            // The current screen, which may be null, is passed to the main screen's constructor as
            // its parent.
            mc.setScreen(new TunnelyMainScreen(mc.screen));
        }
    }

    /**
     * A "Tunnely" button on the multiplayer screen opens the multiplayer menu.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        if (screen instanceof JoinMultiplayerScreen) {
            // The button has a fixed 70 by 20 size at (5, 5), whatever the window size, and the
            // captured multiplayer screen is handed to the new screen as its parent.
            event.addListener(Button.builder(Component.literal("Tunnely"),
                b -> Minecraft.getInstance().setScreen(new TunnelyMultiplayerScreen(screen))).bounds(5, 5, 70, 20).build());
        }
    }
}
