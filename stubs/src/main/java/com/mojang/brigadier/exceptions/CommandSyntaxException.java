// Stand-in for Brigadier's CommandSyntaxException; not the real class.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) { this(message, null, -1); }
    public CommandSyntaxException(String message, StringReader reader, int cursor) {
        // The message here lacks the position context that Brigadier appends to it.
        super(message, null, false, false);
        this.input = reader == null ? null : reader.getString();
        this.cursor = cursor;
    }

}
