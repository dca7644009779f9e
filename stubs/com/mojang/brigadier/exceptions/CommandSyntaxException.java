// Stand-in for Brigadier's CommandSyntaxException: a command line that does not parse, with what was wrong.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
