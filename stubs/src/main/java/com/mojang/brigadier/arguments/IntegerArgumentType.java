// Stand-in for Brigadier's IntegerArgumentType; not the real class.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min, max;

    private IntegerArgumentType(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }

    public static int getInteger(CommandContext<?> context, String name) { return context.getArgument(name, Integer.class); }

    @Override public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor(), v = reader.readInt();
        if (v < min || v > max) {
            reader.setCursor(start);
            // The wording differs from Brigadier's, which reads "must not be less than" or "must
            // not be more than".
            throw new CommandSyntaxException("Integer must be " + (v < min ? "at least " + min : "at most " + max) + ", found " + v, reader, start);
        }
        return v;
    }
}
