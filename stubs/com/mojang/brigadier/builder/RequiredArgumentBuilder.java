// Stand-in for Brigadier's RequiredArgumentBuilder: a node that parses its token with an argument type.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    public RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getArgumentName() {
        return name;
    }

    @Override
    public Object parse(String token) throws CommandSyntaxException {
        return type.parse(token);
    }
}
