package dev.raltelor.converter.metadata;

/**
 * Lightweight lexical scan that rejects deeply nested or oversized TOML
 * before it reaches the full parser.
 */
final class TomlStructuralPreflight {
    /**
     * Each bracket or brace adds one token, so "[[mods]]" reaches depth 2 and adds 4 tokens. Every
     * '=' and ',' also counts as a token.
     */
    static final int MAX_NESTING_DEPTH = 64;
    static final int MAX_STRUCTURAL_TOKENS = 100_000;

    private enum State {
        PLAIN,
        COMMENT,
        BASIC,
        LITERAL,
        MULTILINE_BASIC,
        MULTILINE_LITERAL
    }

    private TomlStructuralPreflight() {
    }

    static void validate(final String source) {
        int depth = 0;
        int structuralTokens = 0;
        State state = State.PLAIN;

        // Quoted strings and comments are skipped, so brackets inside them are not counted.
        for (int index = 0; index < source.length(); index++) {
            final char current = source.charAt(index);

            if (state == State.COMMENT) {
                if (current == '\n' || current == '\r') {
                    state = State.PLAIN;
                }
                continue;
            }

            if (state == State.BASIC || state == State.MULTILINE_BASIC) {
                // Skips the escaped character, so \" does not end the string.
                if (current == '\\') {
                    index++;
                    continue;
                }
                if (current == '"') {
                    // Inside a multiline string, single quote characters do not close it; only
                    // three in a row do. closingEnd, plus the loop increment, moves past the
                    // closing quotes.
                    if (state == State.MULTILINE_BASIC
                        && hasTripleQuote(source, index, '"')) {
                        state = State.PLAIN;
                        index = closingEnd(source, index, '"');
                    } else if (state == State.BASIC) {
                        state = State.PLAIN;
                    }
                }
                continue;
            }

            // Literal strings have no escapes, so a backslash is ordinary here.
            if (state == State.LITERAL || state == State.MULTILINE_LITERAL) {
                if (current == '\'') {
                    if (state == State.MULTILINE_LITERAL
                        && hasTripleQuote(source, index, '\'')) {
                        state = State.PLAIN;
                        index = closingEnd(source, index, '\'');
                    } else if (state == State.LITERAL) {
                        state = State.PLAIN;
                    }
                }
                continue;
            }

            if (current == '#') {
                state = State.COMMENT;
            } else if (current == '"') {
                if (hasTripleQuote(source, index, '"')) {
                    state = State.MULTILINE_BASIC;
                    index += 2;
                } else {
                    state = State.BASIC;
                }
            } else if (current == '\'') {
                if (hasTripleQuote(source, index, '\'')) {
                    state = State.MULTILINE_LITERAL;
                    index += 2;
                } else {
                    state = State.LITERAL;
                }
            } else if (current == '[' || current == '{') {
                depth++;
                structuralTokens++;
                if (depth > MAX_NESTING_DEPTH) {
                    throw new IllegalArgumentException("TOML nesting exceeds policy");
                }
            } else if (current == ']' || current == '}') {
                // Clamped at zero so stray closers cannot push depth negative and allow extra
                // nesting later.
                depth = Math.max(0, depth - 1);
                structuralTokens++;
            } else if (current == '=' || current == ',') {
                structuralTokens++;
            }

            if (structuralTokens > MAX_STRUCTURAL_TOKENS) {
                throw new IllegalArgumentException("TOML structural token count exceeds policy");
            }
        }
    }

    /**
     * The index of the last quote that ends a multiline string whose closing triple starts at
     * offset. Up to two content quotes may sit directly before the closing triple, so four or five
     * quotes in a row end the string at the last one.
     */
    private static int closingEnd(final String source, final int offset, final char quote) {
        int end = offset + 2;
        for (int extra = 0; extra < 2 && end + 1 < source.length()
            && source.charAt(end + 1) == quote; extra++) {
            end++;
        }
        return end;
    }

    private static boolean hasTripleQuote(
        final String source,
        final int offset,
        final char quote
    ) {
        // True only when both following characters exist and equal quote; for example, offset 0 in
        // a string that is exactly """.
        return offset + 2 < source.length()
            && source.charAt(offset + 1) == quote
            && source.charAt(offset + 2) == quote;
    }
}
