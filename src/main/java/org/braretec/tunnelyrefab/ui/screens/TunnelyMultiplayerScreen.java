/*
 * Shows the Tunnely multiplayer menu: a centred, scrollable stack of join and social buttons in a
 * band 45 px below the top to 70 px above the bottom, with Donate and Back fixed below it. init
 * first checks the saved session and hands over to the login screen if needed; otherwise it builds
 * the stack, then the bottom bar, which reuses the stack's width. render draws a header that shows
 * the player's name when authenticated, the footer, the stack (clipped only when it scrolls) and
 * the bottom buttons. Wheel input moves the stack by re-running layoutButtons.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.ui.ColorUtil;

/**
 * Multiplayer screen for joining Tunnely servers.
 */
public class TunnelyMultiplayerScreen extends Screen {
    /**
     * Screen restored by Back, onClose and the login redirect.
     */
    private final Screen parent;
    private final TunnelConfig config;

    private final List<Button> menuButtons = new ArrayList<>();
    private int buttonWidth;
    private final int buttonHeight = 20;
    private int safeTop;
    private final int safeBottom = 70;
    private int spacing;
    private int stackStartY;
    private int stackTotalH;
    private boolean scrollable;
    /**
     * Pixels the stack is shifted up; it survives init and is clamped there, so a resize keeps the
     * position where it fits.
     */
    private double scroll;


    private String footerMessage = "";
    private int footerColor = 0xFFFFFF;

    private Button donateButton;
    private Button backButton;

    public TunnelyMultiplayerScreen(Screen parent) {
        super(Component.literal("Tunnely Multiplayer"));
        this.parent = parent;
        this.config = TunnelConfig.getInstance();
    }

    @Override
    protected void init() {
        super.init();
        this.clearWidgets();

        // Check if user needs to login
        if (config.isAuthenticated()) {
            SupabaseClient client = new SupabaseClient();
            if (client.needsLogin()) {
                minecraft.setScreen(new LoginScreen(parent));
                return;
            }
        }

        computeHeaderSafeTop();
        computeButtons();
        addBottomBar();
    }

    private void computeHeaderSafeTop() {
        safeTop = 45; // Below the title header
    }

    private void computeButtons() {
        menuButtons.clear();
        // Width is 30% of the screen held to 160..240 px, e.g. 128 on a 427 px screen becomes 160.
        buttonWidth = Math.min(240, Math.max(160, (int)(this.width * 0.30)));
        int buttonX = this.width / 2 - buttonWidth / 2;

        boolean authed = config.isAuthenticated();

        if (!authed) {
            // Show login button
            menuButtons.add(Button.builder(Component.literal("Login / Register"), b ->
                    minecraft.setScreen(new LoginScreen(this))
            ).bounds(buttonX, 0, buttonWidth, buttonHeight).build());
            // Set on each logged-out init, so the prompt reappears after a resize.
            setFooterMessage("§7Please log in to access Tunnely multiplayer features", 0xAAAAAA);
        } else {
            // Clears the login prompt left from an earlier logged-out init of this screen.
            setFooterMessage("", 0xFFFFFF);
            // Show options for joining servers
            menuButtons.add(Button.builder(Component.literal("Direct Join"), b ->
                    minecraft.setScreen(new DirectJoinScreen(this))
            ).bounds(buttonX, 0, buttonWidth, buttonHeight).build());

            menuButtons.add(Button.builder(Component.literal("Join Friends"), b ->
                    minecraft.setScreen(new JoinFriendsScreen(this))
            ).bounds(buttonX, 0, buttonWidth, buttonHeight).build());

            menuButtons.add(Button.builder(Component.literal("Public Lobbies"), b ->
                    minecraft.setScreen(new PublicLobbiesScreen(this))
            ).bounds(buttonX, 0, buttonWidth, buttonHeight).build());

            menuButtons.add(Button.builder(Component.literal("Manage Friends"), b ->
                    minecraft.setScreen(new FriendsScreen(this))
            ).bounds(buttonX, 0, buttonWidth, buttonHeight).build());

            menuButtons.add(Button.builder(Component.literal("Invites"), b ->
                    minecraft.setScreen(new InvitesScreen(this))
            ).bounds(buttonX, 0, buttonWidth, buttonHeight).build());

            menuButtons.add(Button.builder(Component.literal("Settings"), b ->
                    minecraft.setScreen(new SettingsScreen(this))
            ).bounds(buttonX, 0, buttonWidth, buttonHeight).build());
        }

        // Initialize scroll state and layout
        int count = menuButtons.size();
        // Band height; six buttons in a 240 px tall window give band 125, too small even with 5 px
        // gaps (145), so spacing drops to 5 and the stack scrolls.
        int areaH = Math.max(0, this.height - safeTop - safeBottom);
        int ideal = 22;
        int min = 5;
        spacing = ideal;
        int needed = count * buttonHeight + (count - 1) * spacing;
        if (needed > areaH) {
            int neededMin = count * buttonHeight + (count - 1) * min;
            spacing = (neededMin > areaH) ? min : (areaH - count * buttonHeight) / Math.max(1, (count - 1));
        }
        stackTotalH = count * buttonHeight + (count - 1) * spacing;
        // stackTotalH includes the gaps; with one button it is 20.
        scrollable = stackTotalH > areaH;
        // A kept scroll offset is clamped to the new maximum (0 once the stack fits).
        scroll = Math.max(0, Math.min(scroll, stackTotalH - areaH));

        // Center vertically
        stackStartY = safeTop + Math.max(0, (areaH - stackTotalH) / 2);

        // Added for input only: render draws them itself, inside the scissor.
        for (Button b : menuButtons) {
            this.addWidget(b);
        }
        layoutButtons();
    }

