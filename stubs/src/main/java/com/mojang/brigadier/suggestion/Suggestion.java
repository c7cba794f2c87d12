package com.mojang.brigadier.suggestion;

/**
 * Stand-in for brigadier's Suggestion: a text offered for the word being typed.
 */
public class Suggestion {
    /**
     * Only the text is kept, with no StringRange or tooltip, unlike brigadier's Suggestion.
     */
    private final String text;

    public Suggestion(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
