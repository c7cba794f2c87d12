/*
 * Lets the player pick or change a public username. The input is first checked on the client
 * thread for length and allowed characters. A background thread then fetches the current profile,
 * checks whether the name is free, and creates or updates the profile. Each result is posted back
 * with minecraft.execute, which sets the statusMessage and statusColor that render draws and
 * re-enables the confirm button on failure. While a check runs, isChecking and the disabled button
 * stop a second submission from starting. In first-time mode, Escape and onClose do nothing and a
 * successful save opens TunnelyMainScreen; otherwise Cancel, Escape and a finished save return to
 * parent.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.ui.ColorUtil;

/**
 * Screen for users to select or change their public username
 * Used for first-time setup and from settings
 */
public class UsernameSelectionScreen extends Screen {
    
    /**
     * Screen to go back to; in first-time mode it is instead handed to TunnelyMainScreen as that
     * screen's parent after a successful save.
     */
    private final Screen parent;
    /**
     * Chooses the titles and button labels, whether the box is pre-filled, whether Cancel exists,
     * whether Escape works, and where a successful save leads.
     */
    private final boolean isFirstTime;
    
    private EditBox usernameBox;
    private Button confirmButton;
    /**
     * When empty, render draws no status line; the text carries its own § colour prefix.
     */
    private String statusMessage = "";
    /**
     * Always set together with statusMessage and passed to the status-line draw through
     * ColorUtil.opaque.
     */
    private int statusColor = 0xFFFFFF;
    /**
     * Set true before the worker thread starts and set back to false in each of its callbacks;
     * handleConfirm returns at once while it is true.
     */
    private boolean isChecking = false;
    
    public UsernameSelectionScreen(Screen parent, boolean isFirstTime) {
        // Title component for the screen; render draws its own formatted title text rather than
        // this one.
        super(Component.literal(isFirstTime ? "Choose Your Username" : "Change Username"));
        this.parent = parent;
        this.isFirstTime = isFirstTime;
    }
    
    @Override
    protected void init() {
        super.init();
        
        int inputWidth = 200;
        int inputHeight = 20;
        int buttonWidth = 200;
        int buttonHeight = 20;
        
        // Centres the 200-pixel-wide widgets, so on a 427-wide screen inputX is 213 - 100 = 113;
        // startY sits 40 pixels above the vertical centre, and render recomputes the same values
        // to place its label.
        int inputX = width / 2 - inputWidth / 2;
        int startY = height / 2 - 40;
        
        // Username input
        usernameBox = new EditBox(font, inputX, startY, inputWidth, inputHeight, 
            Component.literal("Username"));
        // Limits typing to 16 characters, the same upper bound that handleConfirm checks.
        usernameBox.setMaxLength(16);
        usernameBox.setHint(Component.literal("Enter a public username (3-16 chars)"));
        
        // Pre-fill with current username if changing
        if (!isFirstTime) {
            TunnelConfig.getInstance();
            // Runs on every init, including resizes. The profile is fetched on its own thread and
            // the name put into the box on the client thread, unless something was typed
            // meanwhile; if there is no profile or no name, the box stays empty.
            new Thread(() -> {
                SupabaseClient client = new SupabaseClient();
                JsonObject profile = client.getOwnProfile();
                if (profile != null && profile.has("minecraft_name")) {
                    String name = profile.get("minecraft_name").getAsString();
                    minecraft.execute(() -> {
                        if (usernameBox.getValue().isEmpty()) usernameBox.setValue(name);
                    });
                }
            }, "Tunnely-LoadUsername").start();
        }
        
        addRenderableWidget(usernameBox);
        // Gives the box focus so typing goes straight into it.
        setInitialFocus(usernameBox);
        
        // Confirm button
        confirmButton = Button.builder(
            Component.literal(isFirstTime ? "Continue" : "Save"),
            button -> handleConfirm()
        )
        .bounds(inputX, startY + 35, buttonWidth, buttonHeight)
        .build();
        // Kept in a field so handleConfirm and the worker callbacks can disable and re-enable it.
        addRenderableWidget(confirmButton);
        
        // Cancel button (only for non-first-time)
        if (!isFirstTime) {
            // Cancel opens parent straight away and does not wait for a save thread that has
            // already started.
            addRenderableWidget(Button.builder(
                Component.literal("Cancel"),
                button -> minecraft.setScreen(parent)
            )
            .bounds(inputX, startY + 60, buttonWidth, buttonHeight)
            .build());
        }
    }
    
