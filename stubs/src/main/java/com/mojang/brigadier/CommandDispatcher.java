// Stand-in for Brigadier's CommandDispatcher; not the real class. Registers literal/argument trees
// and parses and runs a command line against them (literals first, then arguments, backtracking).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = find(root, reader, source, args);
        if (node == null) throw new CommandSyntaxException("Unknown or incomplete command", reader, reader.getCursor());
        return node.getCommand().run(new CommandContext<>(source, input, args));
    }

    /** The node with a command that consumes the rest of the input, or null. */
    private CommandNode<S> find(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) {
        if (!reader.canRead()) return node != root && node.getCommand() != null ? node : null;
        if (node != root) {
            if (reader.peek() != ' ') return null;
            reader.skip();
        }
        int start = reader.getCursor();
        // Arguments are still tried when a literal matches but its branch fails; Brigadier tries
        // only the matching literal in that case.
        for (boolean literals : new boolean[] {true, false}) {
            for (CommandNode<S> child : node.getChildren()) {
                if ((child.getType() == null) != literals || !child.canUse(source)) continue;
                reader.setCursor(start);
                Object value;
                if (literals) {
                    if (!reader.readUnquotedString().equals(child.getName())) continue;
                    value = null;
                } else {
                    try {
                        value = child.getType().parse(reader);
                    } catch (CommandSyntaxException e) {
                        continue;
                    }
                    if (reader.canRead() && reader.peek() != ' ') continue;
                }
                if (value != null) args.put(child.getName(), value);
                CommandNode<S> found = find(child, reader, source, args);
                if (found != null) return found;
                if (value != null) args.remove(child.getName());
            }
        }
        reader.setCursor(start);
        return null;
    }
}
