package com.mojang.blaze3d.platform;

/**
 * Stand-in for Minecraft's input constants: the key press action, input kinds and a key of a kind.
 */
public final class InputConstants {
    public static final int PRESS = 1;

    private InputConstants() {}

    public enum Type {
        KEYSYM;

        public Key getOrCreate(int value) {
            // Builds a new Key on every call, unlike Minecraft, which caches one per code.
            return new Key(this, value);
        }
    }

    /**
     * A key of a kind: for KEYSYM, its GLFW key code.
     */
    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public int getValue() { return value; }
    }
}
