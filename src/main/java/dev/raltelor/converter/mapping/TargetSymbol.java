package dev.raltelor.converter.mapping;

/** A normalized target symbol, the sibling of LegacySymbol with the same shape rules. */
public record TargetSymbol(SymbolKind kind, String owner, String name, String descriptor) implements Comparable<TargetSymbol> {
    public TargetSymbol {
        SymbolValidation.validate(kind, owner, name, descriptor);
    }
    /** Unused components are empty strings, as for LegacySymbol. */
    public static TargetSymbol classSymbol(String owner) { return new TargetSymbol(SymbolKind.CLASS, owner, "", ""); }
    public static TargetSymbol method(String owner, String name, String descriptor) { return new TargetSymbol(SymbolKind.METHOD, owner, name, descriptor); }
    public static TargetSymbol field(String owner, String name, String descriptor) { return new TargetSymbol(SymbolKind.FIELD, owner, name, descriptor); }
    public static TargetSymbol constructor(String owner, String descriptor) { return new TargetSymbol(SymbolKind.CONSTRUCTOR, owner, "<init>", descriptor); }
    public static TargetSymbol descriptor(String descriptor) { return new TargetSymbol(SymbolKind.DESCRIPTOR, "", "", descriptor); }
    /** Same NUL-separated key as LegacySymbol, so ordering agrees with equals. */
    public String stableKey() { return kind.name() + "\0" + owner + "\0" + name + "\0" + descriptor; }
    @Override public int compareTo(TargetSymbol other) { return stableKey().compareTo(other.stableKey()); }
}
