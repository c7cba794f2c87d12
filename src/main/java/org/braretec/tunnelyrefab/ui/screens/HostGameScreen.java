/*
 * Builds the screen through which a player in a single-player world shares that world over a
 * tunnel, and later manages the session while it runs. Both init and render take the same
 * three-way branch: no integrated server, a connected tunnel, or the configuration form. In the
 * form, each widget and label keeps an unscrolled base Y, and every scroll, drag, page click or
 * resize rewrites scrollOffset and then calls layoutScrollWidgets to shift and show or hide the
 * widgets. Starting checks the name and the relay, and may first open a warning popup whose
 * confirm action calls startTunnelConfirmed. The tunnel is then set up on a worker thread, the
 * result is posted back with minecraft.execute, and on success this screen is replaced by a fresh
 * instance.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.security.RelayValidator;
import org.braretec.tunnelyrefab.tunnel.ModDetector;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;
import org.braretec.tunnelyrefab.ui.ColorUtil;
import org.braretec.tunnelyrefab.util.ContentModerator;

/**
 * Screen for hosting a single-player world via Tunnely tunnel
 */
public class HostGameScreen extends Screen {
    /**
     * Screen shown by Back and by onClose. It is also handed to the fresh instances built after a
     * start or stop, so the chain of screens always leads back to the same place.
     */
    private final Screen parent;
    /**
     * Shared tunnel singleton. Its status is read again on each render and mouse event, while init
     * reads it only when it builds the widgets.
     */
    private final TunnelManager manager;

    private EditBox serverNameBox;
    private EditBox maxPlayersBox;
    private Button visibilityButton;
    private Button toggleVisibilityButton;
    private Button onlineModeButton;
    private Button gamemodeButton;
    /**
     * Shown centred near the bottom whenever it is non-empty. Each action that reports progress or
     * an error writes it together with statusColor.
     */
    private String statusMessage = "";
    /**
     * RGB value without alpha; render passes it through ColorUtil.opaque before drawing.
     */
    private int statusColor = 0xFFFFFF;
    /**
     * Visibility chosen before the tunnel starts. startTunnelConfirmed sends it, and it cycles
     * invite_only, friends_only, public.
     */
    private String selectedVisibility = "invite_only";
    /**
     * Read once, when the instance is built. Start and stop both install a new HostGameScreen, so
     * the value is read again after each of them.
     */
    private String currentServerVisibility = TunnelManager.getInstance().getCurrentVisibility(); // Track current server visibility
    /**
     * A value of zero means the icon has no position and is neither drawn nor hit-tested. render
     * sets it only while the Authentication label lies within the viewport.
     */
    private int warningIconX = 0;
    private int warningIconY = 0;
    /**
     * Recomputed at the top of each render. It uses the icon position stored during the previous
     * frame.
     */
    private boolean showWarningTooltip = false;
    
    // Layout state for buttons
    private int buttonX = 0;
    /**
     * Reset to the same value in init, which also derives buttonX from it.
     */
    private int buttonWidth = 200;
    private int buttonHeight = 20;
    
    // Port forwarding
    private List<PortForwardingConfig> availablePortForwards = new ArrayList<>();
    /**
     * Filled in init and keyed by the detected config objects. Because those objects are kept
     * across init calls, a rerun replaces each entry instead of adding a second one.
     */
    private Map<PortForwardingConfig, Checkbox> portForwardCheckboxes = new HashMap<>();
    /**
     * Checkboxes of ports found in use; they stay inactive however the view is laid out.
     */
    private final Set<AbstractWidget> busyPortCheckboxes = new HashSet<>();
    
    // Scrolling state for configuration view
    private final List<AbstractWidget> scrollWidgets = new ArrayList<>();
    /**
     * Y of each scrollable widget at scrollOffset 0. The on-screen Y is this value minus
     * scrollOffset.
     */
    private final Map<AbstractWidget, Integer> widgetBaseY = new HashMap<>();
    /**
     * Kept within 0..maxScroll by every handler that changes it.
     */
    private int scrollOffset = 0;
    /**
     * How far the content overflows the viewport. A value of zero turns off wheel scrolling, the
     * scrollbar and track clicks.
     */
    private int maxScroll = 0;
    /**
     * Viewport bounds in screen pixels. They are only set in init's configuration branch.
     */
    private int scrollTop;
    private int scrollBottom;
    private int scrollLeft;
    private int scrollRight;
    /**
     * Total height of the form from scrollTop to the bottom of the last row. It is used for
     * maxScroll and for the thumb size.
     */
    private int contentHeight = 0;
    private boolean draggingScrollbar = false;
    /**
     * The mouse Y and scrollOffset saved when a thumb drag begins. Each drag step is measured from
     * these values, so rounding does not build up.
     */
    private int dragStartMouseY = 0;
    private int dragStartScrollOffset = 0;
    
    // Field label Y positions (base, before scroll offset)
    private int labelServerNameY;
    /**
     * Base Y of each label and text line, before scrolling. render subtracts scrollOffset from
     * these the same way layoutScrollWidgets does for widgets.
     */
    private int labelMaxPlayersY;
    private int labelVisibilityY;
    private int visibilityDescY;
    private int labelOnlineModeY;
    private int labelGamemodeY;
    private int portSectionLabelY;
    private int portSectionDescY;

    /**
     * Only stores references; every widget is built later in init.
     */
    public HostGameScreen(Screen parent) {
        super(Component.literal("Host Game"));
        this.parent = parent;
        this.manager = TunnelManager.getInstance();
    }


