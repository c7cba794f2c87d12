package org.braretec.tunnelyrefab.forge.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.braretec.tunnelyrefab.forge.ToastRenderEventHandler;
import org.braretec.tunnelyrefab.ui.TunnelyKeybinds;

@EventBusSubscriber(modid = "tunnelyrefab", value = Dist.CLIENT)
public class TunnelyrefabForgeClient {

    @SubscribeEvent
    public static void onKeyRegister(RegisterKeyMappingsEvent event) {
        event.register(TunnelyKeybinds.OPEN_MENU);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Register the toast rendering hooks
        ToastRenderEventHandler.register(event);
    }
}
