package net.minecraft.network.chat;

/**
 * Stand-in for Minecraft's MutableComponent: a plain text.
 */
public class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text == null ? "null" : text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        // Returns the bare text. Minecraft's MutableComponent.toString describes the component's
        // contents and style instead.
        return getString();
    }
}
