package com.mojang.brigadier;

/**
 * Stand-in for brigadier's Message: a text shown to the user (a tooltip or an error).
 */
public interface Message {
    String getString();
}
