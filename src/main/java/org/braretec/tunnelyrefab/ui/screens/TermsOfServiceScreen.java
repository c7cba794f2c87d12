/*
 * Shows terms of service read from a bundled JSON resource, and enables the agree button only
 * while the acceptance checkbox is ticked. The constructor parses the JSON into metadata strings
 * and a list of TosSection records. init wraps each section into RenderedSection lines to fit the
 * current width and derives the scroll limit from their total height. render draws only the lines
 * near the visible band inside a clipped area, with a scrollbar, and mouseScrolled moves the
 * offset within that limit. Agreeing stores the version in the config and runs the callback; other
 * buttons decline, export the text to a file, or open SettingsScreen.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.ui.ColorUtil;

/**
 * Terms of Service acceptance screen.
 * Parses terms-of-service.json to display formatted, readable content.
 */
public class TermsOfServiceScreen extends Screen {

    private final Screen parent;
    /**
     * Callback run after acceptance; it may be null, which acceptTos checks.
     */
    private final Runnable onAccept;

    /**
     * The checkbox and the accept button are recreated on every init; tick and the checkbox
     * listener keep the button's active state in step with the checkbox.
     */
    private Checkbox acceptCheckbox;
    private Button acceptButton;
    private Button declineButton;
    private Button exportButton;
    private Button settingsButton;

    // TOS data loaded from JSON
    private String tosVersion = "";
    /**
     * These strings stay empty unless loadTosFromJson sets them; an empty footer means no footer
     * area is reserved or drawn.
     */
    private String tosTitle = "";
    private String acceptanceText = "";
    private String footer = "";
    /**
     * Filled once in the constructor; a load failure leaves a single "Error" section, or appends
     * one after any sections already read.
     */
    private List<TosSection> sections = new ArrayList<>();

    // Pre-wrapped lines for each section
    private List<RenderedSection> renderedSections = new ArrayList<>();

    // Scrolling
    private int scrollOffset = 0;
    /**
     * Zero means the content fits the view, which turns off both wheel scrolling and the
     * scrollbar.
     */
    private int maxScrollOffset = 0;
    /**
     * Pixels reserved for the wrapped footer between the content area and the bottom controls; set
     * in init before the scroll limit is computed.
     */
    private int footerHeight = 0;

    /**
     * Represents a section of the TOS for rendering
     */
    private static class TosSection {
        /**
         * Raw section data as read from JSON; the content may hold newline-separated paragraphs.
         */
        final String title;
        final String content;

        TosSection(String title, String content) {
            this.title = title;
            this.content = content;
        }
    }

    /**
     * Represents a pre-rendered section with wrapped text lines
     */
    private static class RenderedSection {
        /**
         * A section with its content already split into lines that fit the content width, so
         * render does no wrapping for it.
         */
        final String title;
        final List<String> wrappedContent;

        RenderedSection(String title, List<String> wrappedContent) {
            this.title = title;
            this.wrappedContent = wrappedContent;
        }
    }

    /**
     * Loading happens here, before init, so the sections exist when init wraps them.
     */
    public TermsOfServiceScreen(Screen parent, Runnable onAccept) {
        super(Component.literal("Terms of Service"));
        this.parent = parent;
        this.onAccept = onAccept;

        // Load TOS immediately in constructor
        this.loadTosFromJson();
    }

    /**
     * Load and parse terms-of-service.json
     */
    private void loadTosFromJson() {
        // Read from the classpath root; try-with-resources closes the stream on every path.
        try (InputStream inputStream = this.getClass().getResourceAsStream("/terms-of-service.json")) {
            // A missing resource gives a fallback title and one error section in place of an
            // exception.
            if (inputStream == null) {
                System.err.println("[Tunnely] Could not load terms-of-service.json");
                tosTitle = "Terms of Service";
                sections.add(new TosSection("Error", "Could not load Terms of Service. Please contact support."));
                return;
            }

            InputStreamReader reader = new InputStreamReader(inputStream);
            // A root that is not a JSON object throws here and lands in the catch below.
            JsonObject tosData = JsonParser.parseReader(reader).getAsJsonObject();

            // Parse metadata
            tosVersion = tosData.has("version") ? tosData.get("version").getAsString() : "1.0.0";
            // Each missing key falls back to a default, so partial JSON still shows a usable
            // screen.
            tosTitle = tosData.has("title") ? tosData.get("title").getAsString() : "Terms of Service";
            acceptanceText = tosData.has("acceptance_text") ? tosData.get("acceptance_text").getAsString() : "I accept the Terms of Service";
            footer = tosData.has("footer") ? tosData.get("footer").getAsString() : "";

            // Parse sections
            if (tosData.has("sections")) {
                // An element that is not an object makes getAsJsonObject throw; the sections added
                // before it stay and the catch appends an error section.
                JsonArray sectionsArray = tosData.getAsJsonArray("sections");
                for (int i = 0; i < sectionsArray.size(); i++) {
                    JsonObject sectionObj = sectionsArray.get(i).getAsJsonObject();
                    String sectionTitle = sectionObj.has("title") ? sectionObj.get("title").getAsString() : "";
                    String sectionContent = sectionObj.has("content") ? sectionObj.get("content").getAsString() : "";
                    sections.add(new TosSection(sectionTitle, sectionContent));
                }
            }

            // Logs how many sections were read for the version.
            System.out.println("[Tunnely] Loaded TOS version " + tosVersion + " with " + sections.size() + " sections");

        } catch (Exception e) {
            // Any parse or read error gives the same fallback title and error section as a missing
            // file.
            System.err.println("[Tunnely] Error loading TOS: " + e.getMessage());
            e.printStackTrace();
            tosTitle = "Terms of Service";
            sections.add(new TosSection("Error", "Could not load Terms of Service. Please contact support."));
        }
    }

