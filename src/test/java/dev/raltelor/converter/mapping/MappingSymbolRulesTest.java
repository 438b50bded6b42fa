/*
 * Tests the symbol and rule types that MappingDatabase builds on. LegacySymbol and TargetSymbol
 * factories must accept JVM internal names and descriptors and throw IllegalArgumentException for
 * every malformed shape listed. The builder merges rules for one source symbol: the same target
 * stays RESOLVED, while differing targets become MANUAL with no target. Evidence lists are capped
 * in item count and item length through merges. automaticRewriteAllowed holds only for a VERIFIED,
 * RESOLVED rule.
 */
package dev.raltelor.converter.mapping;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Symbol shapes and rule evidence, as MappingDatabase and the resolvers rely on them. */
class MappingSymbolRulesTest {
    @Test
    void symbolsAcceptJvmNamesAndRefuseEveryOtherShape() {
        // Accepted shapes include '$' in class and method names, a two-dimensional array field
        // type, a constructor with no name, and a descriptor of a single type.
        assertAll(
                () -> LegacySymbol.method("a/B$C", "lambda$static$0", "()V"),
                () -> LegacySymbol.field("net/minecraft/X", "f_1_", "[[I"),
                () -> LegacySymbol.constructor("a/B", "(ILjava/lang/String;)V"),
                () -> LegacySymbol.descriptor("(J[La/B;)La/C;"),
                () -> LegacySymbol.descriptor("I"),
                () -> TargetSymbol.method("Outer$Inner", "m_1_", "(Z)[J"),
                () -> TargetSymbol.constructor("a/B", "()V"));
        // Refused shapes include array or dotted class names, empty or leading path segments, a
        // NUL char, a class symbol with a member name, and <init> or <clinit> as method names.
        // Also refused are constructors not returning V, void fields or parameters, a missing
        // return type, two types in one descriptor, an unterminated L type, 256 array dimensions
        // (the JVM allows at most 255), a descriptor with an owner, and an empty name.
        List<Executable> refused = List.of(
                () -> LegacySymbol.classSymbol("[Ljava/lang/String;"),
                () -> LegacySymbol.classSymbol("a//B"),
                () -> LegacySymbol.classSymbol("a.B"),
                () -> LegacySymbol.classSymbol("/a/B"),
                () -> LegacySymbol.classSymbol("a/B\0c"),
                () -> new LegacySymbol(SymbolKind.CLASS, "a/B", "x", ""),
                () -> LegacySymbol.method("a/B", "<clinit>", "()V"),
                () -> LegacySymbol.method("a/B", "<init>", "()V"),
                () -> LegacySymbol.method("a/B", "a.b", "()V"),
                () -> LegacySymbol.constructor("a/B", "()I"),
                () -> LegacySymbol.field("a/B", "f", "V"),
                () -> LegacySymbol.method("a/B", "m", "(V)V"),
                () -> LegacySymbol.method("a/B", "m", "(I)"),
                () -> LegacySymbol.descriptor("II"),
                () -> LegacySymbol.descriptor("La/B"),
                () -> LegacySymbol.descriptor("[".repeat(256) + "I"),
                () -> new LegacySymbol(SymbolKind.DESCRIPTOR, "a/B", "", "I"),
                () -> TargetSymbol.classSymbol(""));
        for (Executable call : refused) assertThrows(IllegalArgumentException.class, call);
        // A null name is refused with NullPointerException, not the IllegalArgumentException used
        // for bad shapes.
        assertThrows(NullPointerException.class, () -> TargetSymbol.field("a/B", null, "I"));
    }

    @Test
    void targetsOrderLikeLegacySymbolsSoConflictsAreSeen() {
        LegacySymbol source = LegacySymbol.classSymbol("old/A");
        // Two rules with the same target merge into one RESOLVED rule. In the second database the
        // targets differ, so the result falls back to MANUAL and drops the target.
        MappingDatabase database = MappingDatabase.builder()
                .add(resolved(source, TargetSymbol.classSymbol("new/A"), "first"))
                .add(resolved(source, TargetSymbol.classSymbol("new/A"), "same target again"))
                .build();
        assertEquals(MappingStatus.RESOLVED, database.resolve(source).status());
        MappingDatabase conflicting = MappingDatabase.builder()
                .add(resolved(source, TargetSymbol.classSymbol("new/A"), "first"))
                .add(resolved(source, TargetSymbol.classSymbol("new/B"), "second"))
                .build();
        MappingRule rule = conflicting.resolve(source);
        assertEquals(MappingStatus.MANUAL, rule.status());
        assertEquals(null, rule.target());
    }

