// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

/**
 * Carries no Style, unlike the game's MutableComponent, so getString and the visual order text
 * give the bare text with no colour or formatting.
 */
public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    /** The literal text, or null for a translation. */
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings;

    private MutableComponent(String literal, String key, Object[] args, List<Component> siblings) {
        this.literal = literal;
        this.key = key;
        this.args = args;
        this.siblings = siblings;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, new ArrayList<>());
    }

    static MutableComponent translatable(String key, Object[] args) {
        return new MutableComponent(null, key, args.clone(), new ArrayList<>());
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** append, as a literal */
    public MutableComponent m_130946_(String text) {
        return m_7220_(literal(text));
    }

    @Override
    public MutableComponent m_6881_() {
        return new MutableComponent(literal, key, args, new ArrayList<>(siblings));
    }

    @Override
    public FormattedCharSequence m_7532_() {
        String text = getString();
        return () -> text;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(literal != null ? literal : translate());
        siblings.forEach(sibling -> text.append(sibling.getString()));
        return text.toString();
    }

    /**
     * Fills %s and %n$s with the arguments (components by their text) and %% with %; a translation
     * the language lacks shows its key.
     */
    private String translate() {
        String pattern = Language.getInstance().getOrDefault(key);
        StringBuilder text = new StringBuilder();
        Matcher matcher = FORMAT.matcher(pattern);
        int next = 0;
        int end = 0;
        while (matcher.find()) {
            text.append(pattern, end, matcher.start());
            end = matcher.end();
            String type = matcher.group(2);
            if (type.equals("%")) {
                text.append('%');
                continue;
            }
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            if (!type.equals("s") || index < 0 || index >= args.length) {
                return key;
            }
            text.append(args[index] instanceof Component component ? component.getString() : String.valueOf(args[index]));
        }
        return text.append(pattern.substring(end)).toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
