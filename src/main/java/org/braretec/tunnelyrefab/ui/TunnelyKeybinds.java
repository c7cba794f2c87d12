/*
 * Holds the key mapping that opens the Tunnely menu, together with its category. The mapping is
 * registered during the key-mapping event and its current key is read on each key press.
 */
package org.braretec.tunnelyrefab.ui;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.ResourceLocation;

public class TunnelyKeybinds {
    public static final KeyMapping.Category CATEGORY = new KeyMapping.Category(
        ResourceLocation.withDefaultNamespace("key.categories.tunnely")
    );

    // Default bind: U (GLFW key code 85)
    public static final KeyMapping OPEN_MENU = new KeyMapping(
        "key.tunnely.open_menu",
        InputConstants.Type.KEYSYM,
        85,
        CATEGORY
    );

    /**
     * The body is empty; calling it only forces this class's static fields to be initialized.
     */
    public static void register() {}
}
