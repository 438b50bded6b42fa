/*
 * Checks BoundedJsonParser.parse on strict JSON. Numbers come back as BigDecimal with their scale
 * kept, objects as maps that keep key order and explicit nulls, and arrays as lists. Every listed
 * input outside the grammar, or nested deeper than MAX_DEPTH, throws JsonSyntaxException.
 */
package dev.raltelor.converter.config;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BoundedJsonParserTest {
    @Test
    void keepsNumbersExactAndObjectsOrderedWithNulls() throws Exception {
        Map<?, ?> root = (Map<?, ?>) BoundedJsonParser.parse(
                " {\"z\":1,\"a\":1.0,\"n\":null,\"e\":-2.5E+3,\"big\":123456789012345678901234567890,"
                        + "\"s\":\"\\u00e9\\n\\ud800\\/\",\"l\":[true,false,{}]}\n");
        // Keys come back in document order, not sorted: z comes before a.
        assertEquals(List.of("z", "a", "n", "e", "big", "s", "l"), new ArrayList<>(root.keySet()));
        // Scale is kept: 1 equals BigDecimal.ONE, 1.0 does not.
        assertEquals(BigDecimal.ONE, root.get("z"));
        assertNotEquals(BigDecimal.ONE, root.get("a"));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) root.get("a")));
        // containsKey separates a key whose value is JSON null from a key that is absent.
        assertTrue(root.containsKey("n") && root.get("n") == null);
        assertEquals(new BigDecimal("-2.5E+3"), root.get("e"));
        assertEquals(new BigDecimal("123456789012345678901234567890"), root.get("big"));
        assertEquals("\u00e9\n\ud800/", root.get("s"));
        assertEquals(Arrays.asList(true, false, Map.of()), root.get("l"));
        assertEquals(Map.of("k", List.of()), BoundedJsonParser.parse("{\"k\":[]}"));
    }

    @Test
    void refusesAnythingOutsideStrictBoundedJson() throws Exception {
        // Exactly MAX_DEPTH nested arrays must parse, while the same text wrapped in one more
        // array (listed below) must be refused.
        String deepest = "[".repeat(BoundedJsonParser.MAX_DEPTH) + "0" + "]".repeat(BoundedJsonParser.MAX_DEPTH);
        BoundedJsonParser.parse(deepest);
        // The refused inputs cover empty input, duplicate keys even with equal null values,
        // trailing commas, unquoted keys, leading zeros, bare signs and dots, non-finite words,
        // single quotes, raw tabs and bad escapes, trailing content, a leading BOM or non-breaking
        // space, and an exponent beyond int range.
        List<String> refused = List.of(
                "", " ", "{\"a\":1,\"a\":2}", "{\"a\":null,\"a\":null}", "[1,]", "{\"a\":1,}", "{a:1}",
                "{\"a\" 1}", "[1 2]", "01", "1.", ".5", "-", "1e", "+1", "NaN", "Infinity", "0x10",
                "'s'", "\"tab\there\"", "\"\\x\"", "\"\\u12g4\"", "\"open", "tru", "nul", "{} {}",
                "[]x", "\ufeff{}", "\u00a0{}", "[" + deepest + "]", "1e-2147483649");
        for (String json : refused) {
            assertThrows(BoundedJsonParser.JsonSyntaxException.class, () -> BoundedJsonParser.parse(json), json);
        }
    }
}
