/*
 * Encrypts and decrypts chat text for a pair of users. ownKeys loads or creates the signed-in
 * user's X25519 pair and caches it per user id. initializeKeys publishes the public half.
 * encryptMessage finds the friend's public key, fetching it from the profile once if it is not
 * cached, and packs sender key, recipient key, IV and ciphertext into one Base64 payload behind a
 * prefix. decryptMessage unpacks that layout, finds which of the two embedded keys is ours, and
 * derives the same AES key from the other one. cipher is the shared step that turns a private key
 * and a peer key into an initialised AES-GCM cipher.
 */
package org.braretec.tunnelyrefab.messaging;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * End-to-end encryption of chat messages: X25519 key agreement, a SHA-256 derived key and AES-GCM.
 * Each user's key pair stays in config/tunnelyrefab-keys.json (keyed by user id); the public key is
 * published in the user's profile. An encrypted message carries both parties' public keys, so
 * either side can decrypt it with its own private key.
 */
public class EncryptionKeyManager {
    /**
     * Marks content as encrypted; decryptMessage returns anything without it unchanged, so plain
     * messages pass through.
     */
    private static final String PREFIX = "e2ee:v1:";
    private static final String UNREADABLE = "🔒 [Unable to decrypt message]";
    private static final Path KEY_FILE = Paths.get("config", "tunnelyrefab-keys.json");
    /**
     * Every key slice in decryptMessage uses this fixed width, so the payload layout depends on
     * both embedded keys being exactly this long.
     */
    private static final int PUBLIC_KEY_LENGTH = 44; // X.509 encoding of an X25519 key
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * keyPair is valid only for the user id in keyOwner; ownKeys reloads the pair when the
     * signed-in user changes.
     */
    private static KeyPair keyPair;
    private static String keyOwner;
    /**
     * Becomes true only after a successful upload of the public key, and is reset whenever the key
     * pair is reloaded, so a failed upload is retried on the next initializeKeys call.
     */
    private static boolean published;
    /**
     * Friends' public keys by user id, cached so that each message does not fetch the profile
     * again; cleared when the own key pair changes.
     */
    private static final Map<String, PublicKey> friendKeys = new ConcurrentHashMap<>();

    public static class SyncResult {
        public final boolean success;
        public final String message;

