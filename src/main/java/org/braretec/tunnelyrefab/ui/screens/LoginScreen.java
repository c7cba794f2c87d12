package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.OAuthHelper;
import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;
import org.braretec.tunnelyrefab.ui.ColorUtil;

/**
 * Tunnely Login Screen
 * Authentication screen offering several sign-in methods:
 * 
 * - Microsoft button - OAuth sign-in through the browser
 * - OR ──────────────── 
 * - Email button - opens the Email/Password form (login or register)
 * - Forgot Password form for requesting a reset email
 * 
 * Shows loading state and status feedback at the bottom of the screen
 */
public class LoginScreen extends Screen {
    /**
     * Target for Back and onClose, and the parent handed to the screens shown after login.
     */
    private final Screen parent;
    
    // Email/password fields
    private EditBox emailBox;
    private EditBox passwordBox;
    
    // Status and state
    private String statusMessage = "";
    private int statusColor = 0xFFFFFF;
    /**
     * Guards the handlers against starting a second request while one is running. It is set on the
     * render thread and cleared only inside minecraft.execute callbacks.
     */
    private boolean isLoading = false;
    /**
     * init() and render() both branch on this value. Any other string builds no widgets and draws
     * only the title and status.
     */
    private String uiMode = "main"; // "main", "email", "reset"
    
    // Layout tracking
    private int formStartY, emailLabelY, emailInputY, passwordLabelY, passwordInputY;

    public LoginScreen(Screen parent) {
        super(Component.literal("Tunnely - Login"));
        this.parent = parent;
    }

    /**
     * Runs on first open, on every resize, and again whenever rebuildWidgets() or setScreen(this)
     * re-initialises the screen. Each run builds fresh EditBoxes, so anything typed before is gone
     * afterwards.
     */
    @Override
    protected void init() {
        super.init();
        clearWidgets();

        // Build UI based on current mode
        if (uiMode.equals("main")) {
            initMainMenu();
        } else if (uiMode.equals("email")) {
            initEmailPasswordForm();
        } else if (uiMode.equals("reset")) {
            initPasswordResetForm();
        }
    }

    /**
     * Main menu with responsive layout
     */
    private void initMainMenu() {
        // Responsive button sizing
        int buttonWidth = Math.min(280, width - 40);
        int buttonHeight = 30;
        int buttonX = width / 2 - buttonWidth / 2;
        
        // Calculate total content height for vertical centering
        // TITLE_Y=30, TITLE_SUBTITLE_OFFSET=25, CONTENT_START_Y=70
        int availableHeight = height - 120; // Title area + bottom margin + status area
        int totalContentHeight = 170;
        // render() repeats this exact calculation to place the OR divider, so both places must
        // change together. At height 480: available 360, (360 - 170) / 2 = 95, startY = 165. At
        // height 240 the centring term is negative and is clamped to 10, giving startY = 80.
        int startY = 70 + Math.max(10, (availableHeight - totalContentHeight) / 2);
        
        // Primary action (Microsoft) - prominent
        addRenderableWidget(Button.builder(
                Component.literal("🔷 Sign in with Microsoft"),
                button -> handleMicrosoftLogin()
        )
        .bounds(buttonX, startY, buttonWidth, buttonHeight)
        .build());

        // Placed 70 below the first button, which leaves a 40 px gap (startY+30 to startY+70) for
        // the OR divider that render() draws at startY+45.
        addRenderableWidget(Button.builder(
                Component.literal("✉ Sign in with Email"),
                button -> {
                    uiMode = "email";
                    statusMessage = "";
                    // Re-runs init(), which now takes the branch for the new uiMode.
                    rebuildWidgets();
                }
        )
        .bounds(buttonX, startY + 70, buttonWidth, buttonHeight)
        .build());

        // Back button
        addRenderableWidget(Button.builder(
                Component.literal("← Back"),
                button -> minecraft.setScreen(parent)
        )
        .bounds(buttonX, height - 30, buttonWidth, 20)
        .build());
    }

