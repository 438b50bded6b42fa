/*
 * Reference categories; BytecodeReferenceInventory retains SUPERCLASS longest, then INTERFACE.
 */
package dev.raltelor.converter.bytecode;

public enum BytecodeReferenceKind {
    SUPERCLASS,
    INTERFACE,
    FIELD,
    METHOD,
    TYPE
}