    @Override
    protected void init() {
        super.init();

        // Calculate heights
        footerHeight = 0;
        // With a footer of two wrapped lines, footerHeight is 2 × 11 + 10 = 32.
        if (!footer.isEmpty()) {
            // Wrapped at width minus 40, the same width render uses, so the reserved height
            // matches the drawn footer.
            List<String> footerLines = wrapText(footer, this.width - 40);
            footerHeight = footerLines.size() * 11 + 10; // line height + padding
        }

        // Position bottom controls
        int acceptButtonY = this.height - 30;
        // footerHeight must already be set here, because the next step uses it to size the content
        // view.
        int checkboxY = acceptButtonY - 35;

        // Prepare rendered sections
        prepareRenderedSections();

        // Acceptance checkbox
        acceptCheckbox = Checkbox.builder(
            Component.literal(acceptanceText),
            this.font
        )
        .pos(this.width / 2 - 100, checkboxY)
        .selected(false)
        .onValueChange((checkbox, selected) -> {
            // acceptButton is assigned below, but this listener only runs when the box is toggled,
            // which is after init finishes.
            acceptButton.active = selected;
        })
        .build();
        this.addRenderableWidget(acceptCheckbox);

        // Accept button
        acceptButton = Button.builder(
            Component.literal("§aI Agree"),
            button -> acceptTos()
        )
        .bounds(this.width / 2 - 155, acceptButtonY, 100, 20)
        .build();
        // A new screen or a resize starts unaccepted, since the checkbox is also built unselected.
        acceptButton.active = false;
        this.addRenderableWidget(acceptButton);

        // Decline button
        declineButton = Button.builder(
            Component.literal("§cDecline"),
            button -> minecraft.setScreen(parent)
        )
        .bounds(this.width / 2 - 50, acceptButtonY, 100, 20)
        .build();
        this.addRenderableWidget(declineButton);

        // Export button
        exportButton = Button.builder(
            Component.literal("§e📄 Export"),
            button -> exportTos()
        )
        .bounds(this.width / 2 + 55, acceptButtonY, 100, 20)
        .build();
        this.addRenderableWidget(exportButton);

        // Settings button (top right)
        settingsButton = Button.builder(
            Component.literal("⚙"),
            button -> minecraft.setScreen(new SettingsScreen(this))
        )
        .bounds(this.width - 30, 5, 25, 20)
        .build();
        // SettingsScreen gets this screen as parent, so its Back returns here and init rebuilds
        // every widget.
        this.addRenderableWidget(settingsButton);
    }

