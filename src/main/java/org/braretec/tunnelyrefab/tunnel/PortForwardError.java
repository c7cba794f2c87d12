/*
 * Sorts a failure while forwarding an extra port into one of four kinds, each with a message for
 * the user and a suggested remedy. fromException picks the kind, and getFullMessage joins the two
 * texts for display.
 */
package org.braretec.tunnelyrefab.tunnel;

import java.net.BindException;
import java.net.SocketTimeoutException;

/**
 * Why forwarding an extra port (voice chat, ...) failed, and what the user can do about it.
 */
public enum PortForwardError {
    TIMEOUT("The relay did not confirm the port forward in time",
        "Check your connection and start the tunnel again"),
    PORT_IN_USE("The port is already in use on this machine",
        "Close the program using the port or change the mod's port"),
    PERMISSION_DENIED("Not allowed to open the port",
        "Use a port above 1024 or check your firewall"),
    UNKNOWN("Port forwarding failed",
        "Restart the tunnel; enable debug mode in Settings for details");

    private final String message;
    private final String solution;

    PortForwardError(String message, String solution) {
        this.message = message;
        this.solution = solution;
    }

    public String getMessage() {
        return message;
    }

    public String getSolution() {
        return solution;
    }

    /**
     * For example, TIMEOUT gives "The relay did not confirm the port forward in time. Solution:
     * Check your connection and start the tunnel again".
     */
    public String getFullMessage() {
        return message + ". Solution: " + solution;
    }

    /**
     * Sorts an exception from opening or using a forwarded port into one of the kinds.
     */
    public static PortForwardError fromException(Throwable e) {
        // Walks the cause chain from the outermost exception inward and returns at the first
        // exception whose type or message matches, so a wrapper around a BindException still
        // yields PORT_IN_USE.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof BindException) {
                return PORT_IN_USE;
            }
            if (t instanceof SocketTimeoutException) {
                return TIMEOUT;
            }
            if (t instanceof SecurityException) {
                return PERMISSION_DENIED;
            }
            // Messages are compared in lower case, so "Address Already In Use" also matches; a
            // null message counts as empty.
            String text = t.getMessage() == null ? "" : t.getMessage().toLowerCase();
            if (text.contains("already in use")) {
                return PORT_IN_USE;
            }
            if (text.contains("permission denied")) {
                return PERMISSION_DENIED;
            }
        }
        // Also the result for a null argument, because then the loop never runs.
        return UNKNOWN;
    }
}
