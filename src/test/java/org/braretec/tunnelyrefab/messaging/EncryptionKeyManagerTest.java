/*
 * Checks end-to-end message encryption between accounts on one backend started for the class,
 * where Alice, Bob and Carol sign up first. Each switch of user resets the key manager's static
 * state and signs in again, the way a new session would, and can then initialize keys so they are
 * published. The tests confirm that only the intended recipient can read a message, that tampered
 * ciphertext and plain text are handled without exceptions, and that a friend with no published
 * keys can't be sent an encrypted message.
 */
package org.braretec.tunnelyrefab.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfigFields;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.backend.BackendServer;

/**
 * End-to-end encryption between two accounts, with keys published through the backend replacement.
 */
class EncryptionKeyManagerTest {
    /**
     * The fixed text decryptMessage returns when a message can't be read, so failures are compared
     * against it rather than caught as exceptions.
     */
    private static final String UNREADABLE = "🔒 [Unable to decrypt message]";
    private static BackendServer backend;
    private static String bob;

    @BeforeAll
    static void startBackend() throws Exception {
        backend = new BackendServer("r1|EU|ws://127.0.0.1:1", 3600);
        String url = "http://127.0.0.1:" + backend.start(0);
        TunnelConfigFields.set("supabaseUrl", url);
        signUp("alice-e2ee@x.test");
        bob = signUp("bob-e2ee@x.test");
        signUp("carol-e2ee@x.test");
    }

    @AfterAll
    static void stopBackend() {
        // Clears the static keys so that later test classes in the same JVM don't inherit them.
        EncryptionKeyManager.reset();
        backend.stop();
    }

    private static String signUp(String email) {
        SupabaseClient.AuthResult result = new SupabaseClient().signUp(email, "secret1", "");
        assertTrue(result.success, result.error);
        return result.userId;
    }

    /**
     * Logs in as the user, as a fresh session of the mod would (keys forgotten, then initialized).
     */
    private static void as(String email, boolean initKeys) {
        EncryptionKeyManager.reset();
        assertTrue(new SupabaseClient().signIn(email, "secret1").success);
        if (initKeys) {
            assertTrue(EncryptionKeyManager.initializeKeys());
        }
    }

    @Test
    void wrongKeyOrAlteredCiphertextIsNotReadable() {
        // Bob initializes first, so his key is on the backend before Alice encrypts a message for
        // him.
        as("bob-e2ee@x.test", true);
        as("alice-e2ee@x.test", true);
        String encrypted = EncryptionKeyManager.encryptMessage("secret", bob).encryptedMessage;
        assertNotNull(encrypted);
        as("carol-e2ee@x.test", true);
        assertEquals(UNREADABLE, EncryptionKeyManager.decryptMessage(encrypted));

        as("bob-e2ee@x.test", true);
        // Everything after the last colon is the Base64 payload; only that part is altered, so the
        // prefix still parses.
        int prefix = encrypted.lastIndexOf(':') + 1;
        byte[] bytes = Base64.getDecoder().decode(encrypted.substring(prefix));
        // Flipping the lowest bit of the last byte, for example 0x41 to 0x40, must make decryption
        // fail rather than yield altered text.
        bytes[bytes.length - 1] ^= 1;
        String altered = encrypted.substring(0, prefix) + Base64.getEncoder().encodeToString(bytes);
        assertEquals(UNREADABLE, EncryptionKeyManager.decryptMessage(altered));
        // The untouched message still decrypts for Bob, so the failure above came from the flipped
        // bit alone.
        assertEquals("secret", EncryptionKeyManager.decryptMessage(encrypted));
    }

    @Test
    void plainContentAndFriendWithoutKeys() {
        String dave = signUp("dave-e2ee@x.test"); // never initializes keys
        as("carol-e2ee@x.test", true);
        // Text that lacks the encrypted form is returned unchanged.
        assertEquals("just text", EncryptionKeyManager.decryptMessage("just text"));
        EncryptionKeyManager.SyncResult sync = EncryptionKeyManager.synchronizeKeysWithFriend(dave);
        // Dave signed up but never published keys, so synchronizing fails with a message saying
        // the chat is unencrypted, and encrypting for him fails too.
        assertFalse(sync.success);
        assertTrue(sync.message.contains("unencrypted"), sync.message);
        assertFalse(EncryptionKeyManager.encryptMessage("hello", dave).success);
    }
}
