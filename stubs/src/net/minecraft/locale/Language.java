// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The current language (en_us): the game's own texts plus every assets/<ns>/lang/en_us.json. */
public final class Language {
    /** The few game texts that the mod and the stand-in screens show. */
    private static final Map<String, String> GAME = Map.of(
            "gui.back", "Back",
            "gui.cancel", "Cancel",
            "narrator.screen.title", "Title Screen");

    private static volatile Language instance = new Language(GAME);

    private final Map<String, String> storage;

    private Language(Map<String, String> storage) {
        this.storage = storage;
    }

    public static Language getInstance() {
        return instance;
    }

    /** The translation of the key, or the key itself when there is none. */
    public String getOrDefault(String key) {
        return storage.getOrDefault(key, key);
    }

    /**
     * Loads assets/<namespace>/lang/en_us.json of each namespace from every class path entry and
     * mod jar the loader sees; a later file overrides an earlier one, key by key.
     */
    public static void loadFrom(ClassLoader loader, Collection<String> namespaces) {
        Map<String, String> storage = new HashMap<>(GAME);
        for (String namespace : namespaces) {
            try {
                for (URL url : Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json"))) {
                    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        json.entrySet().forEach(entry -> storage.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to load the language of " + namespace, e);
            }
        }
        instance = new Language(Map.copyOf(storage));
    }
}
