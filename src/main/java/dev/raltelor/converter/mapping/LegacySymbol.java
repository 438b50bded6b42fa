/*
 * Holds one symbolic reference of a kind, validated on construction. The factories fill unused
 * parts with empty strings and give constructors the name `<init>`. Ordering compares a
 * NUL-separated key.
 */
package dev.raltelor.converter.mapping;

/** A normalized symbolic reference. */
public record LegacySymbol(SymbolKind kind, String owner, String name, String descriptor) implements Comparable<LegacySymbol> {
    public LegacySymbol {
        SymbolValidation.validate(kind, owner, name, descriptor);
    }
    public static LegacySymbol classSymbol(String owner) { return new LegacySymbol(SymbolKind.CLASS, owner, "", ""); }
    public static LegacySymbol method(String owner, String name, String descriptor) { return new LegacySymbol(SymbolKind.METHOD, owner, name, descriptor); }
    public static LegacySymbol field(String owner, String name, String descriptor) { return new LegacySymbol(SymbolKind.FIELD, owner, name, descriptor); }
    public static LegacySymbol constructor(String owner, String descriptor) { return new LegacySymbol(SymbolKind.CONSTRUCTOR, owner, "<init>", descriptor); }
    public static LegacySymbol descriptor(String descriptor) { return new LegacySymbol(SymbolKind.DESCRIPTOR, "", "", descriptor); }
    /**
     * The NUL separator keeps the parts apart, so owner "a" with name "bc" and owner "ab" with
     * name "c" give different keys.
     */
    public String stableKey() { return kind.name() + "\0" + owner + "\0" + name + "\0" + descriptor; }
    @Override public int compareTo(LegacySymbol other) { return stableKey().compareTo(other.stableKey()); }
}
