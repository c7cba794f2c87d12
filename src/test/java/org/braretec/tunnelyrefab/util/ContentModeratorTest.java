/*
 * Checks validateServerName against accepted names and each kind of refusal: empty, too short, too
 * long, formatting codes and a blocked word.
 */
package org.braretec.tunnelyrefab.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ContentModeratorTest {

    @Test
    void serverNamesAreCheckedForLengthCharactersAndBlockedWords() {
        assertTrue(ContentModerator.validateServerName("Minecraft Server").valid);
        // Spaces around the name are allowed; Abc with its three characters is accepted.
        assertTrue(ContentModerator.validateServerName("  Abc  ").valid);

        assertEquals("Server name cannot be empty", ContentModerator.validateServerName("   ").errorMessage);
        assertFalse(ContentModerator.validateServerName("ab").valid);
        assertFalse(ContentModerator.validateServerName("x".repeat(33)).valid);
        assertFalse(ContentModerator.validateServerName("§cRed Server").valid);
        // Mixed case must still be caught as a blocked word.
        ContentModerator.ValidationResult rude = ContentModerator.validateServerName("My ShIt Server");
        assertFalse(rude.valid);
        assertNotNull(rude.errorMessage);
    }
}
