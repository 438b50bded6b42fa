// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.server.IntegratedServer;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * The client: its current screen, font and keyboard. It runs on the thread that made it; work
 * handed to it from other threads waits for the next tick. No world is ever open.
 */
public class Minecraft implements Executor {
    private static Minecraft instance;

    /** font */
    public final Font f_91062_ = new Font();
    /** keyboardHandler */
    public final KeyboardHandler f_91068_ = new KeyboardHandler(this);
    /** level: null, as no world is open. */
    public ClientLevel f_91073_;
    /** screen: null only before the first screen opens. */
    public Screen f_91080_;
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private int width;
    private int height;

    /** The size is the window's in GUI pixels. */
    public Minecraft(int width, int height) {
        this.width = width;
        this.height = height;
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /**
     * setScreen: fires the cancellable ScreenEvent.Opening, removes the old screen, then
     * initialises the new one at the window size. Null opens the title screen.
     */
    public void m_91152_(Screen screen) {
        if (screen == null && f_91073_ == null) {
            screen = new TitleScreen();
        }
        Screen old = f_91080_;
        if (screen != null) {
            ScreenEvent.Opening event = new ScreenEvent.Opening(old, screen);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                return;
            }
            screen = event.getNewScreen();
        }
        if (old != null && screen != old) {
            old.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, width, height);
        }
    }

    /** stop: the game loop ends after the current step. */
    public void m_91395_() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** getSingleplayerServer: none. */
    public IntegratedServer m_91092_() {
        return null;
    }

    /** getConnection: none. */
    public ClientPacketListener m_91403_() {
        return null;
    }

    /** Runs the task now on the game thread; from another thread, at the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** One client tick: waiting tasks, then ClientTickEvent START, the screen's tick, and END. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** One frame: the screen renders (the pointer is off screen), then ScreenEvent.Render.Post. */
    public GuiGraphics render() {
        GuiGraphics graphics = new GuiGraphics();
        Screen screen = f_91080_;
        if (screen != null) {
            screen.m_88315_(graphics, -1, -1, 0.0F);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen));
        }
        return graphics;
    }

    /** A new window size: the current screen is resized to it. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (f_91080_ != null) {
            f_91080_.m_6574_(this, width, height);
        }
    }
}
