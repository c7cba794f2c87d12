package net.minecraft.network.chat;

/**
 * Stand-in for Minecraft's chat Component: plain text only, no styles.
 */
public interface Component extends com.mojang.brigadier.Message {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    /**
     * No translation tables here: the key is looked up in the mod's en_us.json if present, else shown as is.
     */
    static MutableComponent translatable(String key) {
        return new MutableComponent(Language.get(key));
    }
}
