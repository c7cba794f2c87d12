package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

/**
 * Stand-in for brigadier's CommandDispatcher: holds the command tree, parses input against it
 * (words separated by single spaces; a literal matching the next word exactly is taken over
 * arguments; nodes the source's requirement refuses are invisible), runs the command of the node
 * the input ends at, and collects suggestions for the last word.
 */
public class CommandDispatcher<S> {
    private static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    private static final String UNKNOWN_ARGUMENT = "Incorrect argument for command";

    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true, null);

    private record Parse<S>(CommandNode<S> node, Map<String, Object> arguments) {}

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * No redirects or forks are followed. The one command on the node where the input ends runs,
     * and its result is returned as is. Brigadier's execute also follows redirects and forks.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, input, 0, source, new HashMap<>());
        return parse.node().getCommand().run(new CommandContext<>(source, parse.arguments()));
    }

    private Parse<S> parse(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        if (cursor == input.length()) {
            if (node.getCommand() != null) {
                return new Parse<>(node, arguments);
            }
            throw reader.error(UNKNOWN_COMMAND, cursor);
        }
        int start = cursor;
        if (node != root) {
            if (input.charAt(cursor) != ' ') {
                throw reader.error("Expected whitespace to end one argument, but found trailing data", cursor);
            }
            start++;
        }
        CommandSyntaxException deepest = null;
        for (CommandNode<S> child : candidates(node, input, start, source)) {
            try {
                Map<String, Object> childArguments = new HashMap<>(arguments);
                reader.setCursor(start + (child.isLiteral() ? child.getName().length() : 0));
                if (!child.isLiteral()) {
                    childArguments.put(child.getName(), child.getType().parse(reader));
                }
                return parse(child, input, reader.getCursor(), source, childArguments);
            } catch (CommandSyntaxException e) {
                if (deepest == null || e.getCursor() > deepest.getCursor()) {
                    deepest = e;
                }
            }
        }
        throw deepest != null ? deepest : reader.error(node == root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT, start);
    }

    /**
     * The children the source may use: the literal equal to the next word if any, else the arguments.
     */
    private List<CommandNode<S>> candidates(CommandNode<S> node, String input, int start, S source) {
        int end = input.indexOf(' ', start);
        String word = input.substring(start, end < 0 ? input.length() : end);
        List<CommandNode<S>> usable = node.getChildren().stream().filter(c -> c.canUse(source)).toList();
        for (CommandNode<S> child : usable) {
            if (child.isLiteral() && child.getName().equals(word)) {
                return List.of(child);
            }
        }
        return usable.stream().filter(c -> !c.isLiteral()).toList();
    }

    /**
     * Suggestions for the word the input ends in (after a trailing space: for the next word).
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // This takes the raw input and the source. Brigadier's version takes the ParseResults from
        // parse() and can also be given a cursor.
        List<Suggestion> found = new ArrayList<>();
        suggest(root, input, 0, source, new HashMap<>(), found);
        return CompletableFuture.completedFuture(new Suggestions(found));
    }

    private void suggest(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> arguments,
                         List<Suggestion> found) {
        int start = cursor;
        if (node != root) {
            if (cursor >= input.length() || input.charAt(cursor) != ' ') {
                return;
            }
            start++;
        }
        String remaining = input.substring(start);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(input);
            reader.setCursor(start);
            Map<String, Object> childArguments = new HashMap<>(arguments);
            boolean parsed;
            try {
                if (child.isLiteral()) {
                    parsed = remaining.equals(child.getName()) || remaining.startsWith(child.getName() + " ");
                    reader.setCursor(start + child.getName().length());
                } else {
                    childArguments.put(child.getName(), child.getType().parse(reader));
                    parsed = true;
                }
            } catch (CommandSyntaxException e) {
                parsed = false;
            }
            if (parsed && reader.canRead()) {
                suggest(child, input, reader.getCursor(), source, childArguments, found);
            } else if (child.isLiteral()) {
                if (child.getName().toLowerCase().startsWith(remaining.toLowerCase())) {
                    found.add(new Suggestion(child.getName()));
                }
            } else if (child.getCustomSuggestions() != null) {
                // The provider gets an empty builder that knows neither the input nor where the
                // word starts, so it cannot filter by what has been typed. It also sees only the
                // arguments parsed before this node. In brigadier the builder carries the input
                // and the start offset.
                try {
                    found.addAll(child.getCustomSuggestions()
                        .getSuggestions(new CommandContext<>(source, arguments), new SuggestionsBuilder())
                        .join().getList());
                } catch (CommandSyntaxException e) {
                    // no suggestions from this argument
                }
            }
        }
    }
}
