package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.Message;

/**
 * Stand-in for brigadier's SuggestionsBuilder: collects the suggestions an argument offers.
 */
public class SuggestionsBuilder {
    /**
     * The builder is made with no input or start offset, so there is no getRemaining to filter by.
     * Brigadier's builder takes both.
     */
    private final List<Suggestion> result = new ArrayList<>();

    /**
     * The tooltip is not kept: nothing here shows it.
     */
    public SuggestionsBuilder suggest(String text, Message tooltip) {
        result.add(new Suggestion(text));
        return this;
    }

    public Suggestions build() {
        return new Suggestions(result);
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
