// Stand-in for Minecraft's ChatFormatting: the formatting codes that the mod uses.
package net.minecraft;

public enum ChatFormatting {
    GOLD, GREEN, BLUE, YELLOW, RED, WHITE, DARK_GRAY, BOLD
}
