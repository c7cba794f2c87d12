/*
 * Base class for client tests. One launched client, playing as Alice, is shared by every test in a
 * subclass; it is started before the first test and closed after the last. Subclasses send it
 * typed commands through run.
 */
package org.braretec.tunnelyrefab;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stubs.launch.ClientLauncher;

/**
 * A test class driven through the client launcher's commands, as a user types them; the client
 * (player Alice) runs for the whole class.
 */
public abstract class ClientLauncherSession {
    private static ClientLauncher client;
    protected final Minecraft mc = Minecraft.getInstance();

    @BeforeAll
    protected static void startClient() throws Exception {
        client = ClientLauncher.start("Alice");
    }

    @AfterAll
    protected static void stopClient() throws Exception {
        client.close();
    }

    protected void run(String command) throws Exception {
        client.command(command);
    }
}
