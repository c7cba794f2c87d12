package net.minecraft.network.chat;

/**
 * Stand-in for Minecraft's MutableComponent: text that can be appended to.
 */
public class MutableComponent implements Component {
    private final StringBuilder text;

    MutableComponent(String text) {
        this.text = new StringBuilder(text == null ? "null" : text);
    }

    public MutableComponent append(Component other) {
        text.append(other.getString());
        return this;
    }

    public MutableComponent append(String other) {
        text.append(other);
        return this;
    }

    @Override
    public String getString() {
        return text.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