    /**
     * Runs when the screen opens and again through super.resize, so every collection it fills for
     * the form is cleared first.
     */
    @Override
    protected void init() {
        super.init();
        
        // Detect installed mods' ports only once per screen instance
        if (availablePortForwards.isEmpty()) {
            // An empty result leaves the list empty, so detection runs again on the next init.
            availablePortForwards = ModDetector.detectInstalledMods();
        }
        
        // Set up layout constants
        this.buttonWidth = 200;
        this.buttonHeight = 20;
        // Centres the column, for example a width of 427 gives 213 - 100 = 113.
        this.buttonX = this.width / 2 - buttonWidth / 2;

        // Check if user is in singleplayer
        boolean inSingleplayer = minecraft.getSingleplayerServer() != null;
        
        // No integrated server exists, so only a disabled notice and Back are offered.
        if (!inSingleplayer) {
            // Show message that they need to be in a world
            int y = 80;
            Button notInWorldButton = this.addRenderableWidget(Button.builder(
                    Component.literal("⚠ Not In World"),
                    (button) -> {
                        // Just shows as disabled
                    })
                    .bounds(buttonX, y, buttonWidth, buttonHeight)
                    .build());
            // Inactive, so the button draws greyed out and ignores clicks; it is a label in button
            // form.
            notInWorldButton.active = false;
            
            // Back button
            this.addRenderableWidget(Button.builder(
                    Component.literal("Back"),
                    (button) -> minecraft.setScreen(parent))
                    .bounds(buttonX, this.height - 30, buttonWidth, buttonHeight)
                    .build());
            
            // Set a status message
            this.statusMessage = "§cYou must be in a world to host!";
            this.statusColor = 0xFF5555;
            // Returns before the shared Back button at the end of init, because this branch has
            // already added its own.
            return;
        }

        TunnelManager.TunnelStatus status = manager.getStatus();
        // Connected view: the widgets manage the running session rather than configure a new one.
        if (status.connected) {
            // Show stop hosting button
            int y = 80;
            
            // The copy button is added and y is advanced only when an endpoint exists, so the
            // buttons below move up by 30 when it is missing.
            if (status.publicEndpoint != null) {
                Button copyButton = Button.builder(
                        Component.literal("Copy Endpoint"),
                        (button) -> copyToClipboard(status.publicEndpoint))
                        .bounds(buttonX, y, buttonWidth, buttonHeight)
                        .build();
                this.addRenderableWidget(copyButton);
                y += 30;
            }
            
            toggleVisibilityButton = Button.builder(
                    getActiveVisibilityButtonText(),
                    (button) -> {
                        cycleActiveVisibility();
                        // The label is refreshed from currentServerVisibility right after the
                        // cycle changes it. The backend call runs later, so the label changes even
                        // if that request fails.
                        toggleVisibilityButton.setMessage(getActiveVisibilityButtonText());
                    })
                    .bounds(buttonX, y, buttonWidth, buttonHeight)
                    .build();
            this.addRenderableWidget(toggleVisibilityButton);
            y += 30;
            
            // Invite Friends button (opens dedicated screen)
            Button inviteButton = Button.builder(
                    Component.literal("Invite Friends"),
                    (button) -> minecraft.setScreen(new InviteFriendsScreen(this, status.sessionId)))
                    .bounds(buttonX, y, buttonWidth, buttonHeight)
                    .build();
            this.addRenderableWidget(inviteButton);
            // Larger gap so that Stop Hosting stands apart from the other actions.
            y += 40;
            
            Button stopButton = Button.builder(
                    Component.literal("§cStop Hosting"),
                    (button) -> stopTunnel())
                    .bounds(buttonX, y, buttonWidth, buttonHeight)
                    .build();
            this.addRenderableWidget(stopButton);
        } else {
            // Configure scrollable area
            this.scrollTop = 60;
            // Start Hosting sits at height - 60 and Back at height - 30, so the viewport ends
            // above both.
            this.scrollBottom = this.height - 80; // leave space for Start button
            this.scrollLeft = buttonX;
            this.scrollRight = buttonX + buttonWidth;
            this.scrollOffset = 0;
            // Clearing is needed because init reruns. Otherwise widgets from the previous build
            // would stay registered and be moved by the layout pass.
            this.scrollWidgets.clear();
            this.widgetBaseY.clear();
            this.busyPortCheckboxes.clear();
            this.contentHeight = 0;
            
            // Initialize configuration widgets at BASE positions (relative to top of content)
            int contentY = this.scrollTop; // starting position for content
            
            // Server name
            this.labelServerNameY = contentY - 12; // label goes a bit above the control
            // Each label is placed 12 pixels above its control. The label Y values are base
            // positions too and get the same scrollOffset subtraction in render.
            // Typed values survive init running again (after the relay warning popup or a resize).
            String typedName = serverNameBox != null ? serverNameBox.getValue() : "Minecraft Server";
            // The first build takes max players from the config. Later builds keep whatever the
            // box held.
            String typedMax = maxPlayersBox != null ? maxPlayersBox.getValue() : String.valueOf(TunnelConfig.getInstance().getMaxPlayers());
            this.serverNameBox = new EditBox(this.font, buttonX, contentY, buttonWidth, buttonHeight,
                    Component.literal("Server Name"));
            // Limits the name to 32 characters at entry. ContentModerator still checks it when the
            // host starts.
            this.serverNameBox.setMaxLength(32);
            this.serverNameBox.setHint(Component.literal("Enter server name..."));
            this.serverNameBox.setValue(typedName);
            this.addRenderableWidget(this.serverNameBox);
            registerScrollableWidget(this.serverNameBox, contentY);
            contentY += 35;
            
            // Max Players
            this.labelMaxPlayersY = contentY - 12;
            this.maxPlayersBox = new EditBox(this.font, buttonX, contentY, buttonWidth, buttonHeight,
                    Component.literal("Max Players"));
            // Two characters plus the filter below keep typed input to 1..20.
            this.maxPlayersBox.setMaxLength(2);
            this.maxPlayersBox.setHint(Component.literal("Max players (1-20)..."));
            this.maxPlayersBox.setValue(typedMax);
            // Accepts an empty box so the user can clear it. "25" is rejected and the box keeps
            // "2", while "0" and "ab" are rejected as well. setValue ran before this filter was
            // set, so the first value is not checked here; startTunnelConfirmed checks the range
            // again.
            this.maxPlayersBox.setFilter(text -> {
                if (text.isEmpty()) return true;
                try {
                    int val = Integer.parseInt(text);
                    return val >= 1 && val <= 20;
                } catch (NumberFormatException e) {
                    return false;
                }
            });
            this.addRenderableWidget(this.maxPlayersBox);
            registerScrollableWidget(this.maxPlayersBox, contentY);
            contentY += 35;
            
            // Visibility label + button
            this.labelVisibilityY = contentY - 12;
            this.visibilityButton = Button.builder(
                    getVisibilityButtonText(),
                    (button) -> {
                        cycleVisibility();
                        visibilityButton.setMessage(getVisibilityButtonText());
                    })
                    .bounds(buttonX, contentY, buttonWidth, buttonHeight)
                    .build();
            this.addRenderableWidget(this.visibilityButton);
            registerScrollableWidget(this.visibilityButton, contentY);
            contentY += 30;
            // The description line sits 5 pixels below the button's row step and gets its own
            // 25-pixel gap.
            this.visibilityDescY = contentY + 5; // description under button
            contentY += 25; // leave space for description text
            
            // Online/Offline Mode label + button
            this.labelOnlineModeY = contentY - 12;
            this.onlineModeButton = Button.builder(
                    getOnlineModeButtonText(),
                    (button) -> {
                        toggleOnlineMode();
                        onlineModeButton.setMessage(getOnlineModeButtonText());
                    })
                    .bounds(buttonX, contentY, buttonWidth, buttonHeight)
                    .build();
            this.addRenderableWidget(this.onlineModeButton);
            registerScrollableWidget(this.onlineModeButton, contentY);
            contentY += 35;
            
            // Default Gamemode label + button
            this.labelGamemodeY = contentY - 12;
            this.gamemodeButton = Button.builder(
                    getGamemodeButtonText(),
                    (button) -> {
                        cycleGamemode();
                        gamemodeButton.setMessage(getGamemodeButtonText());
                    })
                    .bounds(buttonX, contentY, buttonWidth, buttonHeight)
                    .build();
            this.addRenderableWidget(this.gamemodeButton);
            registerScrollableWidget(this.gamemodeButton, contentY);
            contentY += 35;
            
            // Port forwarding section (if mods detected)
            if (!availablePortForwards.isEmpty()) {
                // The heading sits at contentY, the note 12 below it and the in-use hint 24 below
                // it, which fits inside the 26 pixels reserved next.
                this.portSectionLabelY = contentY; // heading
                this.portSectionDescY = contentY + 12;
                contentY += 26; // add space for heading + note
                
                // Create checkboxes for each port
                for (PortForwardingConfig portConfig : availablePortForwards) {
                    // Check actual port availability
                    boolean portAvailable = ModDetector.isPortAvailable(portConfig.getPort(), portConfig.getProtocol());
                    
                    String label = portConfig.getServiceName() + " (" + portConfig.getShortDisplayString() + ")";
                    
                    if (!portAvailable) {
                        label += " ⚠";
                    }
                    
                    // The box starts from the config's enabled flag, and toggling it writes
                    // straight back to that object. startTunnelConfirmed later reads the flag.
                    Checkbox checkbox = Checkbox.builder(Component.literal(label), this.font)
                            .pos(buttonX, contentY)
                            .selected(portConfig.isEnabled())
                            .onValueChange((cb, selected) -> portConfig.setEnabled(selected))
                            .build();
                    
                    // Disable checkbox if port is in use
                    if (!portAvailable) {
                        // A busy port's box is made inactive and recorded, because
                        // layoutScrollWidgets would otherwise set active back to true. The config
                        // is also disabled, so the port is left out of enabledPorts.
                        checkbox.active = false; // greyed out
                        busyPortCheckboxes.add(checkbox);
                        portConfig.setEnabled(false); // auto-disable
                    }
                    
                    this.addRenderableWidget(checkbox);
                    portForwardCheckboxes.put(portConfig, checkbox);
                    registerScrollableWidget(checkbox, contentY);
                    
                    // One checkbox row per detected port, 22 pixels apart.
                    contentY += 22;
                }
            }
            
            // Compute content height and apply initial scroll offsets
            this.contentHeight = contentY - this.scrollTop;
            // For example, a height of 240 gives a viewport of 160 - 60 = 100, so maxScroll = 195
            // - 100 = 95. Content that fits gives 0.
            this.maxScroll = Math.max(0, this.contentHeight - (this.scrollBottom - this.scrollTop));
            // Applies offset 0 and hides any rows that already lie below the viewport.
            layoutScrollWidgets();
            
            // Start button fixed at bottom (outside scroll)
            Button startButton = Button.builder(
                    Component.literal("§aStart Hosting"),
                    (button) -> startTunnel())
                    .bounds(buttonX, this.height - 60, buttonWidth, buttonHeight)
                    .build();
            this.addRenderableWidget(startButton);
        }

        // Back button
        this.addRenderableWidget(Button.builder(
                Component.literal("Back"),
                (button) -> minecraft.setScreen(parent))
                .bounds(buttonX, this.height - 30, buttonWidth, buttonHeight)
                .build());
    }

