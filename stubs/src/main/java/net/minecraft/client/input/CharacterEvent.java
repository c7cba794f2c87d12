package net.minecraft.client.input;

/**
 * Stand-in for Minecraft's typed-character event: the character's code point.
 */
public record CharacterEvent(int codepoint) {
}
