// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Events about one screen, fired on the game bus. */
public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** Around a screen's init; listeners may add widgets to it. */
    public abstract static class Init extends ScreenEvent {
        private final Consumer<GuiEventListener> add;
        private final List<GuiEventListener> listenerList;

        protected Init(Screen screen, List<GuiEventListener> list, Consumer<GuiEventListener> add) {
            super(screen);
            this.add = add;
            this.listenerList = Collections.unmodifiableList(list);
        }

        /** The screen's current listeners, as a read-only view. */
        public List<GuiEventListener> getListenersList() {
            return listenerList;
        }

        /** Adds a widget to the screen, as a child and, if it renders, as a renderable. */
        public void addListener(GuiEventListener listener) {
            add.accept(listener);
        }

        /** After the screen's own init. */
        public static class Post extends Init {
            public Post(Screen screen, List<GuiEventListener> list, Consumer<GuiEventListener> add) {
                super(screen, list, add);
            }
        }
    }

    /** Around a screen's render. */
    public abstract static class Render extends ScreenEvent {
        protected Render(Screen screen) {
            super(screen);
        }

        /** After the screen has rendered. */
        public static class Post extends Render {
            public Post(Screen screen) {
                super(screen);
            }
        }
    }

    /** Before a screen opens; cancelling keeps the current screen. */
    @Cancelable
    public static class Opening extends ScreenEvent {
        private final Screen currentScreen;
        private final Screen newScreen;

        public Opening(Screen currentScreen, Screen screen) {
            super(screen);
            this.currentScreen = currentScreen;
            this.newScreen = screen;
        }

        /** Null when no screen is open. */
        public Screen getCurrentScreen() {
            return currentScreen;
        }

        public Screen getNewScreen() {
            return newScreen;
        }
    }
}
