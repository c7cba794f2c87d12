/*
 * Describes one forwarded port with its protocol and service name; registerServer sends only the
 * enabled entries.
 */
package org.braretec.tunnelyrefab.config;

/**
 * An extra port a mod's service needs forwarded through the tunnel (e.g. voice chat over UDP).
 */
public class PortForwardingConfig {
    public enum Protocol { TCP, UDP }

    private final String serviceName;
    private final int port;
    private final Protocol protocol;
    /**
     * The only mutable field. volatile makes a setEnabled on one thread visible to isEnabled on
     * another without locking.
     */
    private volatile boolean enabled;

    public PortForwardingConfig(String serviceName, int port, Protocol protocol, boolean enabled) {
        this.serviceName = serviceName;
        this.port = port;
        this.protocol = protocol;
        this.enabled = enabled;
    }

    public String getServiceName() { return serviceName; }
    public int getPort() { return port; }
    public Protocol getProtocol() { return protocol; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /**
     * "24454/UDP"
     */
    public String getShortDisplayString() {
        // Enum toString gives the constant name, so port 24454 with UDP prints 24454/UDP.
        return port + "/" + protocol;
    }

    /**
     * "Simple Voice Chat (24454/UDP)"
     */
    public String getDisplayString() {
        return serviceName + " (" + getShortDisplayString() + ")";
    }
}
