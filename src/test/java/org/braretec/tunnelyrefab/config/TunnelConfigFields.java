/*
 * Overwrites a private field of the TunnelConfig singleton by reflection and returns the field's
 * earlier value, so a test can redirect the config and restore it afterwards.
 */
package org.braretec.tunnelyrefab.config;

import java.lang.reflect.Field;

/**
 * Sets the config's backend and relay addresses for a test; TunnelConfig offers no setter for them.
 */
public final class TunnelConfigFields {
    private TunnelConfigFields() {
    }

    /**
     * Sets the named field of the config and returns its value before.
     */
    public static Object set(String field, Object value) throws Exception {
        // Throws NoSuchFieldException unless TunnelConfig itself declares a field with exactly
        // this name.
        Field f = TunnelConfig.class.getDeclaredField(field);
        f.setAccessible(true);
        Object before = f.get(TunnelConfig.getInstance());
        f.set(TunnelConfig.getInstance(), value);
        return before;
    }
}
