// Stand-in for Minecraft 1.21.1 (net.minecraft): holds only what this mod calls.
package net.minecraft;

public enum ChatFormatting {
    AQUA('b'),
    GRAY('7');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    public char getChar() {
        return code;
    }

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
