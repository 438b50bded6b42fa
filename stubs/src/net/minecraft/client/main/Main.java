// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.fml.LoadingFailedException;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

/**
 * A stand-in game client that does the host's part and no more: it loads the mods of
 * {@code <game>/mods}, fires the registry and creative tab events, opens the title screen, and
 * then drives the current screen by commands read from standard input (see {@code help}).
 */
public final class Main {
    private static final String HELP = """
            commands (each input is followed by one tick and a frame):
              print              render a frame; print the screen, its widgets and every string drawn
              click I            click widget I
              row I N [box]      click row N of list I (with box: on its checkbox)
              type I TEXT        focus edit box I and type TEXT
              key NAME           press a key, e.g. enter, esc, space, backspace, pageup, home, ctrl+a
              scroll I D         turn the mouse wheel by D over widget I (D > 0 scrolls up)
              tick N             run N client ticks (20 a second), each followed by a frame
              resize W H         resize the window to W x H GUI pixels
              clipboard          print the clipboard
              quit               stop the game""";
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("esc", 256), Map.entry("enter", 257),
            Map.entry("tab", 258), Map.entry("backspace", 259), Map.entry("delete", 261), Map.entry("right", 262),
            Map.entry("left", 263), Map.entry("down", 264), Map.entry("up", 265), Map.entry("pageup", 266),
            Map.entry("pagedown", 267), Map.entry("home", 268), Map.entry("end", 269), Map.entry("space", 32));

    private Main() {
    }

    /**
     * Takes the game directory as its only, positional argument and then reads commands from
     * standard input, unlike the game's Main, which parses named options such as --gameDir and
     * opens a window that runs by itself.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Main <game directory>");
            System.exit(2);
        }
        FMLPaths.loadAbsolutePaths(Path.of(args[0]));
        ModLoader loader;
        try {
            loader = ModLoader.load(FMLPaths.MODSDIR.get(), Main.class.getClassLoader());
            System.out.println("[host] loaded " + ModList.get().getMods().stream()
                    .map(mod -> mod.getModId() + " " + mod.getVersion()).collect(Collectors.joining(", ")));
            // Only these three registries get a RegisterEvent, in this order; Forge posts one for
            // every registry, so a mod's registrations for any other registry never run here.
            for (IForgeRegistry<?> registry : List.of(ForgeRegistries.SOUND_EVENTS, ForgeRegistries.BLOCKS,
                    ForgeRegistries.ITEMS)) {
                loader.postEvent(new RegisterEvent(registry));
                registry.getKeys().forEach(key -> System.out.println(
                        "[host] registered " + registry.getRegistryName().m_135815_() + " " + key));
            }
            // Only these two creative tabs get a BuildCreativeModeTabContentsEvent; the game posts
            // one for each tab it builds, so entries a mod adds to any other tab never appear.
            for (ResourceKey<CreativeModeTab> tab : List.of(CreativeModeTabs.f_256788_, CreativeModeTabs.f_256968_)) {
                BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab);
                loader.postEvent(event);
                for (ItemStack stack : event.getEntries()) {
                    System.out.println("[host] creative tab " + tab.m_135782_() + " " + ForgeRegistries.ITEMS.getKeys()
                            .stream().filter(key -> ForgeRegistries.ITEMS.getValue(key) == stack.m_41720_())
                            .map(ResourceLocation::toString).findFirst().orElse("?"));
                }
            }
        } catch (LoadingFailedException e) {
            System.out.println("[host] " + e.getMessage());
            System.exit(1);
            return;
        }
        Language.loadFrom(loader.classLoader(), loader.namespaces());
        Minecraft minecraft = new Minecraft(640, 360);
        minecraft.m_91152_(new TitleScreen());
        minecraft.render();
        System.out.println("[host] ready in " + FMLPaths.GAMEDIR.get() + "; type help for the commands");

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; minecraft.isRunning() && (line = input.readLine()) != null; ) {
            if (!line.isBlank()) {
                try {
                    System.out.println(run(minecraft, line.strip()));
                } catch (Usage e) {
                    System.out.println("? " + e.getMessage());
                }
                System.out.flush();
            }
        }
        System.exit(0);
    }

    /** Runs one command; input is followed by a tick and a frame, as the game keeps running. */
    private static String run(Minecraft minecraft, String line) {
        String[] words = line.split("\\s+", 3);
        Screen screen = minecraft.f_91080_;
        String result;
        switch (words[0]) {
            case "help" -> {
                return HELP;
            }
            case "print", "p" -> {
                return print(minecraft);
            }
            case "quit" -> {
                minecraft.m_91395_();
                return "bye";
            }
            case "clipboard" -> {
                return minecraft.f_91068_.m_90876_();
            }
            case "tick" -> {
                int count = words.length > 1 ? number(words[1]) : 1;
                // The game's 20 ticks a second: work on other threads gets real time to progress.
                long next = System.nanoTime();
                for (int tick = 0; tick < count && minecraft.isRunning(); tick++) {
                    minecraft.tick();
                    minecraft.render();
                    next += 50_000_000L;
                    sleepUntil(next);
                }
                return "ticked " + count;
            }
            case "click" -> {
                if (!(child(screen, words, 1) instanceof AbstractWidget widget)) {
                    throw new Usage("widget " + words[1] + " is not a button or field; use row for a list");
                }
                result = "click " + screen.m_6375_(widget.m_252754_() + widget.m_5711_() / 2.0,
                        widget.m_252907_() + widget.m_93694_() / 2.0, 0);
            }
            case "row" -> {
                String[] rest = argument(words, 2).split("\\s+");
                if (!(child(screen, words, 1) instanceof AbstractSelectionList<?> list)) {
                    throw new Usage("widget " + words[1] + " is not a list");
                }
                int row = number(rest[0]);
                if (row < 0 || row >= list.m_6702_().size()) {
                    throw new Usage("the list has " + list.m_6702_().size() + " rows");
                }
                int top = list.getRowTop(row);
                if (top < list.getTop() || top + list.getRowHeight() > list.getBottom()) {
                    throw new Usage("row " + row + " is not visible; scroll first");
                }
                boolean box = rest.length > 1 && rest[1].equals("box");
                result = "click " + screen.m_6375_(list.getRowLeft() + (box ? 1 : list.m_5759_() / 2),
                        top + list.getRowHeight() / 2.0, 0);
            }
            case "type" -> {
                GuiEventListener field = child(screen, words, 1);
                screen.m_7522_(field);
                boolean typed = true;
                for (char character : argument(words, 2).toCharArray()) {
                    typed &= minecraft.f_91068_.charTyped(character);
                }
                result = "typed " + typed;
            }
            case "key" -> result = "key " + key(minecraft, argument(words, 1));
            case "scroll" -> {
                GuiEventListener target = child(screen, words, 1);
                double delta = number(argument(words, 2));
                double[] centre = centre(target);
                result = "scroll " + screen.m_6050_(centre[0], centre[1], delta);
            }
            case "resize" -> {
                minecraft.resize(number(argument(words, 1)), number(argument(words, 2)));
                result = "resized";
            }
            default -> throw new Usage("unknown command " + words[0] + "; type help");
        }
        // The game ticks 20 times a second on its own; here the world advances only by this one
        // tick after each command, or by the tick command, so anything waiting on ticks waits for
        // input.
        minecraft.tick();
        minecraft.render();
        return result;
    }

    private static boolean key(Minecraft minecraft, String name) {
        String rest = name.toLowerCase(Locale.ROOT).strip();
        boolean control = rest.startsWith("ctrl+");
        rest = control ? rest.substring(5) : rest;
        int code = KEYS.containsKey(rest) ? KEYS.get(rest)
                : rest.length() == 1 && Character.isLetterOrDigit(rest.charAt(0)) ? Character.toUpperCase(rest.charAt(0))
                : number(rest);
        return minecraft.f_91068_.keyPress(code, control ? 2 : 0);
    }

    /** Renders a frame and prints the screen, its widgets and the strings that frame drew. */
    private static String print(Minecraft minecraft) {
        List<String> drawn = minecraft.render().strings();
        Screen screen = minecraft.f_91080_;
        StringBuilder text = new StringBuilder("screen: ").append(screen.getClass().getSimpleName())
                .append(" \"").append(screen.m_96636_().getString()).append("\"\n");
        List<? extends GuiEventListener> children = screen.m_6702_();
        for (int index = 0; index < children.size(); index++) {
            GuiEventListener child = children.get(index);
            text.append("  [").append(index).append("] ").append(describe(child))
                    .append(child == screen.m_7222_() ? " (focused)" : "").append('\n');
            if (child instanceof AbstractSelectionList<?> list) {
                for (int row = 0; row < list.m_6702_().size(); row++) {
                    Object entry = list.m_6702_().get(row);
                    text.append("      ").append(entry == list.m_93511_() ? '*' : ' ').append("row ").append(row)
                            .append(": ").append(entry instanceof ObjectSelectionList.Entry<?> described
                                    ? described.m_142172_().getString() : entry.getClass().getSimpleName())
                            .append('\n');
                }
            }
        }
        text.append("drawn:");
        drawn.forEach(string -> text.append("\n  ").append(string));
        return text.toString();
    }

    private static String describe(GuiEventListener child) {
        if (child instanceof AbstractSelectionList<?> list) {
            return "list, " + list.m_6702_().size() + " rows, scroll " + (int) list.m_93517_() + "/" + list.m_93518_();
        }
        if (!(child instanceof AbstractWidget widget)) {
            return child.getClass().getSimpleName();
        }
        String kind = widget instanceof EditBox box ? "edit box value=\"" + box.m_94155_() + "\""
                : widget instanceof Checkbox checkbox ? (checkbox.m_93840_() ? "checkbox [x]" : "checkbox [ ]")
                : widget instanceof Button ? "button" : widget.getClass().getSimpleName();
        return kind + " \"" + widget.m_6035_().getString() + "\"" + (widget.f_93623_ ? "" : " (inactive)")
                + (widget.tooltip() == null ? "" : " tip: " + widget.tooltip().message().getString());
    }

    private static GuiEventListener child(Screen screen, String[] words, int position) {
        List<? extends GuiEventListener> children = screen.m_6702_();
        int index = number(argument(words, position));
        if (index < 0 || index >= children.size()) {
            throw new Usage("the screen has widgets 0 to " + (children.size() - 1));
        }
        return children.get(index);
    }

    private static double[] centre(GuiEventListener target) {
        if (target instanceof AbstractSelectionList<?> list) {
            return new double[] {list.getLeft() + 1, (list.getTop() + list.getBottom()) / 2.0};
        }
        if (target instanceof AbstractWidget widget) {
            return new double[] {widget.m_252754_() + widget.m_5711_() / 2.0, widget.m_252907_() + widget.m_93694_() / 2.0};
        }
        throw new Usage("widget has no position");
    }

    private static void sleepUntil(long nanoTime) {
        long wait = nanoTime - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static int number(String word) {
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw new Usage("not a number: " + word);
        }
    }

    private static String argument(String[] words, int position) {
        if (words.length <= position) {
            throw new Usage("missing argument; type help");
        }
        return words[position];
    }

    /** A command typed wrongly: reported, and the game goes on. */
    private static final class Usage extends RuntimeException {
        private Usage(String message) {
            super(message);
        }
    }
}
