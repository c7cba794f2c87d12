package net.minecraft;

/**
 * Stand-in for Minecraft's Util: getPlatform().openUri hands a link to the user's browser; here it
 * is recorded (the client launcher's "browser" command opens the last one) and printed.
 */
public final class Util {
    private static volatile String lastOpenedUri;

    private Util() {}

    public static OS getPlatform() {
        return OS.INSTANCE;
    }

    public static String getLastOpenedUri() {
        return lastOpenedUri;
    }

    /**
     * Stand-in for the operating system the game runs on.
     */
    public enum OS {
        INSTANCE;

        public void openUri(String uri) {
            lastOpenedUri = uri;
            System.out.println("[Browser] Opening " + uri);
        }
    }
}
