/*
 * Shows the Tunnely menu: a centred stack of action buttons inside a band from 45 px below the top
 * to 70 px above the bottom, with Donate and Back fixed underneath. init rebuilds the layout, then
 * hooks the TunnelManager disconnect callback. For an authenticated user it starts a background
 * thread that redirects to login or username selection, or else starts presence, messaging and key
 * setup. The stack's buttons take input as plain widgets, and render draws them inside a scissor.
 * Scrolling moves them by re-running layoutButtons. The host button's label follows the hosting
 * state through the disconnect callback and a poll in tick.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonObject;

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
import org.braretec.tunnelyrefab.messaging.EncryptionKeyManager;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;
import org.braretec.tunnelyrefab.ui.ColorUtil;

/**
 * Main Tunnely menu screen.
 */
public class TunnelyMainScreen extends Screen {
    /**
     * Screen restored by Back, onClose and the background redirects.
     */
    private final Screen parent;
    private final TunnelConfig config;
    private final TunnelManager manager;

    /**
     * Buttons of the scrolling stack, rebuilt on each computeButtons; they are registered with
     * addWidget, not as renderables.
     */
    private final List<Button> menuButtons = new ArrayList<>();
    private int buttonWidth;
    private final int buttonHeight = 20;
    /**
     * safeTop is measured from the top edge and safeBottom from the bottom edge; together they
     * bound the band the stack is laid out and clipped in.
     */
    private int safeTop;
    private final int safeBottom = 70;
    private int spacing;
    /**
     * stackStartY is the unscrolled y of the first button; stackTotalH is the whole stack height
     * including gaps.
     */
    private int stackStartY;
    private int stackTotalH;
    private boolean scrollable;
    /**
     * Pixels the stack is shifted up, kept in 0..stackTotalH minus band height; the field survives
     * init, so a resize keeps the position where it still fits.
     */
    private double scroll;


    /**
     * An empty string means render draws no footer line.
     */
    private String footerMessage = "";
    private int footerColor = 0xFFFFFF;

    // Update tracking
    private int tickCounter = 0;
    /**
     * Stays null until computeButtons runs its authenticated branch, which updateHostButtonText
     * checks for.
     */
    private Button hostButton; // Reference to update text

    private Button donateButton;
    private Button backButton;

    public TunnelyMainScreen(Screen parent) {
        super(Component.literal("Tunnely"));
        this.parent = parent;
        this.config = TunnelConfig.getInstance();
        this.manager = TunnelManager.getInstance();
    }

    @Override
    protected void init() {
        super.init();
        // init also runs on resize, so widgets from the previous layout are dropped before the new
        // set is added.
        this.clearWidgets();
        computeHeaderSafeTop();
        // computeButtons must run before addBottomBar, which reuses the buttonWidth chosen here.
        computeButtons();
        addBottomBar();

        // Hook disconnect listener to update button state
        manager.setDisconnectListener(() -> {
            minecraft.execute(() -> {
                updateHostButtonText();
            });
        });

        // Run initialization on a background thread
        if (config.isAuthenticated()) {
            // The login and profile checks run off the client thread, and each screen switch is
            // queued back through minecraft.execute; a new thread starts on every authenticated
            // init, resize included.
            new Thread(() -> {
                try {
                    SupabaseClient client = new SupabaseClient();
                    if (client.needsLogin()) {
                        minecraft.execute(() -> {
                            // Opens login with parent, not this, so leaving login goes back past
                            // this menu.
                            minecraft.setScreen(new LoginScreen(parent));
                        });
                        return;
                    }

                    // Check if user has a profile
                    JsonObject profile = client.getOwnProfile();
                    
                    // If there is no profile or it has no minecraft_name, redirect to username selection
                    if (profile == null || !profile.has("minecraft_name")) {
                        System.out.println("[Tunnely] User missing profile or username, redirecting to username selection");
                        // Update UI on client thread
                        minecraft.execute(() -> {
                            minecraft.setScreen(new UsernameSelectionScreen(parent, true));
                        });
                        return; // Don't continue with other initializations
                    }
                    
                    // Start presence and messaging
                    PresenceManager.getInstance().start();
                    // Reached only when a profile with minecraft_name exists; if one of these
                    // steps throws, the later ones are skipped and the error is only logged.
                    MessageManager.getInstance().start();
                    EncryptionKeyManager.initializeKeys();
                } catch (Exception e) {
                    System.err.println("[Tunnely] Background initialization error: " + e.getMessage());
                }
            }, "Tunnely-Init").start();
        }
    }

    private void computeHeaderSafeTop() {
        safeTop = 45; // Below the title header
    }

