// Stand-in for the host library (Brigadier, as Minecraft 1.20.1 ships it): only what the project's code uses.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