    /**
     * Draws text, labels, the scrollbar and the tooltip by hand for the branch that matches the
     * current state, then lets the superclass render the widgets.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Warning tooltip hover detection
        if (TunnelConfig.getInstance().isOfflineMode() && warningIconX > 0 && warningIconY > 0) {
            int iconWidth = this.font.width("(!)");
            // The hit area is the width of "(!)" plus 4 pixels, and runs from 2 pixels above the
            // icon's Y to 12 below it.
            showWarningTooltip = mouseX >= warningIconX && mouseX <= warningIconX + iconWidth + 4 &&
                                mouseY >= warningIconY - 2 && mouseY <= warningIconY + 12;
        } else {
            showWarningTooltip = false;
        }
        
        // Draw title
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 20, ColorUtil.opaque(0xFFAA00));

        // Check if player is in singleplayer
        if (minecraft.getSingleplayerServer() == null) {
            // Show warning and instructions
            graphics.drawCenteredString(this.font, "§c⚠ Cannot Host Server", this.width / 2, 40, ColorUtil.opaque(0xFF5555));
            graphics.drawCenteredString(this.font, "§7You must be in a single-player world to host.", this.width / 2, 60, ColorUtil.opaque(0xAAAAAA));
            graphics.drawCenteredString(this.font, "§7Steps:", this.width / 2, 80, ColorUtil.opaque(0xAAAAAA));
            graphics.drawCenteredString(this.font, "§71. Go back to the main menu", this.width / 2, 95, ColorUtil.opaque(0xAAAAAA));
            graphics.drawCenteredString(this.font, "§72. Create a new world or load an existing one", this.width / 2, 107, ColorUtil.opaque(0xAAAAAA));
            graphics.drawCenteredString(this.font, "§73. Open the menu and click 'Tunnely'", this.width / 2, 119, ColorUtil.opaque(0xAAAAAA));
            graphics.drawCenteredString(this.font, "§74. Click 'Host Game' to start hosting", this.width / 2, 131, ColorUtil.opaque(0xAAAAAA));
            
            // Draw status message
            if (!statusMessage.isEmpty()) {
                graphics.drawCenteredString(this.font, statusMessage, this.width / 2, this.height - 50, ColorUtil.opaque(statusColor));
            }
            
            return;
        }

        // Draw status or configuration
        TunnelManager.TunnelStatus status = manager.getStatus();
        // Status is read every frame, so the text shown follows the manager even between init
        // calls.
        if (status.connected) {
            graphics.drawCenteredString(this.font, "§a✓ Server is Running", this.width / 2, 40, ColorUtil.opaque(0x00FF00));
            
            if (status.publicEndpoint != null) {
                graphics.drawCenteredString(this.font, "§eEndpoint:", this.width / 2, 55, ColorUtil.opaque(0xFFFFFF));
                String endpoint = status.publicEndpoint;
                int endpointWidth = this.font.width(endpoint);
                // Centres a padded box behind the text. An endpoint 100 wide on a 400-wide screen
                // gives boxX 145 and a box 110 wide, filled half-transparent black.
                int boxX = this.width / 2 - endpointWidth / 2 - 5;
                int boxY = 62;
                graphics.fill(boxX, boxY, boxX + endpointWidth + 10, boxY + 12, 0x80000000);
                graphics.drawCenteredString(this.font, "§b" + endpoint, this.width / 2, 65, ColorUtil.opaque(0x00FFFF));
            }
            
            // Show active port forwards if any
            if (!availablePortForwards.isEmpty()) {
                // Counts the enabled flags on the shared config objects. These are the same flags
                // that were collected when the host started.
                int activeCount = 0;
                for (PortForwardingConfig portConfig : availablePortForwards) {
                    if (portConfig.isEnabled()) {
                        activeCount++;
                    }
                }
                
                if (activeCount > 0) {
                    // The list is left-aligned 80 pixels left of centre, starting at y 90, with 12
                    // pixels per service line.
                    int yOffset = 90;
                    graphics.drawString(this.font, "§eActive Services:", this.width / 2 - 80, yOffset, ColorUtil.opaque(0xFFAA00));
                    yOffset += 15;
                    
                    for (PortForwardingConfig portConfig : availablePortForwards) {
                        if (portConfig.isEnabled()) {
                            graphics.drawString(this.font, "§a✓ " + portConfig.getDisplayString(), 
                                    this.width / 2 - 80, yOffset, ColorUtil.opaque(0x00FF00));
                            yOffset += 12;
                        }
                    }
                }
            }
        } else {
            graphics.drawCenteredString(this.font, "§7Configure Your Server", this.width / 2, 40, ColorUtil.opaque(0xAAAAAA));
            // Labels (scrollable)
            // Clip labels area to scrolling region
            try { graphics.enableScissor(scrollLeft, scrollTop, scrollRight, scrollBottom); } catch (Throwable ignored) {}
            // Equal to buttonX while buttonWidth is 200, so labels line up with their controls.
            int labelX = this.width / 2 - 100;
            
            int ySN = labelServerNameY - scrollOffset;
            // Lets a label that starts up to 12 pixels above the viewport through to drawing, and
            // the scissor trims any part outside it. The same test is repeated for each label
            // below.
            if (ySN >= scrollTop - 12 && ySN <= scrollBottom) {
                graphics.drawString(this.font, "Server Name:", labelX, ySN, ColorUtil.opaque(0xFFFFFF));
            }
            int yMP = labelMaxPlayersY - scrollOffset;
            if (yMP >= scrollTop - 12 && yMP <= scrollBottom) {
                graphics.drawString(this.font, "Max Players:", labelX, yMP, ColorUtil.opaque(0xFFFFFF));
            }
            int yV = labelVisibilityY - scrollOffset;
            if (yV >= scrollTop - 12 && yV <= scrollBottom) {
                graphics.drawString(this.font, "Visibility:", labelX, yV, ColorUtil.opaque(0xFFFFFF));
            }
            int yDesc = visibilityDescY - scrollOffset;
            if (yDesc >= scrollTop - 12 && yDesc <= scrollBottom) {
                String desc = getVisibilityDescription();
                graphics.drawCenteredString(this.font, "§7" + desc, this.width / 2, yDesc, ColorUtil.opaque(0xAAAAAA));
            }
            // Draw authentication mode label inside scissor
            int yOM = labelOnlineModeY - scrollOffset;
            if (yOM >= scrollTop - 12 && yOM <= scrollBottom) {
                graphics.drawString(this.font, "Authentication:", labelX, yOM, ColorUtil.opaque(0xFFFFFF));
                
                // Calculate warning icon position next to the mode button
                if (TunnelConfig.getInstance().isOfflineMode()) {
                    int buttonEndX = buttonX + buttonWidth + 5;
                    // labelOnlineModeY + 12 is the button's base top, and +5 places the icon near
                    // the middle of the 20-pixel button after scrolling. The X sits 5 pixels right
                    // of the button.
                    int buttonCenterY = labelOnlineModeY + 12 - scrollOffset + 5;
                    warningIconX = buttonEndX;
                    warningIconY = buttonCenterY;
                } else {
                    // Zeroing hides the icon and its tooltip once online mode is back on. It only
                    // happens while this label is in range.
                    warningIconX = 0;
                    warningIconY = 0;
                }
            }
            
            int yGM = labelGamemodeY - scrollOffset;
            if (yGM >= scrollTop - 12 && yGM <= scrollBottom) {
                graphics.drawString(this.font, "Default Gamemode:", labelX, yGM, ColorUtil.opaque(0xFFFFFF));
            }
            if (!availablePortForwards.isEmpty()) {
                int yPorts = portSectionLabelY - scrollOffset;
                if (yPorts >= scrollTop - 12 && yPorts <= scrollBottom) {
                    graphics.drawString(this.font, "§eAdditional Ports:", labelX, yPorts, ColorUtil.opaque(0xFFAA00));
                }
                int yPortsDesc = portSectionDescY - scrollOffset;
                if (yPortsDesc >= scrollTop - 12 && yPortsDesc <= scrollBottom) {
                    graphics.drawString(this.font, "§7Enable voice chat and other services", labelX, yPortsDesc, ColorUtil.opaque(0x888888));
                }

                // Third port line, 12 pixels below the note and still inside the 26-pixel gap
                // reserved in init.
                int yPortsHint = portSectionDescY + 12 - scrollOffset;
                if (yPortsHint >= scrollTop - 12 && yPortsHint <= scrollBottom) {
                    graphics.drawString(this.font, "§7⚠ = Port in use by another app", labelX, yPortsHint, ColorUtil.opaque(0x888888));
                }
            }
            // End label clipping
            try { graphics.disableScissor(); } catch (Throwable ignored) {}
            
            // Draw warning icon OUTSIDE scissor if visible
            if (warningIconX > 0 && warningIconY > 0 && TunnelConfig.getInstance().isOfflineMode()) {
                // Check if it's within scroll bounds
                if (warningIconY >= scrollTop && warningIconY <= scrollBottom) {
                    graphics.drawString(this.font, "§c(!)", warningIconX, warningIconY, ColorUtil.opaque(0xFF5555));
                }
            }
            // Draw custom scrollbar
            if (maxScroll > 0) {
                int trackX = getTrackX();
                int trackTop = scrollTop;
                int trackBottom = scrollBottom;
                int trackHeight = getTrackHeight();
                int thumbHeight = getThumbHeight(trackHeight);
                int thumbY = getThumbY(trackTop, trackHeight, thumbHeight);
                // Track
                graphics.fill(trackX, trackTop, trackX + 4, trackBottom, 0x80000000);
                // Thumb
                graphics.fill(trackX, thumbY, trackX + 4, thumbY + thumbHeight, 0xFFA0A0A0);
            }
        }

        // Draw status message
        if (!statusMessage.isEmpty()) {
            graphics.drawCenteredString(this.font, statusMessage, this.width / 2, this.height - 50, ColorUtil.opaque(statusColor));
        }
        
        // Render warning tooltip last so it draws on top
        if (showWarningTooltip && TunnelConfig.getInstance().isOfflineMode()) {
            String tooltipText = "We do not support piracy";
            int tooltipWidth = this.font.width(tooltipText) + 8;
            int tooltipHeight = 16;
            // Starts 15 pixels right of the icon. If it would run past the right edge, it is
            // pulled back to leave a 5-pixel margin.
            int tooltipX = warningIconX + 15;
            int tooltipY = warningIconY - 5;
            
            if (tooltipX + tooltipWidth > this.width) {
                tooltipX = this.width - tooltipWidth - 5;
            }
            
            // The background is drawn first, then four 1-pixel fills form the top, bottom, left
            // and right border around it.
            graphics.fill(tooltipX, tooltipY, tooltipX + tooltipWidth, tooltipY + tooltipHeight, 0xE0000000);
            graphics.fill(tooltipX - 1, tooltipY - 1, tooltipX + tooltipWidth + 1, tooltipY, 0xFFFF5555);
            graphics.fill(tooltipX - 1, tooltipY + tooltipHeight, tooltipX + tooltipWidth + 1, tooltipY + tooltipHeight + 1, 0xFFFF5555);
            graphics.fill(tooltipX - 1, tooltipY, tooltipX, tooltipY + tooltipHeight, 0xFFFF5555);
            graphics.fill(tooltipX + tooltipWidth, tooltipY, tooltipX + tooltipWidth + 1, tooltipY + tooltipHeight, 0xFFFF5555);
            graphics.drawString(this.font, tooltipText, tooltipX + 4, tooltipY + 4, ColorUtil.opaque(0xFFFFFF));
        }

        // Widgets registered in init are rendered by this call, after the text drawn above.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void startTunnel() {
        // Double-check we're in singleplayer
        if (minecraft.getSingleplayerServer() == null) {
            this.statusMessage = "§cError: Not in a single-player world!";
            this.statusColor = 0xFF5555;
            return;
        }
        
        // Get server name from EditBox (or use default)
        String serverName = serverNameBox != null ? serverNameBox.getValue().trim() : "Minecraft Server";
        
        // Validate server name using ContentModerator
        ContentModerator.ValidationResult validation = ContentModerator.validateServerName(serverName);
        // The validator's message is shown in place of starting; nothing else is changed.
        if (!validation.valid) {
            this.statusMessage = "§c" + validation.errorMessage;
            this.statusColor = 0xFF0000;
            return;
        }
        
        // SECURITY: Validate relay server before starting tunnel
        RelayValidator.RelaySecurityStatus securityStatus = RelayValidator.validateRelayConfig();
        // An untrusted relay goes through a popup. startTunnelConfirmed runs only if the user
        // confirms there.
        if (!securityStatus.isTrusted()) {
            String relayUrl = TunnelConfig.getInstance().getRelayServerUrl();
            
            // Show warning popup before starting
            minecraft.setScreen(new WarningPopupScreen(
                this,
                this,
                "⚠️ Untrusted Relay Server",
                securityStatus.message + "\n\n" +
                "Relay URL: " + relayUrl + "\n\n" +
                "The relay operator can see:\n" +
                "• Your IP address and connection metadata\n" +
                "• All game traffic (chat, coordinates, etc.)\n\n" +
                "Only continue if you trust the relay operator.\n" +
                "Official relays: See documentation",
                0xFF0000,
                this::startTunnelConfirmed
            ));
            
            return; // Don't start tunnel until user confirms
        }
        
        // Relay is trusted - proceed with starting
        startTunnelConfirmed();
    }
    
    /**
     * Called after user confirms tunnel creation (or if relay is trusted)
     */
    private void startTunnelConfirmed() {
        // Get server name again
        String serverName = serverNameBox != null ? serverNameBox.getValue().trim() : "Minecraft Server";
        
        // Get max players from EditBox
        int maxPlayers = 8;
        // Defaults to 8 when the box is absent or empty, since the filter allows an empty box.
        // "15" gives 15, while values outside 1..20 or values that are not numbers stop the start
        // with a message.
        if (maxPlayersBox != null && !maxPlayersBox.getValue().isEmpty()) {
            try {
                maxPlayers = Integer.parseInt(maxPlayersBox.getValue());
                if (maxPlayers < 1 || maxPlayers > 20) {
                    this.statusMessage = "§cMax players must be between 1 and 20";
                    this.statusColor = 0xFF0000;
                    return;
                }
            } catch (NumberFormatException e) {
                this.statusMessage = "§cInvalid max players value";
                this.statusColor = 0xFF0000;
                return;
            }
        }
        
        // Save max players to config
        TunnelConfig.getInstance().setMaxPlayers(maxPlayers);
        
        this.statusMessage = "§eStarting tunnel...";
        this.statusColor = 0xFFFF00;
        // Copied into a local so the worker thread sends the value chosen at click time.
        String visibility = selectedVisibility;
        
        // Collect selected port forwards
        List<PortForwardingConfig> enabledPorts = new ArrayList<>();
        // A snapshot of the enabled ports at click time. Later checkbox changes do not affect this
        // start.
        for (PortForwardingConfig portConfig : availablePortForwards) {
            if (portConfig.isEnabled()) {
                enabledPorts.add(portConfig);
            }
        }
        
        // Run in background thread to avoid blocking the render thread
        new Thread(() -> {
            boolean success = manager.initializeTunnel(
                minecraft.getSingleplayerServer(), visibility, serverName, enabledPorts);
            
            // The result is posted back to the client thread, where screen and widget state is
            // changed.
            minecraft.execute(() -> {
                if (success) {
                    int portCount = enabledPorts.size();
                    if (portCount > 0) {
                        this.statusMessage = "§aTunnel started with " + portCount + " additional port(s)!";
                    } else {
                        this.statusMessage = "§aTunnel started!";
                    }
                    this.statusColor = 0x00FF00;
                    // A new instance is built so that its init and field setup read the
                    // now-connected status.
                    minecraft.setScreen(new HostGameScreen(parent));
                } else {
                    // On failure the form stays, keeping the typed values and choices, so the user
                    // can try again.
                    this.statusMessage = "§cFailed to start. Check logs.";
                    this.statusColor = 0xFF0000;
                }
            });
        }, "Tunnely-Start").start();
    }

