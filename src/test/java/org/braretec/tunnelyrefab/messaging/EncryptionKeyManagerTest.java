package org.braretec.tunnelyrefab.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Base64;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.backend.BackendServer;

/** End-to-end encryption between two accounts, with keys published through the backend replacement. */
class EncryptionKeyManagerTest {
    private static BackendServer backend;
    private static String alice;
    private static String bob;
    private static String carol;

    @BeforeAll
    static void startBackend() throws Exception {
        backend = new BackendServer("r1|EU|ws://127.0.0.1:1", 3600);
        String url = "http://127.0.0.1:" + backend.start(0);
        Field field = TunnelConfig.class.getDeclaredField("supabaseUrl");
        field.setAccessible(true);
        field.set(TunnelConfig.getInstance(), url);
        alice = signUp("alice-e2ee@x.test");
        bob = signUp("bob-e2ee@x.test");
        carol = signUp("carol-e2ee@x.test");
    }

    @AfterAll
    static void stopBackend() {
        EncryptionKeyManager.reset();
        backend.stop();
    }

    private static String signUp(String email) {
        SupabaseClient.AuthResult result = new SupabaseClient().signUp(email, "secret1", "");
        assertTrue(result.success, result.error);
        return result.userId;
    }

    /** Logs in as the user, as a fresh session of the mod would (keys forgotten, then initialized). */
    private static void as(String email, boolean initKeys) {
        EncryptionKeyManager.reset();
        assertTrue(new SupabaseClient().signIn(email, "secret1").success);
        if (initKeys) {
            assertTrue(EncryptionKeyManager.initializeKeys());
        }
    }

    private static String storedKey(String userId) {
        return backend.rows("profiles").stream().filter(p -> p.get("id").getAsString().equals(userId)).findFirst()
            .orElseThrow().get("public_key").getAsString();
    }

    @Test
    void roundTripBothWaysWithKeysKeptOnThisMachine() {
        as("alice-e2ee@x.test", true);
        String aliceKey = storedKey(alice);
        as("bob-e2ee@x.test", true);
        assertTrue(EncryptionKeyManager.synchronizeKeysWithFriend(alice).success);
        EncryptionKeyManager.EncryptionResult toAlice = EncryptionKeyManager.encryptMessage("hi Alice ✓", alice);
        assertTrue(toAlice.success, toAlice.errorMessage);
        assertTrue(toAlice.encryptedMessage.startsWith(EncryptionKeyManager.PREFIX));
        assertFalse(new String(Base64.getDecoder().decode(toAlice.encryptedMessage.substring(8))).contains("hi Alice"));
        assertEquals("hi Alice ✓", EncryptionKeyManager.decryptMessage(toAlice.encryptedMessage), "sender reads own message");

        // A new session of Alice reuses the key pair kept beside the config, so the published key stays.
        as("alice-e2ee@x.test", true);
        assertEquals(aliceKey, storedKey(alice));
        assertEquals("hi Alice ✓", EncryptionKeyManager.decryptMessage(toAlice.encryptedMessage));
        EncryptionKeyManager.EncryptionResult toBob = EncryptionKeyManager.encryptMessage("hi Bob", bob);
        assertTrue(toBob.success, toBob.errorMessage);

        as("bob-e2ee@x.test", true);
        assertEquals("hi Bob", EncryptionKeyManager.decryptMessage(toBob.encryptedMessage));
    }

    @Test
    void wrongKeyOrAlteredCiphertextIsNotReadable() {
        as("bob-e2ee@x.test", true);
        as("alice-e2ee@x.test", true);
        String encrypted = EncryptionKeyManager.encryptMessage("secret", bob).encryptedMessage;
        assertNotNull(encrypted);
        as("carol-e2ee@x.test", true);
        assertEquals(EncryptionKeyManager.UNREADABLE, EncryptionKeyManager.decryptMessage(encrypted));

        as("bob-e2ee@x.test", true);
        byte[] bytes = Base64.getDecoder().decode(encrypted.substring(EncryptionKeyManager.PREFIX.length()));
        bytes[bytes.length - 1] ^= 1;
        String altered = EncryptionKeyManager.PREFIX + Base64.getEncoder().encodeToString(bytes);
        assertEquals(EncryptionKeyManager.UNREADABLE, EncryptionKeyManager.decryptMessage(altered));
        assertEquals("secret", EncryptionKeyManager.decryptMessage(encrypted));
    }

    @Test
    void plainContentAndFriendWithoutKeys() {
        String dave = signUp("dave-e2ee@x.test"); // never initializes keys
        as("carol-e2ee@x.test", true);
        assertEquals("just text", EncryptionKeyManager.decryptMessage("just text"));
        EncryptionKeyManager.SyncResult sync = EncryptionKeyManager.synchronizeKeysWithFriend(dave);
        assertFalse(sync.success);
        assertTrue(sync.message.contains("unencrypted"), sync.message);
        assertFalse(EncryptionKeyManager.encryptMessage("hello", dave).success);
    }
}
