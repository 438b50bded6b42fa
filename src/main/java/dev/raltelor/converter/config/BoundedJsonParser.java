package dev.raltelor.converter.config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Strict RFC 8259 parser with fixed bounds. Objects become insertion-ordered maps that keep null
 * values, arrays lists, numbers BigDecimal built from the literal (scale kept, so "1" equals
 * BigDecimal.ONE and "1.0" does not), strings String, true/false Boolean and null null.
 */
public final class BoundedJsonParser {
    /** 16 MiB of text, the largest entry any caller captures. */
    static final int MAX_CHARS = 16 * 1024 * 1024;
    static final int MAX_DEPTH = 64;
    /** Values across the whole document, counting each member, element and the root. */
    static final int MAX_VALUES = 1_000_000;

    private final String text;
    private int position;
    private int values;

    private BoundedJsonParser(String text) {
        this.text = text;
    }

    /**
     * Parses one JSON value. Whitespace may surround it; anything else after it, a duplicate key
     * or any bound exceeded is refused.
     */
    public static Object parse(String json) throws JsonSyntaxException {
        Objects.requireNonNull(json, "json");
        if (json.length() > MAX_CHARS) throw new JsonSyntaxException("JSON text exceeds " + MAX_CHARS + " chars");
        BoundedJsonParser parser = new BoundedJsonParser(json);
        parser.skipWhitespace();
        Object value = parser.value(1);
        parser.skipWhitespace();
        if (parser.position != json.length()) throw parser.error("Trailing content after the JSON value");
        return value;
    }

    private Object value(int depth) throws JsonSyntaxException {
        if (++values > MAX_VALUES) throw error("JSON value count exceeds " + MAX_VALUES);
        if (position >= text.length()) throw error("Unexpected end of JSON text");
        char c = text.charAt(position);
        return switch (c) {
            case '{' -> object(nested(depth));
            case '[' -> array(nested(depth));
            case '"' -> string();
            case 't' -> literal("true", Boolean.TRUE);
            case 'f' -> literal("false", Boolean.FALSE);
            case 'n' -> literal("null", null);
            default -> {
                if (c == '-' || (c >= '0' && c <= '9')) yield number();
                throw error("Unexpected character");
            }
        };
    }

    /** Depth counts open containers: 64 nested arrays around a number still pass. */
    private int nested(int depth) throws JsonSyntaxException {
        if (depth > MAX_DEPTH) throw error("JSON nesting exceeds depth " + MAX_DEPTH);
        return depth;
    }

    private Map<String, Object> object(int depth) throws JsonSyntaxException {
        position++;
        Map<String, Object> result = new LinkedHashMap<>();
        skipWhitespace();
        if (peek() == '}') {
            position++;
            return result;
        }
        while (true) {
            skipWhitespace();
            if (peek() != '"') throw error("Object member name expected");
            int start = position;
            String key = string();
            // containsKey, not get: an earlier member whose value is null still counts.
            if (result.containsKey(key)) {
                position = start;
                throw error("Duplicate object key");
            }
            skipWhitespace();
            expect(':');
            skipWhitespace();
            result.put(key, value(depth + 1));
            skipWhitespace();
            char next = peek();
            position++;
            if (next == '}') return result;
            if (next != ',') {
                position--;
                throw error("',' or '}' expected");
            }
        }
    }

    private List<Object> array(int depth) throws JsonSyntaxException {
        position++;
        List<Object> result = new ArrayList<>();
        skipWhitespace();
        if (peek() == ']') {
            position++;
            return result;
        }
        while (true) {
            skipWhitespace();
            result.add(value(depth + 1));
            skipWhitespace();
            char next = peek();
            position++;
            if (next == ']') return result;
            if (next != ',') {
                position--;
                throw error("',' or ']' expected");
            }
        }
    }

    /** Control characters must be escaped; lone surrogates from \\u escapes are kept as given. */
    private String string() throws JsonSyntaxException {
        position++;
        StringBuilder result = new StringBuilder();
        while (true) {
            if (position >= text.length()) throw error("Unterminated string");
            char c = text.charAt(position++);
            if (c == '"') return result.toString();
            if (c < 0x20) {
                position--;
                throw error("Unescaped control character in string");
            }
            if (c != '\\') {
                result.append(c);
                continue;
            }
            if (position >= text.length()) throw error("Unterminated escape");
            char escape = text.charAt(position++);
            switch (escape) {
                case '"' -> result.append('"');
                case '\\' -> result.append('\\');
                case '/' -> result.append('/');
                case 'b' -> result.append('\b');
                case 'f' -> result.append('\f');
                case 'n' -> result.append('\n');
                case 'r' -> result.append('\r');
                case 't' -> result.append('\t');
                case 'u' -> {
                    if (position + 4 > text.length()) throw error("Truncated unicode escape");
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        int digit = Character.digit(text.charAt(position + i), 16);
                        // Character.digit also accepts non-ASCII digits, which JSON does not.
                        if (digit < 0 || text.charAt(position + i) > 'f') throw error("Invalid unicode escape");
                        code = code * 16 + digit;
                    }
                    position += 4;
                    result.append((char) code);
                }
                default -> {
                    position--;
                    throw error("Invalid escape");
                }
            }
        }
    }

    /** -?(0|[1-9][0-9]*)(.[0-9]+)?([eE][+-]?[0-9]+)? */
    private BigDecimal number() throws JsonSyntaxException {
        int start = position;
        if (peek() == '-') position++;
        if (peek() == '0') {
            position++;
        } else if (isDigit(peek())) {
            digits();
        } else {
            throw error("Invalid number");
        }
        if (peek() == '.') {
            position++;
            if (!isDigit(peek())) throw error("Digit expected after decimal point");
            digits();
        }
        if (peek() == 'e' || peek() == 'E') {
            position++;
            if (peek() == '+' || peek() == '-') position++;
            if (!isDigit(peek())) throw error("Digit expected in exponent");
            digits();
        }
        try {
            return new BigDecimal(text.substring(start, position));
        } catch (NumberFormatException outOfRange) {
            // An exponent beyond the int scale range.
            position = start;
            throw error("Number out of range");
        }
    }

    private void digits() {
        while (isDigit(peek())) position++;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private Object literal(String word, Object value) throws JsonSyntaxException {
        if (!text.startsWith(word, position)) throw error("Invalid literal");
        position += word.length();
        return value;
    }

    private void expect(char c) throws JsonSyntaxException {
        if (peek() != c) throw error("'" + c + "' expected");
        position++;
    }

    /** Returns NUL at the end of the text, which no rule accepts there. */
    private char peek() {
        return position < text.length() ? text.charAt(position) : '\0';
    }

    /** Only space, tab, line feed and carriage return. */
    private void skipWhitespace() {
        while (position < text.length()) {
            char c = text.charAt(position);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
            position++;
        }
    }

    private JsonSyntaxException error(String message) {
        return new JsonSyntaxException(message + " at offset " + position);
    }

    /** Refusal of malformed or oversized JSON. Not an IOException. */
    public static final class JsonSyntaxException extends Exception {
        private static final long serialVersionUID = 1L;

        private JsonSyntaxException(String message) {
            super(message);
        }
    }
}
