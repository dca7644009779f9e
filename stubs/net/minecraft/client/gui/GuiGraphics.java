// Stand-in for Minecraft's GuiGraphics, a plain renderer: prints each fill and each centred text it is asked to draw.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        System.out.printf("fill %d %d %d %d #%08X%n", minX, minY, maxX, maxY, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        System.out.printf("text \"%s\" centred at %d %d #%06X%n", text.getString(), x, y, color);
    }
}