    /**
     * Wrap text to fit within specified width
     */
    private List<String> wrapText(String text, int maxWidth) {
        // Greedy word wrap on single spaces: words are added while the trial line fits, else the
        // line is closed. A word wider than maxWidth on its own gets a line of its own without
        // being cut.
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            // Builds the candidate line with one separating space, or no space when the line is
            // still empty.
            String testLine = currentLine + (currentLine.length() > 0 ? " " : "") + word;
            if (this.font.width(testLine) > maxWidth) {
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder(word);
                } else {
                    lines.add(word);
                }
            } else {
                currentLine.append(currentLine.length() > 0 ? " " : "").append(word);
            }
        }
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        return lines;
    }

    @Override
    public void tick() {
        super.tick();
        // Syncs every tick as well, so the button state follows the checkbox even without a change
        // event.
        acceptButton.active = acceptCheckbox.selected();
    }

    /**
     * Accept TOS and run the acceptance callback
     */
    private void acceptTos() {
        // Logs the version being accepted.
        System.out.println("[Tunnely] TOS accepted - version " + tosVersion);

        // Store accepted version in config
        TunnelConfig config = TunnelConfig.getInstance();
        // Records the accepted version on the shared config instance.
        config.setAcceptedTosVersion(tosVersion);

        // Run callback
        if (onAccept != null) {
            // The callback decides where the player goes after acceptance.
            onAccept.run();
        }
    }

    /**
     * Export TOS to a text file in the game directory
     */
    private void exportTos() {
        try {
            // Version "1.2.0" gives Tunnely_TOS_1_2_0_ followed by the current date in yyyy-MM-dd
            // and ".txt".
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String filename = String.format("Tunnely_TOS_%s_%s.txt",
                tosVersion.replace(".", "_"),
                dateFormat.format(new Date()));
            // A relative name, so the file is resolved against the process working directory.
            File exportFile = new File(filename);

            // try-with-resources flushes and closes the writer even if a write fails.
            try (PrintWriter writer = new PrintWriter(new FileWriter(exportFile))) {
                writer.println("=".repeat(80));
                writer.println(tosTitle);
                writer.println("Version: " + tosVersion);
                writer.println("Exported: " + new Date());
                writer.println("=".repeat(80));
                writer.println("");

                // Write sections
                for (TosSection section : sections) {
                    writer.println("-".repeat(80));
                    writer.println(section.title);
                    writer.println("-".repeat(80));
                    writer.println("");
                    writer.println(section.content);
                    writer.println("");
                }

                // Write footer
                if (!footer.isEmpty()) {
                    writer.println("=".repeat(80));
                    writer.println("ACCEPTANCE NOTICE");
                    writer.println("=".repeat(80));
                    writer.println("");
                    writer.println(footer);
                    writer.println("");
                }

                writer.println("=".repeat(80));
                writer.println("End of Terms of Service");
                writer.println("=".repeat(80));
            }

            // The absolute path shows where the relative file name actually landed.
            System.out.println("[Tunnely] ✓ TOS exported to: " + exportFile.getAbsolutePath());

            // Log the saved file name on the client thread
            minecraft.execute(() -> {
                // Runs on the client thread through minecraft.execute.
                System.out.println("[Tunnely] TOS saved to game directory: " + filename);
            });

        } catch (IOException e) {
            // Only I/O failures are caught; the player sees no on-screen status, only the log.
            System.err.println("[Tunnely] ✗ Failed to export TOS: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Pre-render all TOS sections with wrapped text
     */
    private void prepareRenderedSections() {
        // Clearing first stops repeated init runs from piling up duplicate sections.
        renderedSections.clear();
        // Width is capped at 600 px and otherwise leaves 25 px each side; with width 427 it is 377
        // and text wraps at 347 after the 15 px padding on both sides.
        int contentWidth = Math.min(600, this.width - 50);
        int padding = 15;

        for (TosSection section : sections) {
            // Wrap content
            List<String> wrappedContent = wrapContentText(section.content, contentWidth - padding * 2);
            renderedSections.add(new RenderedSection(section.title, wrappedContent));
        }

        // Calculate max scroll
        int totalHeight = 0;
        // Each section adds 22 px for its title, 11 px per line and 10 px after it; a section of 4
        // lines adds 76 px. These steps match the advances in render.
        for (RenderedSection rs : renderedSections) {
            totalHeight += 22; // Title height
            totalHeight += rs.wrappedContent.size() * 11; // Content lines (11px per line including spacing)
            totalHeight += 10; // Spacing between sections
        }

        // The same bounds as render, so the scroll limit matches the visible band.
        int contentTop = 55;
        int contentBottom = this.height - 75 - footerHeight;
        int viewHeight = contentBottom - contentTop;
        // Content shorter than the view gives 0, which disables scrolling. A total of 500 px with
        // height 270 and no footer gives a view of 140 and a limit of 360.
        maxScrollOffset = Math.max(0, totalHeight - viewHeight);
        // A kept offset (init runs again on resize) must not pass the new limit.
        scrollOffset = Math.min(scrollOffset, maxScrollOffset);
    }

    /**
     * Wrap content text preserving paragraphs
     */
    private List<String> wrapContentText(String text, int maxWidth) {
        // Splits on newline characters into paragraphs, emits an empty line for each blank
        // paragraph as spacing, and wraps the rest with the same greedy rule as wrapText.
        List<String> lines = new ArrayList<>();
        String[] paragraphs = text.split("\\n");

        for (String paragraph : paragraphs) {
            // Whitespace-only paragraphs count as blank and still take one line of height.
            if (paragraph.trim().isEmpty()) {
                lines.add("");
                continue;
            }

            String[] words = paragraph.split(" ");
            StringBuilder currentLine = new StringBuilder();

            for (String word : words) {
                String testLine = currentLine + (currentLine.length() > 0 ? " " : "") + word;
                if (this.font.width(testLine) > maxWidth) {
                    if (currentLine.length() > 0) {
                        lines.add(currentLine.toString());
                        currentLine = new StringBuilder(word);
                    } else {
                        lines.add(word);
                    }
                } else {
                    currentLine.append(currentLine.length() > 0 ? " " : "").append(word);
                }
            }
            if (currentLine.length() > 0) {
                lines.add(currentLine.toString());
            }
        }
        return lines;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.drawCenteredString(this.font, "§6§l" + tosTitle, this.width / 2, 15, ColorUtil.opaque(0xFFFFFF));

        // Version info
        graphics.drawCenteredString(this.font, "§7Version " + tosVersion, this.width / 2, 30, ColorUtil.opaque(0xAAAAAA));

        // Content area
        int contentTop = 55;
        // Must match the bounds prepareRenderedSections used for the scroll limit.
        int contentBottom = this.height - 75 - footerHeight;
        int contentWidth = Math.min(600, this.width - 50);
        // Centres the column horizontally; the scrollbar sits 10 px to its right.
        int contentLeft = this.width / 2 - contentWidth / 2;

        // Enable scissor (clipping) for scrolling
        graphics.enableScissor(0, contentTop, this.width, contentBottom);

        // Scrolling shifts everything up by the offset; the scissor hides rows outside the band.
        int y = contentTop - scrollOffset;

        // Render each section (simple version without background rectangles)
        for (RenderedSection rs : renderedSections) {
            // Render section title (only if visible)
            if (y + 8 >= contentTop - 20 && y <= contentBottom) {
                // Rows up to 20 px above the top are still drawn, so partly visible ones appear
                // clipped and do not pop in; rows farther out are skipped.
                graphics.drawString(this.font, "§6§l" + rs.title, contentLeft + 10, y + 8, ColorUtil.opaque(0xFFAA00));
            }
            // y advances for every title and line whether drawn or not, so positions stay aligned
            // with the height sum.
            y += 22;

            // Render content lines (only visible ones for performance)
            for (String line : rs.wrappedContent) {
                if (y >= contentTop - 20 && y <= contentBottom) {
                    // Blank paragraph lines draw nothing but still advance y by 11 px.
                    if (!line.isEmpty()) {
                        graphics.drawString(this.font, "§7" + line, contentLeft + 20, y, ColorUtil.opaque(0xAAAAAA));
                    }
                }
                y += 11;
            }

            y += 10; // Spacing between sections
        }

        // Clipping ends before the scrollbar and footer, which lie outside the content band.
        graphics.disableScissor();

        // Draw scrollbar if scrollable
        if (maxScrollOffset > 0) {
            int scrollbarX = contentLeft + contentWidth + 10;
            int scrollbarHeight = contentBottom - contentTop;
            // Thumb height is h × h / (h + max), at least 20 px: a 140 px view with limit 360
            // gives 140 × 140 / 500 = 39.
            int scrollbarThumbHeight = Math.max(20, (int) ((float) scrollbarHeight * scrollbarHeight / (scrollbarHeight + maxScrollOffset)));
            // The thumb travels over h minus its height in proportion to the offset: offset 180 of
            // 360 with h 140 and thumb 39 gives 55 + 50 = 105.
            int scrollbarThumbY = contentTop + (int) ((float) scrollOffset / maxScrollOffset * (scrollbarHeight - scrollbarThumbHeight));

            // The translucent track is drawn first and the more opaque thumb over it.
            graphics.fill(scrollbarX, contentTop, scrollbarX + 6, contentBottom, 0x44FFFFFF);
            graphics.fill(scrollbarX, scrollbarThumbY, scrollbarX + 6, scrollbarThumbY + scrollbarThumbHeight, 0xAAFFFFFF);
        }

        // Footer notice
        if (!footer.isEmpty()) {
            List<String> footerLines = wrapText(footer, this.width - 40);
            // The last footer line ends at height minus 75, leaving a 10 px gap below the content
            // band.
            int footerY = this.height - 75 - (footerLines.size() * 11);
            for (int i = 0; i < footerLines.size(); i++) {
                String line = footerLines.get(i);
                graphics.drawCenteredString(this.font, "§7§o" + line, this.width / 2, footerY + (i * 11), ColorUtil.opaque(0xAAAAAA));
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (maxScrollOffset > 0) {
            // A positive wheel value scrolls up; each step moves 20 px and the result is clamped
            // to 0 through maxScrollOffset.
            scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset - (int)(scrollY * 20)));
            return true;
        }
        // With nothing to scroll, the event goes to the default handling.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // Escape returns to the parent, the same as Decline, without accepting.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while this screen is open.
        return false;
    }
}
