package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.Event;

/**
 * Stand-in for NeoForge's in-game HUD render events (posted while in a world), on NeoForge.EVENT_BUS.
 */
public abstract class RenderGuiEvent extends Event {
    private final GuiGraphics graphics;

    protected RenderGuiEvent(GuiGraphics graphics) {
        this.graphics = graphics;
    }

    public GuiGraphics getGuiGraphics() {
        return graphics;
    }

    /**
     * After the HUD is drawn.
     */
    public static class Post extends RenderGuiEvent {
        public Post(GuiGraphics graphics) {
            super(graphics);
        }
    }
}
