/*
 * Gives the mod a config screen in the mod list that opens only for a player who is in a world and
 * holds permission level 2. registerConfigScreen hands the mod container a factory. Each time the
 * screen is opened, the factory decides whether to build the standard NeoForge ConfigurationScreen
 * or the local NoPermissionScreen, which only shows a message and sends the user back to the
 * screen they came from.
 */
package net.Melbefen.VillagersRun;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public class ClientConfigHandler {

    public static void registerConfigScreen(ModContainer modContainer) {
        // The permission check sits inside createScreen, not at registration, so it is judged each
        // time the screen is opened. From the title menu minecraft.player is null, so the message
        // screen is chosen.
        Supplier<IConfigScreenFactory> factory = () -> new IConfigScreenFactory() {
            @Override
            public Screen createScreen(ModContainer container, Screen modListScreen) {
                Minecraft minecraft = Minecraft.getInstance();

                // Check if player has command permissions and is in a world
                if (minecraft.player != null && minecraft.player.hasPermissions(2)) {
                    // Built from the captured modContainer rather than the container argument
                    // passed to createScreen.
                    return new ConfigurationScreen(modContainer, modListScreen);
                } else {
                    // Return an error screen instead
                    return new NoPermissionScreen(modListScreen);
                }
            }
        };

        modContainer.registerExtensionPoint(IConfigScreenFactory.class, factory);
    }

    public static class NoPermissionScreen extends Screen {
        /**
         * The screen shown again when this one closes, whether through ESC in keyPressed or
         * through onClose.
         */
        private final Screen parent;

        public NoPermissionScreen(Screen parent) {
            super(Component.literal("Villagers Take Cover Config"));
            this.parent = parent;
        }

        @Override
        protected void init() {
            super.init();
        }

        @Override
        public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Draw dark background
            guiGraphics.fill(0, 0, this.width, this.height, 0xFF2D2D30);

            // Draw title
            Component title = Component.literal("Villagers Take Cover Config")
                    .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD);
            guiGraphics.drawCenteredString(this.font, title, this.width / 2, 40, 0xFFFFFF);

            // Draw main error message
            Component mainMessage = Component.literal("You need to be in game with Command permissions to access this config.")
                    .withStyle(ChatFormatting.RED);
            guiGraphics.drawCenteredString(this.font, mainMessage, this.width / 2, this.height / 2 - 40, 0xFF5555);

            // Draw ESC instruction
            Component escMessage = Component.literal("Press ESC to return")
                    .withStyle(ChatFormatting.DARK_GRAY);
            guiGraphics.drawCenteredString(this.font, escMessage, this.width / 2, this.height - 30, 0x666666);
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            if (keyCode == 256) { // ESC key
                // Returning true consumes the press, so the superclass never handles ESC for this
                // screen.
                this.minecraft.setScreen(parent);
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        @Override
        public void onClose() {
            // Leads to the same parent screen as the ESC branch, so either way of closing ends in
            // the same place.
            this.minecraft.setScreen(parent);
        }

        // Prevent game pause when this screen is open
        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }
}
