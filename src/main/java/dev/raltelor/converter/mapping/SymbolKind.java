package dev.raltelor.converter.mapping;

/** Kinds of mapped symbols. */
public enum SymbolKind {
    CLASS, METHOD, FIELD, CONSTRUCTOR, DESCRIPTOR
}
