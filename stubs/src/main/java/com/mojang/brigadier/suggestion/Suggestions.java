package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * Stand-in for brigadier's Suggestions: the suggestions offered for the input.
 */
public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        // The list is copied as given, with no text range. Brigadier's Suggestions also holds the
        // range that the suggestions replace.
        this.list = List.copyOf(list);
    }

    public List<Suggestion> getList() {
        return list;
    }
}
