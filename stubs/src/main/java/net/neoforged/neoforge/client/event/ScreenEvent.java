package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

/**
 * Stand-in for NeoForge's screen events, posted on NeoForge.EVENT_BUS.
 */
public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /**
     * Posted around a screen's init (on opening and on resize).
     */
    public abstract static class Init extends ScreenEvent {
        private final Consumer<GuiEventListener> add;

        protected Init(Screen screen, Consumer<GuiEventListener> add) {
            super(screen);
            this.add = add;
        }

        /**
         * Adds a widget to the screen (drawn too when it is renderable).
         */
        public void addListener(GuiEventListener listener) {
            add.accept(listener);
        }

        /**
         * After the screen's own init.
         */
        public static class Post extends Init {
            public Post(Screen screen, Consumer<GuiEventListener> add) {
                super(screen, add);
            }
        }
    }

    /**
     * Posted around a screen's render.
     */
    public abstract static class Render extends ScreenEvent {
        /**
         * Holds only the screen and the graphics. NeoForge's Render events also carry the mouse
         * position and the partial tick.
         */
        private final GuiGraphics graphics;

        protected Render(Screen screen, GuiGraphics graphics) {
            super(screen);
            this.graphics = graphics;
        }

        public GuiGraphics getGuiGraphics() {
            return graphics;
        }

        /**
         * After the screen has drawn itself.
         */
        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics graphics) {
                super(screen, graphics);
            }
        }
    }
}
