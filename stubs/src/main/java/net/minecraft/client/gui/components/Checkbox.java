package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's Checkbox: a 20 px box with its label to the right; a click toggles it and reports
 * the change.
 */
public class Checkbox extends AbstractWidget {
    @FunctionalInterface
    public interface OnValueChange {
        void onValueChange(Checkbox checkbox, boolean selected);
    }

    private boolean selected;
    private final OnValueChange onValueChange;

    private Checkbox(int x, int y, int width, Component message, boolean selected, OnValueChange onValueChange) {
        super(x, y, width, 20, message);
        this.selected = selected;
        this.onValueChange = onValueChange;
    }

    public static Builder builder(Component message, Font font) {
        return new Builder(message, font);
    }

    public boolean selected() {
        return selected;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        selected = !selected;
        if (onValueChange != null) onValueChange.onValueChange(this, selected);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(x, y, x + 20, y + 20, 0xFF6F6F6F);
        Font font = net.minecraft.client.Minecraft.getInstance().font;
        // Draws a text tick on a flat square, where Minecraft's checkbox draws sprites for its box
        // and tick.
        if (selected) graphics.drawString(font, "✔", x + 7, y + 6, 0xFFFFFFFF);
        graphics.drawString(font, getMessage().getString(), x + 24, y + 6, active ? 0xFFE0E0E0 : 0xFFA0A0A0);
    }

    /**
     * Stand-in for Checkbox.Builder.
     */
    public static class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;
        private boolean selected;
        private OnValueChange onValueChange;

        Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder onValueChange(OnValueChange onValueChange) {
            this.onValueChange = onValueChange;
            return this;
        }

        public Checkbox build() {
            return new Checkbox(x, y, 24 + font.width(message), message, selected, onValueChange);
        }
    }
}