    /**
     * Runs on the client thread when the button is pressed; the checks stop at the first failure,
     * so "a-b" passes the length check (3) but fails the character check.
     */
    private void handleConfirm() {
        if (isChecking) return;
        
        // Trimmed first, so "  ab " becomes "ab", has length 2 and is rejected as too short.
        String username = usernameBox.getValue().trim();
        
        // Validate
        if (username.isEmpty()) {
            statusMessage = "§cPlease enter a username";
            statusColor = 0xFF5555;
            return;
        }
        
        if (username.length() < 3) {
            statusMessage = "§cUsername must be at least 3 characters";
            statusColor = 0xFF5555;
            return;
        }
        
        if (username.length() > 16) {
            statusMessage = "§cUsername must be 16 characters or less";
            statusColor = 0xFF5555;
            return;
        }
        
        // The anchored pattern requires every character to be an ASCII letter, digit or
        // underscore: "Steve_99" passes and "Steve-99" fails.
        if (!username.matches("^[a-zA-Z0-9_]+$")) {
            statusMessage = "§cUsername can only contain letters, numbers, and underscores";
            statusColor = 0xFF5555;
            return;
        }
        
        // Check if username is available and save it
        isChecking = true;
        // Disabling the button and setting isChecking before the thread starts keeps a second
        // click from launching a parallel request.
        confirmButton.active = false;
        statusMessage = "§eChecking username availability...";
        statusColor = 0xFFFF55;
        
        // The network calls run off the client thread; every change to widgets or status goes
        // through minecraft.execute, so it happens back on the client thread.
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                TunnelConfig config = TunnelConfig.getInstance();
                
                // Get current profile to check if username is the same
                JsonObject currentProfile = client.getOwnProfile();
                String currentUsername = null;
                if (currentProfile != null && currentProfile.has("minecraft_name")) {
                    currentUsername = currentProfile.get("minecraft_name").getAsString();
                }
                
                // If username hasn't changed, just close the screen
                if (currentUsername != null && currentUsername.equals(username)) {
                    minecraft.execute(() -> {
                        statusMessage = "§aUsername unchanged";
                        statusColor = 0x55FF55;
                        isChecking = false;
                        confirmButton.active = true;
                        
                        // Close after 1 second
                        new Thread(() -> {
                            try {
                                Thread.sleep(1000);
                                minecraft.execute(() -> minecraft.setScreen(parent));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }).start();
                    });
                    return;
                }
                
                // Check if username is available
                boolean available = client.isUsernameAvailable(username);
                
                // A taken name leaves the player on this screen with an error and the button
                // enabled again.
                if (!available) {
                    minecraft.execute(() -> {
                        statusMessage = "§cUsername is already taken";
                        statusColor = 0xFF5555;
                        isChecking = false;
                        confirmButton.active = true;
                    });
                    return;
                }
                
                // Save the username
                String userId = config.getSupabaseUserId();
                // An empty UUID is sent when no player exists, for example when the screen is
                // opened from a menu outside a world.
                String minecraftUuid = "";
                if (minecraft.player != null) {
                    minecraftUuid = minecraft.player.getStringUUID();
                }
                
                // Sends the user id from the config together with the chosen name and UUID; a
                // false result is shown as a retryable failure.
                boolean success = client.createOrUpdateProfile(userId, username, minecraftUuid);
                
                if (success) {
                    minecraft.execute(() -> {
                        statusMessage = "§aUsername set successfully!";
                        statusColor = 0x55FF55;
                        // The button stays disabled here, so it cannot be pressed again during the
                        // one-second wait before the screen changes.
                        isChecking = false;
                        
                        // Wait a moment, then close
                        new Thread(() -> {
                            try {
                                Thread.sleep(1000);
                                minecraft.execute(() -> {
                                    if (isFirstTime) {
                                        // Continue to main menu
                                        minecraft.setScreen(new TunnelyMainScreen(parent));
                                    } else {
                                        // Return to the previous screen
                                        minecraft.setScreen(parent);
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }).start();
                    });
                } else {
                    minecraft.execute(() -> {
                        statusMessage = "§cFailed to set username. Please try again.";
                        statusColor = 0xFF5555;
                        isChecking = false;
                        confirmButton.active = true;
                    });
                }
            } catch (Exception e) {
                // Any exception from the network or JSON steps ends up here; its message is shown
                // on the status line and the button is enabled again.
                System.err.println("[Tunnely] Error setting username: " + e.getMessage());
                e.printStackTrace();
                minecraft.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF5555;
                    isChecking = false;
                    confirmButton.active = true;
                });
            }
        }, "Tunnely-SetUsername").start();
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Title
        String title = isFirstTime ? "§6§lChoose Your Username" : "§6§lChange Username";
        // The title is drawn at a fixed y of 30 and the description lines at 60 and 75, whatever
        // the screen height.
        graphics.drawCenteredString(font, title, width / 2, 30, ColorUtil.opaque(0xFFFFFF));
        
        // Description
        if (isFirstTime) {
            graphics.drawCenteredString(font, "§7Welcome! Please choose a username for Tunnely.", 
                width / 2, 60, ColorUtil.opaque(0xAAAAAA));
            graphics.drawCenteredString(font, "§7This will be visible to your friends.", 
                width / 2, 75, ColorUtil.opaque(0xAAAAAA));
        } else {
            graphics.drawCenteredString(font, "§7Enter your new username below.", 
                width / 2, 60, ColorUtil.opaque(0xAAAAAA));
        }
        
        // Input label
        int inputWidth = 200;
        // Repeats the layout maths from init so the label sits 12 pixels above the input box.
        int inputX = width / 2 - inputWidth / 2;
        int startY = height / 2 - 40;
        
        graphics.drawString(font, "§fUsername:", inputX, startY - 12, ColorUtil.opaque(0xFFFFFF));
        
        // Requirements
        int requirementsY = height / 2 + 30;
        graphics.drawCenteredString(font, "§8Requirements:", width / 2, requirementsY, 
            ColorUtil.opaque(0x555555));
        graphics.drawCenteredString(font, "§83-16 characters, letters/numbers/underscores only", 
            width / 2, requirementsY + 12, ColorUtil.opaque(0x555555));
        
        // Status message
        if (!statusMessage.isEmpty()) {
            // The status line is drawn 40 pixels above the bottom edge.
            graphics.drawCenteredString(font, statusMessage, width / 2, height - 40, 
                ColorUtil.opaque(statusColor));
        }
        
        super.render(graphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public void onClose() {
        // Return to parent when changing the username
        // Only prevent closing if this is first-time setup
        if (!isFirstTime) {
            // In first-time mode this branch is skipped and nothing happens, so the player can
            // only leave by saving a name.
            minecraft.setScreen(parent);
        }
        // If isFirstTime is true, do nothing (can't escape initial setup)
    }
    
    @Override
    public boolean shouldCloseOnEsc() {
        // Allow ESC to close when changing the username, prevent it in first-time mode
        return !isFirstTime;
    }
    
    @Override
    public boolean isPauseScreen() {
        // Returning false means opening this screen does not pause a singleplayer game.
        return false;
    }
}
