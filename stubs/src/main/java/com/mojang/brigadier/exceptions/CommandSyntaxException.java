package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/**
 * Stand-in for brigadier's CommandSyntaxException: an error message and where in the input it was found.
 */
public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message, String input, int cursor) {
        // No suppression or stack trace is ever recorded. Brigadier records them unless its
        // stack-trace switch is turned off.
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public Message getRawMessage() {
        return message;
    }

    public int getCursor() {
        return cursor;
    }

    /**
     * Up to ten characters of input before the error, then the marker, e.g. "...nnel start<--[HERE]".
     */
    public String getContext() {
        int from = Math.max(0, cursor - 10);
        return (from > 0 ? "..." : "") + input.substring(from, cursor) + "<--[HERE]";
    }

    @Override
    public String getMessage() {
        return message.getString() + " at position " + cursor + ": " + getContext();
    }
}