    /**
     * Email + Password form with registration option - with responsive and centered layout
     */
    private void initEmailPasswordForm() {
        // Form width with constraints
        int inputWidth = Math.min(300, width - 60);
        int inputX = width / 2 - inputWidth / 2;
        
        // Title is drawn at y=30, subtitle at y=55 (from render method)
        // We need to start form BELOW the subtitle to prevent overlap
        final int TITLE_AND_SUBTITLE_HEIGHT = 60;
        final int LABEL_TO_INPUT_SPACING = 12; // Gap between label and input
        final int INPUT_TO_INPUT_SPACING = 30; // Spacing between input fields
        final int BUTTON_SPACING = 8; // Gap between stacked buttons
        final int LABEL_HEIGHT = 12;
        final int INPUT_HEIGHT = 20; // Input/button height
        final int BOTTOM_REQUIRED = 30; // Space reserved for back button at height-30
        final int STATUS_AREA = 60; // Status text appears at height-45, needs room
        
        // Calculate the required total form height
        int totalFormHeight = LABEL_HEIGHT + LABEL_TO_INPUT_SPACING + INPUT_HEIGHT + INPUT_TO_INPUT_SPACING +   // Email
                              LABEL_HEIGHT + LABEL_TO_INPUT_SPACING + INPUT_HEIGHT + BUTTON_SPACING +              // Password
                              INPUT_HEIGHT + BUTTON_SPACING +                                                       // Login/Register row
                              INPUT_HEIGHT + BUTTON_SPACING +                                                       // Forgot password
                              INPUT_HEIGHT;                                                                         // Other options

        // Calculate available space accounting for both top (title/subtitle) and bottom (back button/status)
        int minYGap = TITLE_AND_SUBTITLE_HEIGHT;
        // The form needs 74 + 52 + 28 + 28 + 20 = 202 px. At height 480, availableHeight is 330,
        // so formStartY = 60 + (330 - 202) / 2 = 124. At height 300, availableHeight is 150, which
        // is less than 202, so the form starts at 70.
        int availableHeight = height - minYGap - BOTTOM_REQUIRED - STATUS_AREA;
        
        // If form is too tall for available space, start at minimum gap from title
        if (totalFormHeight > availableHeight) {
            // On short windows the form keeps its top position and may run into the status area
            // instead of overlapping the subtitle.
            formStartY = minYGap + 10; // Start just below subtitle with small margin
        } else {
            // Center within available space
            formStartY = minYGap + (availableHeight - totalFormHeight) / 2;
        }

        // Email input
        emailLabelY = formStartY;
        // The label Y values are kept in fields because render() draws the "Email:" and
        // "Password:" labels at these positions.
        emailInputY = emailLabelY + LABEL_HEIGHT + LABEL_TO_INPUT_SPACING;
        emailBox = new EditBox(font, inputX, emailInputY, inputWidth, INPUT_HEIGHT, Component.literal("Email"));
        emailBox.setMaxLength(100);
        emailBox.setHint(Component.literal("Enter your email"));
        addRenderableWidget(emailBox);

        // Password input
        passwordLabelY = emailInputY + INPUT_HEIGHT + INPUT_TO_INPUT_SPACING;
        passwordInputY = passwordLabelY + LABEL_HEIGHT + LABEL_TO_INPUT_SPACING;
        passwordBox = new EditBox(font, inputX, passwordInputY, inputWidth, INPUT_HEIGHT, Component.literal("Password"));
        passwordBox.setMaxLength(100);
        passwordBox.setHint(Component.literal("Enter your password"));
        addRenderableWidget(passwordBox);

        // Login and Register buttons on same row
        int buttonY = passwordInputY + INPUT_HEIGHT + BUTTON_SPACING;
        // Two buttons plus one gap fill the row. At inputWidth 300 each button is 146 wide, and
        // Register starts at inputX + 154.
        int halfWidth = (inputWidth - BUTTON_SPACING) / 2;
        
        addRenderableWidget(Button.builder(
                Component.literal("Login"),
                button -> handleLogin()
        )
        .bounds(inputX, buttonY, halfWidth, INPUT_HEIGHT)
        .build());

        addRenderableWidget(Button.builder(
                Component.literal("Register"),
                button -> handleRegister()
        )
        .bounds(inputX + halfWidth + BUTTON_SPACING, buttonY, halfWidth, INPUT_HEIGHT)
        .build());
        
        buttonY += INPUT_HEIGHT + BUTTON_SPACING;
        
        addRenderableWidget(Button.builder(
                Component.literal("Forgot Password?"),
                button -> {
                    uiMode = "reset";
                    statusMessage = "";
                    rebuildWidgets();
                }
        )
        .bounds(inputX, buttonY, inputWidth, INPUT_HEIGHT)
        .build());

        buttonY += INPUT_HEIGHT + BUTTON_SPACING;
        
        addRenderableWidget(Button.builder(
                Component.literal("← Other Sign-In Options"),
                button -> {
                    uiMode = "main";
                    statusMessage = "";
                    rebuildWidgets();
                }
        )
        .bounds(inputX, buttonY, inputWidth, INPUT_HEIGHT)
        .build());
    }

