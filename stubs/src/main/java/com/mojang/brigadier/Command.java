package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Stand-in for brigadier's Command: what a node runs when the input ends at it.
 */
@FunctionalInterface
public interface Command<S> {
    /**
     * Lacks brigadier's SINGLE_SUCCESS constant.
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
