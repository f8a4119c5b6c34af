// Stand-in for Mojang Brigadier (com.mojang.brigadier.exceptions): holds only what this mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
