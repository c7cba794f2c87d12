package org.braretec.tunnelyrefab.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class TunnelConfigTest {
    private static final Path FILE = Paths.get("config", "tunnelyrefab.json");

    /** Run in a fresh JVM by the reload test: prints what a restarted game reads from the file. */
    public static void main(String[] args) {
        TunnelConfig config = TunnelConfig.getInstance();
        System.out.println(config.isAutoStartTunnel() + "|" + config.getSavedServerName() + "|" + config.getSavedVisibility());
    }

    @Test
    void settingsAreWrittenToTheFileAndReadBackByARestart() throws Exception {
        TunnelConfig config = TunnelConfig.getInstance();
        boolean autostart = config.isAutoStartTunnel();
        String name = config.getSavedServerName();
        String visibility = config.getSavedVisibility();
        try {
            // As /tunnel autostart on and /tunnel start public "Test Name" leave it (no explicit save)
            config.setAutoStartTunnel(true);
            config.setSavedVisibility("public");
            config.setSavedServerName("Test Name");

            JsonObject json = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject();
            assertTrue(json.get("autoStartTunnel").getAsBoolean());
            assertEquals("Test Name", json.get("savedServerName").getAsString());

            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), TunnelConfigTest.class.getName())
                .redirectErrorStream(true).start();
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(out.contains("true|Test Name|public"), out);
        } finally {
            config.setAutoStartTunnel(autostart);
            config.setSavedServerName(name);
            config.setSavedVisibility(visibility);
        }
    }

    @Test
    void termsMustBeAcceptedUntilThatExactVersionIsStored() {
        TunnelConfig config = TunnelConfig.getInstance();
        String accepted = config.getAcceptedTosVersion();
        try {
            config.setAcceptedTosVersion("");
            assertTrue(config.needsTosAcceptance("1.0.0"));
            config.setAcceptedTosVersion("1.0.0");
            assertFalse(config.needsTosAcceptance("1.0.0"));
            assertTrue(config.needsTosAcceptance("1.1.0"));
        } finally {
            config.setAcceptedTosVersion(accepted);
        }
    }
}
