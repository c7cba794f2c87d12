package net.minecraft.client.gui.screens;

import net.minecraft.SharedConstants;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's title screen: the game's name and version, and a Multiplayer button.
 */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title Screen"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Multiplayer"), b -> minecraft.setScreen(new JoinMultiplayerScreen(this)))
            .bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the name as plain text, where Minecraft's title screen draws its logo image over a
        // panorama.
        graphics.drawCenteredString(font, "MINECRAFT", width / 2, 30, 0xFFFFFFFF);
        graphics.drawString(font, "Minecraft " + SharedConstants.getCurrentVersion().name() + " (NeoForge)", 2, height - 10, 0xFFFFFFFF);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
