// Stand-in for Brigadier's LiteralArgumentBuilder: a node that matches one word exactly.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    public LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    @Override
    public String getArgumentName() {
        return null;
    }

    @Override
    public Object parse(String token) {
        return literal.equals(token) ? token : null;
    }
}