    /**
     * Unlike start, shutdown runs on the calling thread, and the screen is rebuilt as soon as it
     * returns so the form view appears.
     */
    private void stopTunnel() {
        this.statusMessage = "§eStopping...";
        this.statusColor = 0xFFFF00;
        
        manager.shutdownTunnel();
        
        this.statusMessage = "§aStopped";
        this.statusColor = 0x00FF00;
        minecraft.setScreen(new HostGameScreen(parent));
    }
    
    /**
     * Changes the running session's visibility in the order invite_only, friends_only, public,
     * then back to invite_only. Unknown values restart the cycle at invite_only.
     */
    private void cycleActiveVisibility() {
        // Cycle through visibility options
        switch (currentServerVisibility) {
            case "invite_only":
                currentServerVisibility = "friends_only";
                break;
            case "friends_only":
                currentServerVisibility = "public";
                break;
            case "public":
                currentServerVisibility = "invite_only";
                break;
            default:
                currentServerVisibility = "invite_only";
                break;
        }
        
        // Update on backend
        TunnelManager.TunnelStatus status = manager.getStatus();
        // Without a session id only the local value and label change, and no request is sent.
        if (status.sessionId != null) {
            this.statusMessage = "§eUpdating...";
            this.statusColor = 0xFFFF00;
            // Captured so the worker sends this exact value even if the user cycles again before
            // it finishes.
            String newVisibility = currentServerVisibility;
            new Thread(() -> {
                boolean success = manager.updateServerVisibility(newVisibility);
                // The outcome is reported on the client thread.
                minecraft.execute(() -> {
                    if (success) {
                        this.statusMessage = "§aUpdated!";
                        this.statusColor = 0x00FF00;
                    } else {
                        this.statusMessage = "§cFailed to update";
                        this.statusColor = 0xFF0000;
                    }
                });
            }, "Tunnely-Toggle").start();
        }
    }
    