        private SyncResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    public static class EncryptionResult {
        public final boolean success;
        public final String encryptedMessage;
        public final String errorMessage;

        private EncryptionResult(boolean success, String encryptedMessage, String errorMessage) {
            this.success = success;
            this.encryptedMessage = encryptedMessage;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Loads or makes this user's key pair and publishes its public key once per session.
     */
    public static synchronized boolean initializeKeys() {
        try {
            KeyPair own = ownKeys();
            if (own == null) {
                return false;
            }
            if (!published) {
                // If the upload reports failure, published stays false and this method returns
                // false.
                published = new SupabaseClient().updatePublicKey(encode(own.getPublic().getEncoded()));
            }
            return published;
        } catch (Exception e) {
            System.err.println("[Tunnely E2EE] Key initialization failed: " + e.getMessage());
            return false;
        }
    }

    public static SyncResult synchronizeKeysWithFriend(String friendId) {
        try {
            String key = new SupabaseClient().getPublicKey(friendId);
            if (key == null || key.isEmpty()) {
                // A friend who has no key now loses any key cached earlier, so encryptMessage
                // stops using a stale one.
                friendKeys.remove(friendId);
                return new SyncResult(false, "Friend has not set up encryption - unencrypted messages are not sent");
            }
            friendKeys.put(friendId, KeyFactory.getInstance("X25519")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
            return new SyncResult(true, "End-to-end encryption enabled");
        } catch (Exception e) {
            return new SyncResult(false, "Could not get friend's encryption key - unencrypted messages are not sent");
        }
    }

    public static EncryptionResult encryptMessage(String text, String friendId) {
        try {
            KeyPair own = ownKeys();
            if (own == null) {
                return new EncryptionResult(false, null, "Encryption keys not initialized");
            }
            PublicKey peer = friendKeys.get(friendId);
            // A cache miss triggers one profile fetch. If the friend has no key, the result is a
            // failure and no plain text is sent.
            if (peer == null && synchronizeKeysWithFriend(friendId).success) {
                peer = friendKeys.get(friendId);
            }
            if (peer == null) {
                return new EncryptionResult(false, null, "Friend has no encryption key");
            }
            byte[] sender = own.getPublic().getEncoded();
            byte[] recipient = peer.getEncoded();
            // A fresh random 12-byte IV for every message. GCM must never reuse an IV with the
            // same key, and the key of a pair of users stays the same.
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            byte[] ciphertext = cipher(Cipher.ENCRYPT_MODE, own.getPrivate(), peer, sender, recipient, iv)
                .doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout: 44 bytes of sender key, 44 of recipient key, 12 of IV, then the ciphertext,
            // which is the plaintext plus a 16-byte GCM tag. For "hi" that is 44+44+12+18 = 118
            // bytes, or 160 Base64 characters after the prefix.
            ByteBuffer out = ByteBuffer.allocate(sender.length + recipient.length + iv.length + ciphertext.length);
            out.put(sender).put(recipient).put(iv).put(ciphertext);
            return new EncryptionResult(true, PREFIX + encode(out.array()), null);
        } catch (Exception e) {
            return new EncryptionResult(false, null, "Encryption failed: " + e.getMessage());
        }
    }

    /**
     * Plain text of a message sent by either side; content without the prefix is returned as is.
     */
    public static String decryptMessage(String content) {
        if (content == null || !content.startsWith(PREFIX)) {
            return content;
        }
        try {
            // Any failure from here on, such as bad Base64, a wrong key encoding or a failed GCM
            // tag check, is caught below and turns into the UNREADABLE text rather than an
            // exception.
            byte[] all = Base64.getDecoder().decode(content.substring(PREFIX.length()));
            byte[] sender = Arrays.copyOfRange(all, 0, PUBLIC_KEY_LENGTH);
            byte[] recipient = Arrays.copyOfRange(all, PUBLIC_KEY_LENGTH, 2 * PUBLIC_KEY_LENGTH);
            byte[] iv = Arrays.copyOfRange(all, 2 * PUBLIC_KEY_LENGTH, 2 * PUBLIC_KEY_LENGTH + IV_LENGTH);
            KeyPair own = ownKeys();
            if (own == null) {
                return UNREADABLE;
            }
            byte[] mine = own.getPublic().getEncoded();
            // Both sides keep the same copy. If our key is the sender, the peer is the recipient,
            // and the other way round. X25519 gives both of them the same shared secret, so either
            // one can decrypt. A message that names neither of our keys cannot be read.
            byte[] peer = Arrays.equals(mine, sender) ? recipient : Arrays.equals(mine, recipient) ? sender : null;
            if (peer == null) {
                return UNREADABLE;
            }
            PublicKey peerKey = KeyFactory.getInstance("X25519").generatePublic(new X509EncodedKeySpec(peer));
            // The ciphertext starts at offset 100 (44+44+12), and its tag makes up the last 16
            // bytes.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, own.getPrivate(), peerKey, sender, recipient, iv)
                .doFinal(all, 2 * PUBLIC_KEY_LENGTH + IV_LENGTH, all.length - 2 * PUBLIC_KEY_LENGTH - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return UNREADABLE;
        }
    }

    /**
     * Forgets the keys held in memory (the key file stays for the next login).
     */
    public static synchronized void reset() {
        // ownKeys will read the key file again on its next call, and initializeKeys will publish
        // the public key again.
        keyPair = null;
        keyOwner = null;
        published = false;
        friendKeys.clear();
    }

    /**
     * The AES key is SHA-256 over a fixed label, the X25519 shared secret, the sender key and the
     * recipient key, which gives 32 bytes, so AES-256. Both keys also go in as associated data, so
     * a payload whose key header was swapped fails the tag check. Encrypt and decrypt must pass
     * sender and recipient in the same order.
     */
    private static Cipher cipher(int mode, PrivateKey own, PublicKey peer, byte[] sender, byte[] recipient, byte[] iv)
            throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("X25519");
        agreement.init(own);
        agreement.doPhase(peer, true);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update("tunnelyrefab-e2ee-v1".getBytes(StandardCharsets.UTF_8));
        digest.update(agreement.generateSecret());
        digest.update(sender);
        digest.update(recipient);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(digest.digest(), "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(sender);
        cipher.updateAAD(recipient);
        return cipher;
    }

    /**
     * The current user's key pair, read from the key file or made and saved there.
     */
    private static synchronized KeyPair ownKeys() throws Exception {
        String userId = TunnelConfig.getInstance().getSupabaseUserId();
        // Without a signed-in user, there is no owner to look up or create keys for, so callers
        // see null and report that the keys are not ready.
        if (userId == null || userId.isEmpty()) {
            return null;
        }
        if (keyPair != null && userId.equals(keyOwner)) {
            return keyPair;
        }
        // The file may hold entries for several user ids. It is read whole, and a new entry is
        // added alongside the existing ones, so other users' keys are kept.
        JsonObject root = Files.exists(KEY_FILE)
            ? JsonParser.parseString(Files.readString(KEY_FILE)).getAsJsonObject() : new JsonObject();
        KeyFactory factory = KeyFactory.getInstance("X25519");
        KeyPair pair;
        if (root.has(userId)) {
            JsonObject entry = root.getAsJsonObject(userId);
            pair = new KeyPair(
                factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(entry.get("public_key").getAsString()))),
                factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(entry.get("private_key").getAsString()))));
        } else {
            // A new pair is written to disk before it is used, so a restart loads the same pair
            // and can still read older messages.
            pair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
            JsonObject entry = new JsonObject();
            entry.addProperty("public_key", encode(pair.getPublic().getEncoded()));
            entry.addProperty("private_key", encode(pair.getPrivate().getEncoded()));
            root.add(userId, entry);
            Files.createDirectories(KEY_FILE.getParent());
            Files.writeString(KEY_FILE, root.toString());
            System.out.println("[Tunnely E2EE] Generated a new key pair");
        }
        keyPair = pair;
        keyOwner = userId;
        // A different pair means a different public key, so it must be published again, and cached
        // friend keys are dropped with the old owner.
        published = false;
        friendKeys.clear();
        return pair;
    }

    private static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
