package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's KeyMapping: a named, bindable key in a category; the names are lang keys.
 */
public class KeyMapping {
    /**
     * A group of key mappings in the controls list; its label is the lang entry named by the id's path.
     */
    public record Category(ResourceLocation id) {
        public Component label() {
            return Component.translatable(id.getPath());
        }
    }

    private final String name;
    private final InputConstants.Key key;
    private final Category category;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
    }

    public String getName() { return name; }

    public InputConstants.Key getKey() { return key; }

    public Category getCategory() { return category; }
}
