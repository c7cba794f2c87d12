package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * Stand-in for NeoForge's input events, on NeoForge.EVENT_BUS.
 */
public abstract class InputEvent extends Event {
    /**
     * A keyboard key was pressed or released (posted whether or not a screen is open, after the screen had it).
     */
    public static class Key extends InputEvent {
        private final int key;
        private final int action;

        /**
         * Holds only the key and the action. NeoForge's Key event also carries the scan code and
         * the modifier flags.
         */
        public Key(int key, int action) {
            this.key = key;
            this.action = action;
        }

        public int getKey() { return key; }

        public int getAction() { return action; }
    }
}