    /**
     * Handle Microsoft OAuth login
     */
    private void handleMicrosoftLogin() {
        if (isLoading) return;
        
        isLoading = true;
        statusMessage = "Opening browser for Microsoft login...";
        statusColor = 0xFFFF00;
        
        // The browser flow runs on its own thread because get() blocks until the callback arrives.
        // Doing that on the render thread would freeze the game.
        new Thread(() -> {
            try {
                // Start OAuth flow and wait for callback
                OAuthHelper oauthHelper = new OAuthHelper();
                
                CompletableFuture<OAuthHelper.OAuthResult> oauthFuture = oauthHelper.startMicrosoftOAuth();
                
                // Wait for callback
                OAuthHelper.OAuthResult result = oauthFuture.get();
                
                // Widget and status changes are posted back to the render thread.
                minecraft.execute(() -> {
                    if (result.success) {
                        // Process the auth code or token
                        processMicrosoftAuthResult(result);
                    } else {
                        isLoading = false;
                        statusMessage = "Microsoft login failed: " + result.error;
                        statusColor = 0xFF0000;
                    }
                });
            } catch (Exception e) {
                // Catches failures of the future as well, including an interrupted or failed wait.
                // isLoading is then reset so the button works again.
                System.err.println("[Tunnely] OAuth error: " + e.getMessage());
                e.printStackTrace();
                minecraft.execute(() -> {
                    isLoading = false;
                    statusMessage = "OAuth failed: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-OAuth").start();
    }
    
    /**
     * Process Microsoft OAuth result (auth code or direct token)
     */
    private void processMicrosoftAuthResult(OAuthHelper.OAuthResult result) {
        statusMessage = "Validating Microsoft account...";
        statusColor = 0xFFFF00;

        // Network validation is off the render thread too. isLoading stays true from the Microsoft
        // button until the callback below.
        new Thread(() -> {
            // Handle both direct Supabase tokens and Microsoft auth codes
            SupabaseClient client = new SupabaseClient();

            SupabaseClient.AuthResult authResult;
            // Per the OAuth code flow, the exchange has to present the redirect URI and PKCE
            // verifier that belong to the issued code. The loopback URI is used only when the
            // result carries none.
            if (result.isAuthCode) {
                // Exchange Microsoft auth code for Supabase token
                String redirectUri =
                    (result.redirectUri != null) ? result.redirectUri : "http://127.0.0.1:54321/auth/callback";
                authResult =
                    client.exchangeCodeForToken(result.token, redirectUri, result.codeVerifier);
            } else {
                // Direct Supabase token
                authResult = client.signInWithOAuth(result.token);
            }

            minecraft.execute(() -> {
                // Cleared before the TOS branch, so the loading line disappears while the terms
                // screen is open.
                isLoading = false;
                if (authResult.success) {
                    // Check if user needs to accept TOS
                    TunnelConfig config = TunnelConfig.getInstance();
                    String currentTosVersion = getTosVersionFromResource();
                    
                    // Accepting reopens this screen, which re-runs init(), and then completes
                    // login. Declining leaves login unfinished.
                    if (config.needsTosAcceptance(currentTosVersion)) {
                        statusMessage = "You must accept our Terms of Service";
                        statusColor = 0xFFFF00;
                        
                        // Show TOS screen before completing login
                        minecraft.setScreen(new TermsOfServiceScreen(this, () -> {
                            // User accepted TOS, continue with login
                            minecraft.setScreen(this); // Return to this screen for loading state
                            completeOAuthLogin(authResult.userId);
                        }));
                    } else {
                        // TOS already accepted; completeOAuthLogin logs the version to the database
                        completeOAuthLogin(authResult.userId);
                    }
                } else {
                    // String concatenation turns a null error into the text "null" rather than
                    // throwing.
                    statusMessage = "" + authResult.error;
                    statusColor = 0xFF0000;
                }
            });
        }, "Tunnely-ValidateOAuth").start();
    }

    /**
     * Complete OAuth login process
     */
    private void completeOAuthLogin(String userId) {
        statusMessage = "Completing login...";
        statusColor = 0xFFFF00;
        
        // Log TOS acceptance to database
        recordTosToDatabase();
        
        // Check if profile exists, prompt for username if needed
        createProfileAndReturn(userId);
    }

    /**
     * Handle email/password login
     */
    private void handleLogin() {
        if (isLoading) return;
        
        // The email is trimmed, but the password is kept exactly as typed.
        String email = emailBox.getValue().trim();
        String password = passwordBox.getValue();

        if (email.isEmpty() || password.isEmpty()) {
            statusMessage = "Please enter email and password";
            statusColor = 0xFF0000;
            return;
        }
        
        TunnelConfig config = TunnelConfig.getInstance();
        String currentTosVersion = getTosVersionFromResource();
        
        // Require TOS acceptance before logging in
        if (config.needsTosAcceptance(currentTosVersion)) {
            statusMessage = "You must accept the Terms of Service to continue";
            statusColor = 0xFFFF00;
            
            // Show TOS screen before completing login
            minecraft.setScreen(new TermsOfServiceScreen(this, () -> {
                // User accepted TOS, return and continue with login
                minecraft.setScreen(this); // Return to this screen
                // email and password were captured before leaving the screen. Reopening it
                // rebuilds the form with empty boxes, so they can't be read back from the widgets.
                proceedWithLogin(email, password);
            }));
            return;
        }
        
        // TOS already accepted
        proceedWithLogin(email, password);
    }
    
    /**
     * Proceed with login after TOS was accepted
     */
    private void proceedWithLogin(String email, String password) {
        // Only this step sets isLoading. The TOS branch in handleLogin returns without it.
        isLoading = true;
        statusMessage = "Logging in...";
        statusColor = 0xFFFF00;

        new Thread(() -> {
            SupabaseClient.AuthResult result = TunnelManager.getInstance().login(email, password);

            minecraft.execute(() -> {
                isLoading = false;
                if (result.success) {
                    // Log TOS acceptance to database
                    recordTosToDatabase();
                    createProfileAndReturn(result.userId);
                } else {
                    statusMessage = "" + result.error;
                    statusColor = 0xFF0000;
                }
            });
        }, "Tunnely-Login").start();
    }
    
    /**
     * Log TOS acceptance to Supabase database
     */
    private void recordTosToDatabase() {
        TunnelConfig config = TunnelConfig.getInstance();
        String tosVersion = config.getAcceptedTosVersion();
        
        // Skipped when no accepted version is stored. The upload is detached, and failures are
        // only logged, so login continues either way.
        if (tosVersion != null && !tosVersion.isEmpty()) {
            new Thread(() -> {
                try {
                    SupabaseClient client = new SupabaseClient();
                    
                    boolean recorded = client.recordTosAcceptance(tosVersion);
                    if (recorded) {
                        System.out.println("[Tunnely] TOS acceptance logged to database");
                    } else {
                        System.err.println("[Tunnely] Failed to log TOS acceptance to database");
                    }
                } catch (Exception e) {
                    System.err.println("[Tunnely] Error logging TOS to database: " + e.getMessage());
                }
            }, "Tunnely-RecordTOS").start();
        }
    }

    /**
     * Check if profile exists, prompt username if needed
     */
    private void createProfileAndReturn(String userId) {
        // The §a formatting code colours the text green on its own, whatever statusColor holds.
        statusMessage = "§aLogin successful! Loading profile...";
        statusColor = 0x00FF00;

        new Thread(() -> {
            try {
                // Wait briefly for state to settle
                Thread.sleep(500);
                
                // Check if profile exists and has a username
                SupabaseClient client = new SupabaseClient();
                
                // A null profile or one without minecraft_name sends the user to username
                // selection.
                JsonObject profile = client.getOwnProfile();
                
                // Profile exists if it's not null AND has a minecraft_name
                if (profile != null && profile.has("minecraft_name")) {
                    // If the key holds a JSON null, Gson's getAsString throws, which lands in the
                    // catch below and also leads to username selection.
                    String username = profile.get("minecraft_name").getAsString();
                    System.out.println("[Tunnely UI] Profile found with username: " + username);

                    // The extra 500 ms runs on a new thread so the success message stays visible
                    // without blocking the render thread. The screen switch is then posted back.
                    minecraft.execute(() -> {
                        // Profile exists, continue to main screen
                        new Thread(() -> {
                            try {
                                Thread.sleep(500);
                                minecraft.execute(() -> {
                                    minecraft.setScreen(new TunnelyMainScreen(parent));
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }).start();
                    });
                } else {
                    // No profile or no username - prompt user to select one
                    System.out.println("[Tunnely UI] No username found, prompting for username selection");

                    minecraft.execute(() -> {
                        minecraft.setScreen(new UsernameSelectionScreen(parent, true));
                    });
                }
            } catch (Exception e) {
                // Any failure while fetching or reading the profile falls back to username
                // selection rather than the main screen.
                System.err.println("[Tunnely] Error checking profile: " + e.getMessage());
                e.printStackTrace();
                
                minecraft.execute(() -> {
                    // Error occurred, prompt for username anyway to be safe
                    minecraft.setScreen(new UsernameSelectionScreen(parent, true));
                });
            }
        }, "Tunnely-CheckProfile").start();
    }

    /**
     * Handle registration with email and password
     * Email + Password registration is separate from Microsoft OAuth
     */
    private void handleRegister() {
        if (isLoading) return;
        
        String email = emailBox.getValue().trim();
        String password = passwordBox.getValue();

        if (email.isEmpty() || password.isEmpty()) {
            statusMessage = "Please enter email and password";
            statusColor = 0xFF0000;
            return;
        }
        
        // Only registration enforces this. It counts UTF-16 chars, so 6 is a minimum on
        // String.length(), not on visible characters.
        if (password.length() < 6) {
            statusMessage = "Password must be at least 6 characters";
            statusColor = 0xFF0000;
            return;
        }

        // Check TOS before registration
        TunnelConfig config = TunnelConfig.getInstance();
        String currentTosVersion = getTosVersionFromResource();
        
        // Unlike login, the TOS callback doesn't reopen this screen itself.
        // proceedWithRegistration does that as its first step.
        if (config.needsTosAcceptance(currentTosVersion)) {
            // Show TOS screen first, then continue with registration
            minecraft.setScreen(new TermsOfServiceScreen(this, () -> {
                // User accepted TOS, continue with registration
                proceedWithRegistration(email, password);
            }));
        } else {
            // TOS already accepted, proceed directly with registration
            proceedWithRegistration(email, password);
        }
    }
    
    /**
     * Actually perform the registration after TOS is accepted
     */
    private void proceedWithRegistration(String email, String password) {
        // This also runs when the screen is already showing, so init() rebuilds the form either
        // way. email and password were captured beforehand.
        minecraft.setScreen(this); // Return to this screen after TOS acceptance (or immediately if already accepted)
        isLoading = true;
        statusMessage = "Registering...";
        statusColor = 0xFFFF00;

        new Thread(() -> {
            // Use Minecraft username from player, fallback to generic if not available
            String minecraftName = "Player"; // Default fallback
            // player is null outside a world, for example when opened from the title screen, and
            // then "Player" is sent.
            if (minecraft.player != null) {
                minecraftName = minecraft.player.getName().getString();
            }

            SupabaseClient.AuthResult result =
                TunnelManager.getInstance().register(email, password, minecraftName);

            minecraft.execute(() -> {
                isLoading = false;
                if (result.success) {
                    // Log TOS acceptance to database
                    recordTosToDatabase();
                    statusMessage = "Registration successful! Please check your email to verify.";
                    statusColor = 0x00FF00;
                    // Clear the password field
                    passwordBox.setValue("");
                } else {
                    statusMessage = "" + result.error;
                    statusColor = 0xFF0000;
                }
            });
        }, "Tunnely-Register").start();
    }

    /**
     * Password reset form
     */
    private void initPasswordResetForm() {
        // Form width with constraints
        int inputWidth = Math.min(300, width - 60);
        int inputX = width / 2 - inputWidth / 2;
        
        // Taller than the email form's 60 because this mode draws two subtitle lines, at y=55 and
        // y=70.
        final int TITLE_AND_SUBTITLE_HEIGHT = 80; // Title plus two subtitle lines
        final int LABEL_TO_INPUT_SPACING = 12; // Gap between label and input
        final int BUTTON_SPACING = 8; // Gap between stacked buttons
        final int LABEL_HEIGHT = 12;
        final int INPUT_HEIGHT = 20;
        final int BOTTOM_REQUIRED = 30; // Bottom margin
        final int STATUS_AREA = 60; // Space for status message
        
        // Calculate total form height
        int totalFormHeight = LABEL_HEIGHT + LABEL_TO_INPUT_SPACING + INPUT_HEIGHT + BUTTON_SPACING +   // Email
                              INPUT_HEIGHT + BUTTON_SPACING +                                             // Send reset button
                              INPUT_HEIGHT;                                                               // Back button

        int minYGap = TITLE_AND_SUBTITLE_HEIGHT;
        // The form needs 40 + 28 + 20 = 88 px, and availableHeight is height - 170. At height 480
        // that is 310, so startY = 80 + (310 - 88) / 2 = 191.
        int availableHeight = height - minYGap - BOTTOM_REQUIRED - STATUS_AREA;
        
        int startY;
        if (totalFormHeight > availableHeight) {
            startY = minYGap + 10;
        } else {
            startY = minYGap + (availableHeight - totalFormHeight) / 2;
        }

        // Email input
        int emailLabelY = startY;
        // The local emailLabelY shadows the field until it is copied over at the end of this
        // method.
        int emailInputY = emailLabelY + LABEL_HEIGHT + LABEL_TO_INPUT_SPACING;
        emailBox = new EditBox(font, inputX, emailInputY, inputWidth, INPUT_HEIGHT, Component.literal("Email"));
        emailBox.setMaxLength(100);
        emailBox.setHint(Component.literal("Enter your email"));
        addRenderableWidget(emailBox);

        // Send reset email button
        int buttonY = emailInputY + INPUT_HEIGHT + BUTTON_SPACING;
        addRenderableWidget(Button.builder(
                Component.literal("Send Reset Email"),
                button -> handlePasswordReset()
        )
        .bounds(inputX, buttonY, inputWidth, INPUT_HEIGHT)
        .build());
        
        buttonY += INPUT_HEIGHT + BUTTON_SPACING;
        
        // Back button
        addRenderableWidget(Button.builder(
                Component.literal("← Back to Login"),
                button -> {
                    uiMode = "email";
                    statusMessage = "";
                    rebuildWidgets();
                }
        )
        .bounds(inputX, buttonY, inputWidth, INPUT_HEIGHT)
        .build());
        
        // render() reads the field to draw the "Email:" label, so the local value must be stored
        // back here.
        this.emailLabelY = emailLabelY;
    }

    /**
     * Handle password reset request
     */
    private void handlePasswordReset() {
        if (isLoading) return;
        
        String email = emailBox.getValue().trim();

        if (email.isEmpty()) {
            statusMessage = "Please enter your email address";
            statusColor = 0xFF0000;
            return;
        }
        
        // A loose check that only needs an '@' and a '.' anywhere in the string. The server is
        // left to reject anything else.
        if (!email.contains("@") || !email.contains(".")) {
            statusMessage = "Please enter a valid email address";
            statusColor = 0xFF0000;
            return;
        }

        isLoading = true;
        statusMessage = "Sending password reset email...";
        statusColor = 0xFFFF00;

        new Thread(() -> {
            SupabaseClient client = new SupabaseClient();
            
            boolean success = client.requestPasswordReset(email);
            
            minecraft.execute(() -> {
                isLoading = false;
                if (success) {
                    statusMessage = "§aPassword reset email sent! Check your inbox.";
                    statusColor = 0x00FF00;
                    emailBox.setValue("");
                    
                    // Return to login after 3 seconds
                    new Thread(() -> {
                        try {
                            // The 3 s delay runs on its own thread so the render thread isn't
                            // held. The switch back to the email form is posted to the render
                            // thread.
                            Thread.sleep(3000);
                            minecraft.execute(() -> {
                                // Only while the reset form still shows; a mode or screen the
                                // user chose meanwhile stays.
                                if (minecraft.screen == this && uiMode.equals("reset")) {
                                    uiMode = "email";
                                    statusMessage = "";
                                    rebuildWidgets();
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }, "Tunnely-ResetRedirect").start();
                } else {
                    statusMessage = "Failed to send reset email. Please try again.";
                    statusColor = 0xFF0000;
                }
            });
        }, "Tunnely-PasswordReset").start();
    }
    
    /**
     * Load TOS version from resources
     */
    private String getTosVersionFromResource() {
        // "1.0.0" is returned when the resource is missing, has no "version" key, or fails to
        // parse. needsTosAcceptance then compares against that value. The stream is closed on
        // every path.
        try (InputStream stream = this.getClass().getResourceAsStream("/terms-of-service.json")) {
            if (stream == null) {
                return "1.0.0";
            }
            InputStreamReader reader = new InputStreamReader(stream);
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            return json.has("version") ? json.get("version").getAsString() : "1.0.0";
        } catch (Exception e) {
            System.err.println("[Tunnely] Error reading TOS version: " + e.getMessage());
            return "1.0.0";
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        final int TITLE_Y = 30; // Title position
        
        // Title - using opaque color for text
        graphics.drawCenteredString(font, "§6§lTunnely", width / 2, TITLE_Y,
            ColorUtil.opaque(0xFFFFFF));

        if (uiMode.equals("main")) {
            // Main menu - Microsoft prominent, Email below divider
            graphics.drawCenteredString(font, "§fChoose your sign-in method", width / 2, TITLE_Y + 25,
                ColorUtil.opaque(0xAAAAAA));
            
            // Match the actual button layout calculation
            int availableHeight = height - 120;
            int totalContentHeight = 170;
            // Must mirror the startY calculation in initMainMenu so the divider sits between the
            // two buttons.
            int startY = 70 + Math.max(10, (availableHeight - totalContentHeight) / 2);
            
            // Draw "OR" divider between buttons
            int dividerY = startY + 45; // Position in the gap between the two buttons
            // At width 400 this is min(100, 120) = 100, so each line runs from 100 to 25 px off
            // centre. That leaves a 50 px gap where "OR" is drawn.
            int dividerWidth = Math.min(100, (width - 40) / 3); // Responsive divider width
            int centerX = width / 2;
            
            // Draw divider lines on both sides of "OR"
            graphics.fill(centerX - dividerWidth, dividerY, centerX - 25, dividerY + 1, 0xFF666666);
            graphics.fill(centerX + 25, dividerY, centerX + dividerWidth, dividerY + 1, 0xFF666666);
            graphics.drawCenteredString(font, "§7OR", centerX, dividerY - 4,
                ColorUtil.opaque(0x888888));
            
            // Add note about account registration - use responsive positioning
            graphics.drawCenteredString(font, "§7New users will be registered automatically", width / 2, height - 50,
                ColorUtil.opaque(0x888888));
        } else if (uiMode.equals("email")) {
            // Email form with responsive layout
            graphics.drawCenteredString(font, "§fSign in with Email & Password", width / 2, TITLE_Y + 25,
                ColorUtil.opaque(0xAAAAAA));
            
            int inputWidth = Math.min(300, width - 60);
            int inputX = width / 2 - inputWidth / 2;
            
            // Draw labels using tracked Y positions from init()
            graphics.drawString(font, "§fEmail:", inputX, emailLabelY,
                ColorUtil.opaque(0xFFFFFF));
            graphics.drawString(font, "§fPassword:", inputX, passwordLabelY,
                ColorUtil.opaque(0xFFFFFF));
        } else if (uiMode.equals("reset")) {
            // Password reset form
            graphics.drawCenteredString(font, "§6Reset Your Password", width / 2, TITLE_Y + 25,
                ColorUtil.opaque(0xFFFFFF));
            graphics.drawCenteredString(font, "§7Enter your email to receive a reset link", width / 2, TITLE_Y + 40,
                ColorUtil.opaque(0x888888));
            
            int inputWidth = Math.min(300, width - 60);
            int inputX = width / 2 - inputWidth / 2;
            
            // Use tracked emailLabelY from init()
            graphics.drawString(font, "§fEmail:", inputX, emailLabelY,
                ColorUtil.opaque(0xFFFFFF));
        }

        // Status message with text wrapping
        if (!statusMessage.isEmpty()) {
            // Status text starts 45 px above the bottom, with wrapped lines 10 px apart. Long
            // messages can reach the loading line at height - 20.
            int statusY = height - 45;
            int maxWidth = width - 60; // Leave margins
            
            // If message is too long, wrap it
            if (font.width(statusMessage) > maxWidth) {
                // Wraps only at spaces. A single word wider than maxWidth is drawn unbroken on its
                // own line.
                String[] words = statusMessage.split(" ");
                StringBuilder line = new StringBuilder();
                int yOffset = 0;
                
                for (String word : words) {
                    String testLine = line.length() > 0 ? line + " " + word : word;
                    // Adding this word would overflow, so the current line is drawn and the word
                    // starts the next one.
                    if (font.width(testLine) > maxWidth) {
                        graphics.drawCenteredString(font, line.toString(), width / 2, statusY + yOffset,
                            ColorUtil.opaque(statusColor));
                        line = new StringBuilder(word);
                        yOffset += 10;
                    } else {
                        line = new StringBuilder(testLine);
                    }
                }
                if (line.length() > 0) {
                    graphics.drawCenteredString(font, line.toString(), width / 2, statusY + yOffset,
                        ColorUtil.opaque(statusColor));
                }
            } else {
                graphics.drawCenteredString(font, statusMessage, width / 2, statusY,
                    ColorUtil.opaque(statusColor));
            }
        }

        // Loading indicator
        if (isLoading) {
            graphics.drawCenteredString(font, "⏳ Please wait...", width / 2, height - 20,
                ColorUtil.opaque(0xFFFF00));
        }

        // Widgets are drawn after the text above, so they appear on top where the two overlap.
        super.render(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        // Closing, for example with Escape, returns to the parent screen instead of dropping back
        // to the game.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open, including in singleplayer.
        return false;
    }
}