    @Test
    void evidenceStaysBoundedThroughDatabaseMerges() {
        // Thirty unresolved components each add their own evidence to the descriptor rule.
        String descriptor = IntStream.range(0, 30).mapToObj(i -> "Lmod/C" + i + ";")
                .collect(Collectors.joining("", "(", ")V"));
        // The descriptor has 30 components, Lmod/C0; through Lmod/C29;, none known to an empty
        // database. Evidence keeps component order, starting at mod/C0, and its last capped slot
        // is the omission marker.
        MappingRule descriptorRule = MappingDatabase.builder().build().resolveDescriptor(descriptor);
        assertEquals(MappingStatus.MANUAL, descriptorRule.status());
        assertEquals(MappingRule.MAX_EVIDENCE_ITEMS, descriptorRule.evidence().size());
        assertEquals("Unresolved descriptor type: mod/C0", descriptorRule.evidence().get(0));
        assertEquals("Further evidence omitted", descriptorRule.evidence().get(MappingRule.MAX_EVIDENCE_ITEMS - 1));

        // Forty candidates with long distinct evidence merge into one bounded, de-duplicated list.
        LegacySymbol source = LegacySymbol.classSymbol("old/A");
        MappingDatabase.Builder builder = MappingDatabase.builder();
        for (int i = 0; i < 40; i++) {
            // Each evidence string is the index followed by 2000 x's, so all 40 are distinct.
            // Merging must still cap the count at MAX_EVIDENCE_ITEMS and cut each item to
            // MAX_EVIDENCE_CHARS.
            builder.add(resolved(source, TargetSymbol.classSymbol("new/A"), i + "x".repeat(2000)));
        }
        MappingRule merged = builder.build().resolve(source);
        assertEquals(MappingStatus.RESOLVED, merged.status());
        assertEquals(MappingRule.MAX_EVIDENCE_ITEMS, merged.evidence().size());
        assertTrue(merged.evidence().stream().allMatch(item -> item.length() <= MappingRule.MAX_EVIDENCE_CHARS));
        // The transformation log takes joined evidence as a reason of at most 8192 chars.
        assertTrue(("Verified descriptor class-component substitution; " + String.join("; ", merged.evidence())).length() <= 8192);
        // The lists are joined in order of first appearance, dropping repeats across both lists
        // and the extra item: "b" and "a" are seen once, giving a, b, c.
        assertEquals(List.of("a", "b", "c"), MappingRule.combineEvidence(List.of("a", "b"), List.of("b", "c"), "a"));
    }

    @Test
    void onlyVerifiedStructuralRulesAllowAutomaticRewrite() {
        LegacySymbol source = LegacySymbol.classSymbol("old/A");
        TargetSymbol target = TargetSymbol.classSymbol("new/A");
        // Only this VERIFIED and RESOLVED rule allows rewriting. HIGH confidence from the resolved
        // helper is not enough, nor is an UNSUPPORTED rule with no target.
        assertTrue(new MappingRule(source, target, MappingCategory.PACKAGE_MOVE, MappingConfidence.VERIFIED,
                MappingStatus.RESOLVED, List.of()).automaticRewriteAllowed());
        assertFalse(resolved(source, target, "structural only").automaticRewriteAllowed());
        assertFalse(new MappingRule(source, null, MappingCategory.REMOVED_API, MappingConfidence.VERIFIED,
                MappingStatus.UNSUPPORTED, List.of()).automaticRewriteAllowed());
        // A MANUAL rule may keep a candidate target, but a RESOLVED one needs a target of its kind.
        assertDoesNotThrow(() -> new MappingRule(source, target, MappingCategory.NO_AUTOMATIC_EQUIVALENT,
                MappingConfidence.HEURISTIC, MappingStatus.MANUAL, List.of()));
        // A RESOLVED rule with a null target, or with a descriptor target for a class source, is
        // refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new MappingRule(source, null, MappingCategory.IDENTITY,
                MappingConfidence.HIGH, MappingStatus.RESOLVED, List.of()));
        assertThrows(IllegalArgumentException.class, () -> new MappingRule(source, TargetSymbol.descriptor("I"),
                MappingCategory.IDENTITY, MappingConfidence.HIGH, MappingStatus.RESOLVED, List.of()));
    }

    /**
     * Builds a RESOLVED PACKAGE_MOVE rule with HIGH confidence and one evidence item; as asserted
     * in the rewrite test, such rules never allow automatic rewrite.
     */
    private static MappingRule resolved(LegacySymbol source, TargetSymbol target, String evidence) {
        return new MappingRule(source, target, MappingCategory.PACKAGE_MOVE, MappingConfidence.HIGH,
                MappingStatus.RESOLVED, List.of(evidence));
    }
}