    private void layoutButtons() {
        // Every button shifts up by the scroll offset from the stack's unscrolled start.
        int y = stackStartY - (int)Math.max(0, scroll);
        int buttonX = this.width / 2 - buttonWidth / 2;
        for (Button b : menuButtons) {
            b.setX(buttonX);
            b.setY(y);
            // Only buttons wholly inside the band show: super.mouseClicked doesn't clip.
            b.visible = y >= safeTop && y + buttonHeight <= this.height - safeBottom;
            y += buttonHeight + spacing;
        }
    }

    private void addBottomBar() {
        // Donate and Back use the stack's width, so computeButtons must have run; they sit at
        // height - 55 and height - 30, below the band and unscrolled.
        int buttonX = this.width / 2 - buttonWidth / 2;
        donateButton = Button.builder(Component.literal("Donate"), b -> openDonate())
                .bounds(buttonX, this.height - 55, buttonWidth, buttonHeight).build();
        this.addRenderableWidget(donateButton);

        backButton = Button.builder(Component.literal("Back"), b -> minecraft.setScreen(parent))
                .bounds(buttonX, this.height - 30, buttonWidth, buttonHeight).build();
        this.addRenderableWidget(backButton);
    }

    private void openDonate() {
        try {
            // On success the footer is left unchanged; only a failure replaces it.
            Util.getPlatform().openUri("https://modrinth.com/mod/tunnely");
        } catch (Exception e) {
            System.err.println("[Tunnely] Failed to open browser: " + e.getMessage());
            setFooterMessage("§cFailed to open browser", 0xFF5555);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        super.render(g, mouseX, mouseY, delta);

        // Title
        g.drawCenteredString(this.font, "§6§lTunnely Multiplayer", this.width / 2, 15, ColorUtil.opaque(0xFFAA00));
        
        // Show appropriate status message
        boolean authed = config.isAuthenticated();
        if (authed) {
            // Falls back to "Player" when there is no player entity, as outside a world.
            String username = "Player";
            if (minecraft.player != null) {
                username = minecraft.player.getName().getString();
            }
            g.drawCenteredString(this.font, "§7Logged in as §b" + username, this.width / 2, 28, ColorUtil.opaque(0xAAAAAA));
        } else {
            g.drawCenteredString(this.font, "§7Join servers and play with friends", this.width / 2, 28, ColorUtil.opaque(0xAAAAAA));
        }

        // Footer message
        if (!footerMessage.isEmpty()) {
            // Drawn at height - 65, between the band bottom and Donate.
            g.drawCenteredString(this.font, footerMessage, this.width / 2, this.height - 65, ColorUtil.opaque(footerColor));
        }

        // Render buttons with clipping for scrolling
        int areaH = Math.max(0, this.height - safeTop - safeBottom);
        // Clipping is only needed when scrolling; a stack that fits starts inside the band and is
        // no taller than it.
        if (scrollable) {
            g.enableScissor(0, safeTop, this.width, safeTop + areaH);
        }
        for (Button b : menuButtons) {
            b.render(g, mouseX, mouseY, delta);
        }
        if (scrollable) {
            g.disableScissor();
        }

        // Render bottom buttons (always visible)
        donateButton.render(g, mouseX, mouseY, delta);
        backButton.render(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollable) {
            int areaH = Math.max(0, this.height - safeTop - safeBottom);
            int maxScroll = Math.max(0, stackTotalH - areaH);
            // Each wheel notch moves 10 px, clamped to 0..maxScroll; positive scrollY moves toward
            // the top.
            scroll = Math.max(0, Math.min(maxScroll, scroll - scrollY * 10));
            layoutButtons();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseY = event.y();
        
        // Only consider clicks inside menu area if scrollable
        if (scrollable && mouseY >= safeTop && mouseY <= (this.height - safeBottom)) {
            // Stack buttons get a direct check only while the stack scrolls and the click lies
            // inside the band; every other click goes to the default handler.
            for (Button btn : menuButtons) {
                if (btn.mouseClicked(event, doubleClick)) return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void resize(Minecraft mc, int w, int h) {
        super.resize(mc, w, h);
        // The widget list is cleared and init runs again for the new size, including the session
        // check.
        this.clearWidgets();
        this.init();
    }

    @Override
    public void onClose() {
        // Escape returns to the opening screen.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer world running behind this menu.
        return false;
    }

    private void setFooterMessage(String message, int color) {
        // The colour is passed through ColorUtil.opaque when drawn, and an empty message hides the
        // footer.
        this.footerMessage = message;
        this.footerColor = color;
    }
}
