// Stand-in for Minecraft 1.21.1 (net.minecraft): holds only what this mod calls.
package net.minecraft;

public enum ChatFormatting {
    AQUA,
    GRAY;

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
