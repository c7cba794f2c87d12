package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's game menu: Back to Game, and leaving the world (Save and Quit to Title / Disconnect).
 */
public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), b -> minecraft.setScreen(null))
            .bounds(width / 2 - 102, height / 4 + 8, 204, 20).build());
        String leave = minecraft.hasSingleplayerServer() ? "Save and Quit to Title" : "Disconnect";
        addRenderableWidget(Button.builder(Component.literal(leave), b -> {
            if (minecraft.level != null) minecraft.level.disconnect(Component.literal("Quitting"));
            // Always returns to the title screen, while after a multiplayer disconnect Minecraft's
            // menu opens the multiplayer screen instead.
            minecraft.clearClientLevel(new TitleScreen());
        }).bounds(width / 2 - 102, height / 4 + 32, 204, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawCenteredString(font, title, width / 2, 40, 0xFFFFFFFF);
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
