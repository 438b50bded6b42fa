// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

/** Passes key presses and typed characters to the current screen, and keeps the clipboard. */
public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";
    private int modifiers;

    KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** setClipboard */
    public void m_90911_(String text) {
        clipboard = text;
    }

    /** getClipboard */
    public String m_90876_() {
        return clipboard;
    }

    /** One key press (a GLFW key code and GLFW modifier bits) to the current screen. */
    public boolean keyPress(int keyCode, int modifiers) {
        Screen screen = minecraft.f_91080_;
        this.modifiers = modifiers;
        try {
            return screen != null && screen.m_7933_(keyCode, 0, modifiers);
        } finally {
            this.modifiers = 0;
        }
    }

    /** One typed character to the current screen. */
    public boolean charTyped(char codePoint) {
        Screen screen = minecraft.f_91080_;
        return screen != null && screen.m_5534_(codePoint, 0);
    }

    /** True while a key with the control modifier is being handled. */
    public boolean isControlDown() {
        return (modifiers & 2) != 0;
    }
}