    private void computeButtons() {
        menuButtons.clear();
        // Width is 30% of the screen held to 160..240 px: a 427 px screen gives 128, raised to
        // 160; a 1000 px screen gives 300, cut to 240.
        buttonWidth = Math.min(240, Math.max(160, (int)(this.width * 0.30)));
        int buttonX = this.width / 2 - buttonWidth / 2;

        boolean authed = config.isAuthenticated();

        if (!authed) {
            // Only show login button
            menuButtons.add(Button.builder(Component.literal("Login / Register"), b ->
                    minecraft.setScreen(new LoginScreen(this))
            ).bounds(buttonX, 0, buttonWidth, buttonHeight).build());
        } else {
            // Store reference to host button for updates
            // Disable if not in singleplayer, enable if in singleplayer
            boolean inSingleplayer = minecraft.getSingleplayerServer() != null;
            // The label shows "Manage" while TunnelManager reports hosting, else "Host Game".
            boolean isHosting = manager.isHosting();

            String buttonText = isHosting ? "Manage" : "Host Game";
            hostButton = Button.builder(Component.literal(buttonText), b -> {
                // The integrated server is checked again on click, because active only reflects
                // the state at the last layout.
                if (minecraft.getSingleplayerServer() != null) {
                    minecraft.setScreen(new HostGameScreen(this));
                } else {
                    // Show message if not in singleplayer
                    setFooterMessage("§cPlease create or load a world first before hosting!", 0xFF5555);
                }
            }).bounds(buttonX, 0, buttonWidth, buttonHeight).build();
            hostButton.active = inSingleplayer; // Disable until world is created/loaded
            menuButtons.add(hostButton);

            // Show footer tip if button is disabled
            if (!inSingleplayer) {
                setFooterMessage("§7Tip: Create or load a world to enable hosting", 0xAAAAAA);
            }

            menuButtons.add(Button.builder(Component.literal("Friends & Servers"), b ->
                    minecraft.setScreen(new UnifiedFriendsScreen(this))
            ).bounds(buttonX, 0, buttonWidth, buttonHeight).build());

            menuButtons.add(Button.builder(Component.literal("Direct Join"), b ->
                    minecraft.setScreen(new DirectJoinScreen(this))
            ).bounds(buttonX, 0, buttonWidth, buttonHeight).build());

            menuButtons.add(Button.builder(Component.literal("Invites"), b ->
                    minecraft.setScreen(new InvitesScreen(this))
            ).bounds(buttonX, 0, buttonWidth, buttonHeight).build());

            menuButtons.add(Button.builder(Component.literal("Public Lobbies"), b ->
                    minecraft.setScreen(new PublicLobbiesScreen(this))
            ).bounds(buttonX, 0, buttonWidth, buttonHeight).build());

            menuButtons.add(Button.builder(Component.literal("Settings"), b ->
                    minecraft.setScreen(new SettingsScreen(this))
            ).bounds(buttonX, 0, buttonWidth, buttonHeight).build());
        }

        // Initialize scroll state and layout
        int count = menuButtons.size();
        // Band height, e.g. 240 - 45 - 70 = 125 for a 240 px tall window; held at 0 on windows
        // shorter than 115 px.
        int areaH = Math.max(0, this.height - safeTop - safeBottom);
        int ideal = 22;
        int min = 5;
        spacing = ideal;
        int needed = count * buttonHeight + (count - 1) * spacing;
        // Gaps shrink from 22 to fill the band, but not below 5. Six buttons in 125 px: 230 and
        // even 145 overflow, so spacing is 5 and the stack scrolls. In 185 px, spacing is (185 -
        // 120) / 5 = 13 and it fits exactly.
        if (needed > areaH) {
            int neededMin = count * buttonHeight + (count - 1) * min;
            spacing = (neededMin > areaH) ? min : (areaH - count * buttonHeight) / Math.max(1, (count - 1));
        }
        // With one button the gap term is 0, so the stack is just 20 px.
        stackTotalH = count * buttonHeight + (count - 1) * spacing;
        scrollable = stackTotalH > areaH;
        // An existing scroll offset is kept, clamped to the new maximum (0 once the stack fits).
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
        // Scrolling shifts every button up by the same offset; the x is recomputed here too, since
        // this also runs after scroll changes.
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
        // The bottom bar sits below the band (Donate at height - 55, Back at height - 30), is not
        // scrolled, and is registered as renderables.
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
            Util.getPlatform().openUri("https://donate.example/");
            // Clears any tip or earlier error on success; the colour is left as is, as an empty
            // footer isn't drawn.
            footerMessage = "";
        } catch (Exception e) {
            System.err.println("[Tunnely] Failed to open browser: " + e.getMessage());
            footerMessage = "§cFailed to open browser";
            footerColor = 0xFF5555;
        }
    }


    @Override
    public void tick() {
        super.tick();
        // The disconnect callback covers the end of hosting at once; this poll also catches
        // hosting that started elsewhere.
        tickCounter++;

        // Update host button text periodically (every 2 seconds at 20 TPS)
        if (tickCounter >= 40) {
            tickCounter = 0;
            updateHostButtonText();
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // super.render draws only widgets added with addRenderableWidget, so the stack, registered
        // with addWidget alone, is drawn below.
        super.render(g, mouseX, mouseY, delta);

        // Draw title
        g.drawCenteredString(this.font, "§6§lTunnely", this.width / 2, 15, ColorUtil.opaque(0xFFFFFF));
        g.drawCenteredString(this.font, "§7NAT Traversal", this.width / 2, 28, ColorUtil.opaque(0xAAAAAA));
        // Render buttons centered vertically with scroll and scissor
        int clipTop = safeTop;
        int clipBottom = this.height - safeBottom;
        // Drawing is clipped to the band from safeTop to height - safeBottom.
        g.enableScissor(0, clipTop, this.width, clipBottom);
        for (Button btn : menuButtons) {
            btn.render(g, mouseX, mouseY, delta);
        }
        g.disableScissor();

        // Draw bottom row buttons (not scrolled)
        if (donateButton != null) donateButton.render(g, mouseX, mouseY, delta);
        if (backButton != null) backButton.render(g, mouseX, mouseY, delta);

        // Footer message
        if (!footerMessage.isEmpty()) {
            // Drawn at the band's lower edge, above Donate at height - 55.
            g.drawCenteredString(this.font, footerMessage, this.width / 2, this.height - 70, ColorUtil.opaque(footerColor));
        }

        // Draw scroll bar
        if (scrollable) {
            int areaTop = safeTop;
            // Example: band 125, stack 145 gives a thumb of 125 * 125 / 145 = 107 px and maxScroll
            // 20; the 20 px floor keeps the thumb grabbable on long stacks.
            int areaH = Math.max(10, this.height - safeTop - safeBottom);
            int barX = this.width - 10;
            int total = Math.max(1, stackTotalH);
            int thumbH = Math.max(20, areaH * areaH / total);
            int maxScroll = Math.max(1, stackTotalH - areaH);
            // The thumb moves over the free track in proportion to scroll: at scroll 20 it starts
            // at 45 + 18 = 63 and ends at 170, the band bottom.
            int thumbY = areaTop + (int)(scroll * (areaH - thumbH) / maxScroll);
            g.fill(barX, areaTop, barX + 6, areaTop + areaH, 0x40FFFFFF);
            g.fill(barX, thumbY, barX + 6, thumbY + thumbH, 0x80FFFFFF);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A stack that fits leaves wheel events to the default handling.
        if (!scrollable) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        int areaH = Math.max(10, this.height - safeTop - safeBottom);
        int maxScroll = Math.max(0, stackTotalH - areaH);
        // Each wheel notch moves 22 px; wheel up (positive scrollY) moves back toward 0.
        scroll = Math.max(0, Math.min(maxScroll, scroll - scrollY * 22));
        // Buttons are repositioned right away so clicks hit their new places.
        layoutButtons();
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseY = event.y();

        // Check bottom row buttons first
        if (donateButton != null && donateButton.mouseClicked(event, doubleClick)) return true;
        if (backButton != null && backButton.mouseClicked(event, doubleClick)) return true;

        // Only check clicks in visible area for scrollable buttons
        int clipTop = safeTop;
        int clipBottom = this.height - safeBottom;
        // Clicks outside the band skip the stack loop, and the default handler then dispatches
        // them.
        if (mouseY < clipTop || mouseY > clipBottom) {
            return super.mouseClicked(event, doubleClick);
        }

        // Inside the band the stack buttons get first chance; hidden ones are kept from firing by
        // the visible flag set in layoutButtons.
        for (Button btn : menuButtons) {
            if (btn.mouseClicked(event, doubleClick)) return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void resize(Minecraft mc, int w, int h) {
        // The widget list is cleared and init rebuilds band, stack and bottom bar for the new
        // size, keeping scroll clamped.
        super.resize(mc, w, h);
        this.clearWidgets();
        this.init();
    }

    @Override
    public void onClose() {
        // Escape returns to the screen that opened this menu.
        minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        // init sets the listener again whenever this screen is shown.
        manager.setDisconnectListener(null);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer world running while the menu is open, which the
        // host button depends on.
        return false;
    }

    private void setFooterMessage(String message, int color) {
        this.footerMessage = message;
        this.footerColor = color;
    }

    /**
     * Updates the host button text based on whether we're currently hosting.
     */
    private void updateHostButtonText() {
        if (hostButton != null) {
            boolean isHosting = manager.isHosting();
            String buttonText = isHosting ? "Manage" : "Host Game";
            hostButton.setMessage(Component.literal(buttonText));
            // Logs on every call, so once per poll while the screen is open.
            System.out.println("[Tunnely] Host button updated: " + buttonText);
        }
    }
}
