// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft;

import java.io.File;
import java.util.Locale;

public class Util {
    /** getPlatform */
    public static OS m_137581_() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        return name.contains("win") ? OS.WINDOWS : name.contains("mac") ? OS.OSX
                : name.contains("linux") || name.contains("unix") ? OS.LINUX : OS.UNKNOWN;
    }

    public enum OS {
        LINUX,
        WINDOWS,
        OSX,
        UNKNOWN;

        /** openFile: the stand-in, having no desktop, prints what the game would open. */
        public void m_137644_(File file) {
            System.out.println("[host] open " + file.toURI());
        }
    }
}
