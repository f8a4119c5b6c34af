// Stand-in for Minecraft 1.21.1 client: holds only what this mod calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Draws nothing. */
public class GuiGraphics {
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return x;
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
    }
}
