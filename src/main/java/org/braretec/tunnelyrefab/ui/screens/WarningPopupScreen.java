/*
 * Shows a warning with a title, a wrapped message and two buttons. OK runs the optional onContinue
 * action and then opens parent. Back opens backScreen without running the action, and Escape or
 * onClose goes to parent. The short constructor uses parent for both targets, an amber colour and
 * no action, so with it both buttons lead to the same screen.
 */
package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.ui.ColorUtil;

/**
 * Warning popup screen with an OK and a Back button
 */
public class WarningPopupScreen extends Screen {
    
    private final Screen parent;
    /**
     * May differ from parent; the three-argument constructor sets both to the same screen.
     */
    private final Screen backScreen; // Back = skip/cancel
    private final String title;
    private final String message;
    /**
     * May be null, in which case OK only switches the screen.
     */
    private final Runnable onContinue;
    
    private MultiLineLabel messageLabel;
    private Button continueButton;
    private Button backButton;
    
    /**
     * Passed through ColorUtil.opaque to the draw of the warning symbol.
     */
    private final int warningColor;
    
    public WarningPopupScreen(Screen parent, String title, String message) {
        this(parent, parent, title, message, 0xFFAA00, null);
    }
    
    public WarningPopupScreen(Screen parent, Screen backScreen, String title, String message, int warningColor, Runnable onContinue) {
        super(Component.literal(title));
        this.parent = parent;
        this.backScreen = backScreen;
        this.title = title;
        this.message = message;
        this.warningColor = warningColor;
        this.onContinue = onContinue;
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Message at top
        messageLabel = MultiLineLabel.create(font, Component.literal(message), width - 80);
        
        // OK button - runs the continue action, then returns to parent
        continueButton = Button.builder(Component.literal("OK"), button -> {
            if (onContinue != null) {
                // The action runs before setScreen(parent), so any screen it opens itself is
                // replaced by parent straight after.
                onContinue.run();
            }
            minecraft.setScreen(parent);
        })
        .bounds(width / 2 - 100, height - 50, 95, 20)
        .build();
        addRenderableWidget(continueButton);
        
        // Back button - goes back without continuing
        backButton = Button.builder(Component.literal("Back"), button -> {
            minecraft.setScreen(backScreen);
        })
        .bounds(width / 2 + 5, height - 50, 95, 20)
        .build();
        addRenderableWidget(backButton);
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Warning icon/emoji
        graphics.drawCenteredString(font, "§e§l⚠", width / 2, 60, ColorUtil.opaque(warningColor));
        
        // Title
        graphics.drawCenteredString(font, "§l" + title, width / 2, 80, ColorUtil.opaque(0xFFFFFF));
        
        // Message
        int messageY = 105;
        // The wrapped lines are centred on the screen, starting at y 105 and spaced 10 pixels
        // apart.
        messageLabel.render(graphics, MultiLineLabel.Align.CENTER, 
            width / 2, messageY, 10, true, 0xFFFFFFFF);
        
        super.render(graphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public void onClose() {
        // Go back to parent screen
        minecraft.setScreen(parent);
    }
    
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