    /**
     * Shows "Unknown" for any value outside the three known ones, such as an unexpected string
     * from the manager.
     */
    private Component getActiveVisibilityButtonText() {
        switch (currentServerVisibility) {
            case "public":
                return Component.literal("🌐 Public");
            case "friends_only":
                return Component.literal("👥 Friends Only");
            case "invite_only":
                return Component.literal("🔒 Invite Only");
            default:
                return Component.literal("Unknown");
        }
    }

    /**
     * Changes only the pre-start choice; nothing is sent until the host starts.
     */
    private void cycleVisibility() {
        switch (selectedVisibility) {
            case "invite_only":
                selectedVisibility = "friends_only";
                break;
            case "friends_only":
                selectedVisibility = "public";
                break;
            case "public":
                selectedVisibility = "invite_only";
                break;
            default:
                selectedVisibility = "invite_only";
                break;
        }
    }

    private Component getVisibilityButtonText() {
        switch (selectedVisibility) {
            case "public":
                return Component.literal("🌐 Public");
            case "friends_only":
                return Component.literal("👥 Friends Only");
            case "invite_only":
                return Component.literal("🔒 Invite Only");
            default:
                return Component.literal("Unknown");
        }
    }

    /**
     * Returns an empty string for unknown values, so render draws only the formatting prefix.
     */
    private String getVisibilityDescription() {
        switch (selectedVisibility) {
            case "public":
                return "Anyone can join";
            case "friends_only":
                return "Only friends can join";
            case "invite_only":
                return "Requires invitation (Most Private)";
            default:
                return "";
        }
    }
    
