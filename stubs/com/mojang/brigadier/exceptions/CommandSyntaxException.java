/* Stand-in for brigadier's CommandSyntaxException: a parse or usage error, with the input and cursor. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String raw;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.raw = message;
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() {
        return raw;
    }

    public int getCursor() {
        return cursor;
    }

    /** The message with brigadier's "...text<--[HERE]" context when the input is known. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return raw;
        int at = Math.min(cursor, input.length());
        int from = Math.max(0, at - 10);
        return raw + " at position " + at + ": " + (from > 0 ? "..." : "") + input.substring(from, at) + "<--[HERE]";
    }
}
