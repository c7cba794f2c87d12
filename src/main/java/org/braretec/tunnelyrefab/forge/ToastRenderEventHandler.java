/*
 * Keeps a queue of pending toasts and draws at most three of them in the top right corner, from
 * both the screen render pass and the HUD render pass. showToast may be called from any thread
 * because the list is copy-on-write. Each toast's five-second timer starts the first time it is
 * drawn, so toasts that queue behind the visible three wait their turn and do not expire unseen.
 */
package org.braretec.tunnelyrefab.forge;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Draws the mod's toasts (top right, a few seconds each) over screens and the in-game HUD.
 */
public class ToastRenderEventHandler {
    private static final long DISPLAY_MS = 5000;
    private static final int MAX_VISIBLE = 3;
    /**
     * Shared by the render thread and the callers of showToast, such as the message polling
     * thread; copy-on-write lets render iterate while new toasts are added.
     */
    private static final List<Toast> toasts = new CopyOnWriteArrayList<>();

    private static class Toast {
        final String title;
        final String text;
        /**
         * Zero means the toast has never been drawn; render sets it to the first frame's time.
         */
        long shownAt;

        Toast(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }

    public static void register(FMLClientSetupEvent event) {
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Render.Post.class, e -> render(e.getGuiGraphics()));
        NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Post.class, e -> {
            // While a screen is open, the screen listener already draws the toasts, so the HUD
            // pass skips them and they are never drawn twice in one frame.
            if (Minecraft.getInstance().screen == null) {
                render(e.getGuiGraphics());
            }
        });
    }

    public static void showToast(String title, String text) {
        toasts.add(new Toast(title, text));
    }

    private static void render(GuiGraphics graphics) {
        long now = System.currentTimeMillis();
        // Only toasts that have been drawn can expire. For example, one first drawn at t=1000 is
        // removed on the first frame after t=6000.
        toasts.removeIf(t -> t.shownAt != 0 && now - t.shownAt > DISPLAY_MS);
        Minecraft minecraft = Minecraft.getInstance();
        int right = minecraft.getWindow().getGuiScaledWidth() - 5;
        int y = 5;
        int shown = 0;
        for (Toast toast : toasts) {
            // The post-increment makes three passes draw, and the fourth toast breaks out. Toasts
            // beyond it keep shownAt at zero until an earlier one expires.
            if (shown++ == MAX_VISIBLE) {
                break;
            }
            if (toast.shownAt == 0) {
                toast.shownAt = now;
            }
            // Each toast is a 160 by 30 box with a 2-pixel accent bar on its left. Stepping y by
            // 34 leaves a 4-pixel gap between toasts.
            graphics.fill(right - 160, y, right, y + 30, 0xE0202020);
            graphics.fill(right - 160, y, right - 158, y + 30, 0xFF5588CC);
            graphics.drawString(minecraft.font, toast.title, right - 152, y + 5, 0xFFFFFF55);
            graphics.drawString(minecraft.font, toast.text, right - 152, y + 17, 0xFFFFFFFF);
            y += 34;
        }
    }
}