    /**
     * Flips the flag stored in TunnelConfig. render reads that flag each frame to show or hide the
     * warning icon and tooltip.
     */
    private void toggleOnlineMode() {
        TunnelConfig config = TunnelConfig.getInstance();
        config.setOfflineMode(!config.isOfflineMode());
        
        if (config.isOfflineMode()) {
            this.statusMessage = "§eOffline mode enabled - Authentication disabled";
            this.statusColor = 0xFFAA00;
        } else {
            this.statusMessage = "§aOnline mode enabled - Authentication required";
            this.statusColor = 0x00FF00;
        }
    }
    
    private Component getOnlineModeButtonText() {
        boolean isOffline = TunnelConfig.getInstance().isOfflineMode();
        
        if (isOffline) {
            return Component.literal("🔓 Offline Mode");
        } else {
            return Component.literal("🔒 Online Mode");
        }
    }
    
    /**
     * Cycles through survival, creative, adventure, spectator, then back to survival. Any other
     * stored value restarts at survival.
     */
    private void cycleGamemode() {
        TunnelConfig config = TunnelConfig.getInstance();
        String current = config.getDefaultGamemode();
        
        String next;
        switch (current) {
            case "survival":
                next = "creative";
                break;
            case "creative":
                next = "adventure";
                break;
            case "adventure":
                next = "spectator";
                break;
            case "spectator":
                next = "survival";
                break;
            default:
                next = "survival";
        }
        
        config.setDefaultGamemode(next);
        
        this.statusMessage = "§aGamemode: " + capitalize(next);
        this.statusColor = 0x00FF00;
    }
    
