// Stand-in for Brigadier's CommandDispatcher: keeps the registered command trees and runs a command line
// by walking them token by token.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Unlike Brigadier, which merges a literal registered twice into one node and returns the
     * built node, this stub appends the builder and returns nothing, so the first matching tree is
     * the one run.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String token : input.trim().split("\\s+")) {
            node = null;
            CommandSyntaxException refused = null;
            for (ArgumentBuilder<S, ?> child : children) {
                if (!child.getRequirement().test(source)) continue;
                try {
                    Object value = child.parse(token);
                    if (value == null) continue;
                    if (child.getArgumentName() != null) arguments.put(child.getArgumentName(), value);
                    node = child;
                    break;
                } catch (CommandSyntaxException e) {
                    refused = e;
                }
            }
            if (node == null) {
                throw refused != null ? refused : new CommandSyntaxException("Unknown or incorrect argument: '" + token + "' in '" + input + "'");
            }
            children = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command: '" + input + "'");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
