/*
 * Each test starts on the email sign-in form, logged out and with no accepted terms version,
 * reached from the title menu. Steps are text commands run through the inherited launcher session,
 * and results are read from the texts of the client's last drawn frame and from the class of the
 * current screen. drawn() always runs the screen command before reading, so a check sees the
 * screen as it stands after the last step. The terms test reads the bundled terms-of-service.json
 * to learn which footer, section titles, first section content and version to expect.
 */
package org.braretec.tunnelyrefab.ui.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

import org.braretec.tunnelyrefab.ClientLauncherSession;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * LoginScreen's email form and the Terms of Service it asks for, driven through the client launcher.
 */
class LoginScreenTest extends ClientLauncherSession {
    @BeforeEach
    void emailFormLoggedOutWithoutTerms() throws Exception {
        // Token and accepted terms version are reset before every test, so a login or acceptance
        // from one test cannot change where the next one's Login and Register lead.
        TunnelConfig.getInstance().setUserJwtToken("");
        TunnelConfig.getInstance().setAcceptedTosVersion("");
        run("menu title");
        run("key U");
        run("click Login / Register");
        run("click Sign in with Email");
    }

    /**
     * Runs the screen command first, so the texts come from a frame drawn after the last step and
     * not from an older one.
     */
    private List<GuiGraphics.Text> drawn() throws Exception {
        run("screen");
        return mc.getLastFrame().texts;
    }

    private boolean showsText(String text) throws Exception {
        return drawn().stream().anyMatch(t -> t.text().equals(text));
    }

    /**
     * Every child is cast to AbstractWidget, and the first one whose label contains the text wins.
     * orElseThrow fails the test if no label matches.
     */
    private AbstractWidget widget(String label) {
        return mc.screen.children().stream().map(w -> (AbstractWidget) w)
            .filter(w -> w.getMessage().getString().contains(label)).findFirst().orElseThrow();
    }

    @Test
    void emailFormRefusesEmptyFieldsAndShortPasswordsAndRegistersOnlyAfterTheTerms() throws Exception {
        // Both fields are still empty here, so Login must refuse with a message and not leave the
        // form.
        run("click Login");
        assertTrue(showsText("Please enter email and password"));

        run("focus 0");
        run("type alice@example.com");
        run("focus 1");
        // The password abc has three characters, short of the six the message asks for, so
        // Register must show the error and keep LoginScreen.
        run("type abc");
        run("click Register");
        assertTrue(showsText("Password must be at least 6 characters"));
        assertInstanceOf(LoginScreen.class, mc.screen);

        run("focus 1");
        // Typing def after abc gives six characters, enough for the length check, so Register now
        // opens the terms instead of an error.
        run("type def");
        run("click Register");
        assertInstanceOf(TermsOfServiceScreen.class, mc.screen);
        // Declining returns to the form, which shows that registering does not go ahead without
        // the terms.
        run("click Decline");
        assertInstanceOf(LoginScreen.class, mc.screen);
    }

    @Test
    void termsScrolledToTheirEndShowTheirStartInAWindowTheyFit() throws Exception {
        run("focus 0");
        run("type alice@example.com");
        run("focus 1");
        run("type secret1");
        run("click Register");
        // Scrolls the terms far toward their end before the window is resized.
        run("scroll 320 150 -20");
        // The resize is queued on the client thread, and the wait gives it time to run before the
        // frame is checked; the first section title must then be drawn again.
        mc.execute(() -> mc.screen.resize(mc, 640, 480));
        run("wait 200");
        assertInstanceOf(TermsOfServiceScreen.class, mc.screen);
        assertTrue(showsText("1. The Service"));
    }

    @Test
    void loginAsksForTheTermsWhichShowEverySectionAndAcceptOnlyOnceTickedAndExport() throws Exception {
        run("focus 0");
        run("type alice@example.com");
        run("focus 1");
        run("type secret1");
        run("click Login");
        assertInstanceOf(TermsOfServiceScreen.class, mc.screen);

        // getResourceAsStream gives null if the resource is absent, and the reader then fails, so
        // a missing terms file fails the test here.
        JsonObject terms = JsonParser.parseReader(new InputStreamReader(
            getClass().getResourceAsStream("/terms-of-service.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        String footer = terms.get("footer").getAsString();
        Set<String> seen = new HashSet<>();
        // Two passes, each of which records every drawn line, checks the footer and then scrolls,
        // so the titles of both the top and the scrolled part count as seen.
        for (int i = 0; i < 2; i++) {
            List<GuiGraphics.Text> texts = drawn();
            texts.forEach(t -> seen.add(t.text()));
            // The footer's first wrapped line is the drawn text with the smallest y that is a
            // prefix of the footer. orElseThrow fails if the footer is not drawn at all.
            int footerTop = texts.stream().filter(t -> footer.startsWith(t.text())).mapToInt(GuiGraphics.Text::y).min().orElseThrow();
            // With 9 px lines, a line starting inside the 9 px above the footer would overlap it:
            // for footerTop 400, lines at 392 to 399 fail and one at 391 passes.
            assertTrue(texts.stream().noneMatch(t -> t.y() > footerTop - 9 && t.y() < footerTop), "a line overlaps the footer");
            run("scroll 320 150 -20");
        }
        for (JsonElement section : terms.getAsJsonArray("sections")) {
            assertTrue(seen.contains(section.getAsJsonObject().get("title").getAsString()), section.toString());
        }

        // Agreeing before the box is ticked must do nothing: the screen stays and the button stays
        // inactive.
        run("click I Agree");
        assertInstanceOf(TermsOfServiceScreen.class, mc.screen);
        assertFalse(widget("I Agree").active);
        run("click I have read");
        assertTrue(widget("I Agree").active);

        run("click Export");
        Path exported;
        // The export is looked up by name prefix in the working directory and deleted after
        // reading, so repeated runs do not pile up files.
        try (Stream<Path> files = Files.list(Path.of("."))) {
            exported = files.filter(p -> p.getFileName().toString().startsWith("Tunnely_TOS_1_0_0_")).findFirst().orElseThrow();
        }
        String text = Files.readString(exported);
        Files.delete(exported);
        assertTrue(text.contains(terms.getAsJsonArray("sections").get(0).getAsJsonObject().get("content").getAsString()));

        // Agreeing once ticked stores the version from the JSON in the config and returns to the
        // login form.
        run("click I Agree");
        assertEquals(terms.get("version").getAsString(), TunnelConfig.getInstance().getAcceptedTosVersion());
        assertInstanceOf(LoginScreen.class, mc.screen);
    }
}