    /**
     * An unknown mode gets the survival emoji but keeps its own name, so "hardcore" would read "⚔️
     * Hardcore".
     */
    private Component getGamemodeButtonText() {
        String gamemode = TunnelConfig.getInstance().getDefaultGamemode();
        String emoji;
        
        switch (gamemode) {
            case "creative":
                emoji = "🎨";
                break;
            case "adventure":
                emoji = "🗺️";
                break;
            case "spectator":
                emoji = "👻";
                break;
            case "survival":
            default:
                emoji = "⚔️";
                break;
        }
        
        return Component.literal(emoji + " " + capitalize(gamemode));
    }
    
    /**
     * Upper-cases only the first character, for example "creative" becomes "Creative". Null and
     * empty values are returned unchanged.
     */
    private String capitalize(String str) {
        if (str == null || str.isEmpty()) return str;
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    private void copyToClipboard(String text) {
        // Use Minecraft's clipboard system
        this.minecraft.keyboardHandler.setClipboard(text);
        this.statusMessage = "§aCopied!";
        this.statusColor = 0x00FF00;
    }

    // ===== Scrolling helpers =====
    private int getTrackX() { return scrollRight + 6; }
    /**
     * The track is as tall as the viewport and sits 6 pixels right of it.
     */
    private int getTrackHeight() { return scrollBottom - scrollTop; }
    /**
     * The thumb is proportional to the visible share of the content, with a 20-pixel minimum. A
     * track of 100 with content 195 gives 10000 / 196 = 51.
     */
    private int getThumbHeight(int trackHeight) {
        return Math.max(20, (int) ((float) trackHeight * trackHeight / (float) (contentHeight + 1)));
    }
    /**
     * Maps scrollOffset onto the free track. With a track of 100 and a thumb of 51, the range is
     * 49: offset 95 of 95 puts the thumb at the track's end, and 47 gives 47 / 95 × 49 ≈ 24.
     */
    private int getThumbY(int trackTop, int trackHeight, int thumbHeight) {
        int range = Math.max(1, trackHeight - thumbHeight);
        return trackTop + (maxScroll == 0 ? 0 : (int) ((float) scrollOffset / maxScroll * range));
    }

    /**
     * Only the widgets registered here are moved by layout. Fixed buttons such as Start and Back
     * are left alone.
     */
    private void registerScrollableWidget(AbstractWidget widget, int baseY) {
        scrollWidgets.add(widget);
        widgetBaseY.put(widget, baseY);
    }

    private void layoutScrollWidgets() {
        for (AbstractWidget widget : scrollWidgets) {
            Integer baseY = widgetBaseY.get(widget);
            if (baseY == null) continue;
            // For example, base 220 at offset 95 puts the widget at 125.
            int newY = baseY - scrollOffset;
            widget.setY(newY);
            // Partial overlap counts as inside. Widgets fully outside are made both invisible and
            // inactive, so they cannot take clicks or focus while scrolled away. A busy port's
            // checkbox stays inactive inside too.
            boolean within = (newY + widget.getHeight() >= scrollTop) && (newY <= scrollBottom);
            widget.visible = within;
            widget.active = within && !busyPortCheckboxes.contains(widget);
        }
    }

    /**
     * Scrolls the form only, and only while the pointer is vertically within the viewport; X is
     * not checked. Otherwise the event goes to the superclass.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        TunnelManager.TunnelStatus status = manager.getStatus();
        if (!status.connected) {
            if (mouseY >= scrollTop && mouseY <= scrollBottom) {
                if (maxScroll > 0) {
                    // Each wheel step of 1.0 moves 20 pixels, and scrolling up (positive scrollY)
                    // lowers the offset toward the top.
                    scrollOffset -= (int) (scrollY * 20);
                    if (scrollOffset < 0) scrollOffset = 0;
                    if (scrollOffset > maxScroll) scrollOffset = maxScroll;
                    layoutScrollWidgets();
                    return true;
                }
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Handles presses on the 4-pixel scrollbar track with any mouse button. Clicks elsewhere pass
     * on to the widgets.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        TunnelManager.TunnelStatus status = manager.getStatus();
        if (!status.connected) {
            if (maxScroll > 0) {
                int trackX = getTrackX();
                int trackTop = scrollTop;
                int trackHeight = getTrackHeight();
                int thumbHeight = getThumbHeight(trackHeight);
                int thumbY = getThumbY(trackTop, trackHeight, thumbHeight);
                if (mouseX >= trackX && mouseX <= trackX + 4 && mouseY >= trackTop && mouseY <= scrollBottom) {
                    // Click on track
                    if (mouseY >= thumbY && mouseY <= thumbY + thumbHeight) {
                        // On thumb: start dragging
                        draggingScrollbar = true;
                        // Only the starting point is stored. mouseDragged works out the new offset
                        // from it.
                        dragStartMouseY = (int) mouseY;
                        dragStartScrollOffset = scrollOffset;
                    } else {
                        // Page up/down
                        int page = scrollBottom - scrollTop - 20;
                        if (mouseY < thumbY) {
                            scrollOffset = Math.max(0, scrollOffset - page);
                        } else {
                            scrollOffset = Math.min(maxScroll, scrollOffset + page);
                        }
                        layoutScrollWidgets();
                    }
                    // The click is consumed so that widgets under the track do not get it.
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        double mouseY = event.y();
        // Only acts after a press on the thumb, and only while the content still overflows.
        if (draggingScrollbar && maxScroll > 0) {
            int trackHeight = getTrackHeight();
            int thumbHeight = getThumbHeight(trackHeight);
            int range = Math.max(1, trackHeight - thumbHeight);
            int deltaMouse = (int) mouseY - dragStartMouseY;
            // Map drag to scroll
            int deltaScroll = (int) ((double) deltaMouse * maxScroll / (double) range);
            scrollOffset = dragStartScrollOffset + deltaScroll;
            if (scrollOffset < 0) scrollOffset = 0;
            if (scrollOffset > maxScroll) scrollOffset = maxScroll;
            layoutScrollWidgets();
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Ends the drag and consumes the release that matches the press on the thumb.
        if (draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        int prevOffset = scrollOffset;
        // super.resize reruns init, which resets scrollOffset to 0 and works out maxScroll for the
        // new size. The saved offset is then restored and clamped to that new maximum.
        super.resize(minecraft, width, height);
        // Clamp offset after resize
        scrollOffset = Math.min(Math.max(prevOffset, 0), maxScroll);
        layoutScrollWidgets();
    }

    /**
     * Returns to the parent screen rather than closing every screen.
     */
    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /**
     * Returning false keeps the single-player game running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
