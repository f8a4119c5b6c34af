// Stand-in for Minecraft 1.21.1 client: holds only what this mod calls.
package net.minecraft.client.gui;

/** Every glyph is 6 pixels wide and lines are 9 pixels high. */
public class Font {
    public int width(String text) {
        return text.length() * 6;
    }
}
