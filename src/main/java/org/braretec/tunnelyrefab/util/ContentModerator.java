/*
 * Validates a proposed server name through a fixed order of checks and reports only the first
 * failure, as a message meant for the user. The name is trimmed first, so surrounding whitespace
 * neither counts toward the length nor trips the character test, and a null name is treated as
 * empty. Length is checked next, then formatting and control characters, then blocked words.
 */
package org.braretec.tunnelyrefab.util;

import java.util.List;
import java.util.Locale;

/**
 * Checks names shown to other players (server names) for length, characters and blocked words.
 */
public final class ContentModerator {
    private static final int MIN_SERVER_NAME = 3;
    private static final int MAX_SERVER_NAME = 32;
    /**
     * Words a name may not contain, matched case-insensitively inside the text.
     */
    private static final List<String> BLOCKED_WORDS = List.of("fuck", "shit", "cunt", "bitch");

    private ContentModerator() {
    }

    /**
     * Outcome of a check: valid, or the message that says why not.
     */
    public static class ValidationResult {
        public final boolean valid;
        public final String errorMessage;

        private ValidationResult(boolean valid, String errorMessage) {
            this.valid = valid;
            this.errorMessage = errorMessage;
        }
    }

    public static ValidationResult validateServerName(String name) {
        // Null becomes empty, so the emptiness check below reports it instead of the trim
        // throwing.
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            return new ValidationResult(false, "Server name cannot be empty");
        }
        // Example: "ab" has length 2, which is less than 3, so it fails here; "abc" passes on to
        // the next check.
        if (trimmed.length() < MIN_SERVER_NAME) {
            return new ValidationResult(false, "Server name must be at least " + MIN_SERVER_NAME + " characters");
        }
        if (trimmed.length() > MAX_SERVER_NAME) {
            return new ValidationResult(false, "Server name must be at most " + MAX_SERVER_NAME + " characters");
        }
        for (char c : trimmed.toCharArray()) {
            // The section sign starts a formatting code in displayed text, and control characters
            // such as tab or newline would break the layout of a one-line name.
            if (c == '§' || Character.isISOControl(c)) {
                return new ValidationResult(false, "Server name contains invalid characters");
            }
        }
        // Locale.ROOT keeps lower-casing independent of the machine's locale. Matching is by
        // substring, so a blocked word inside a longer word also fails the name.
        String lower = trimmed.toLowerCase(Locale.ROOT);
        for (String word : BLOCKED_WORDS) {
            if (lower.contains(word)) {
                return new ValidationResult(false, "Server name contains inappropriate language");
            }
        }
        // errorMessage is null only in this success case.
        return new ValidationResult(true, null);
    }
}
