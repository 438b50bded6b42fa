/*
 * Names the kinds of change a mapping rule can describe.
 */
package dev.raltelor.converter.mapping;

/** Categories of mapping rules. */
public enum MappingCategory {
    IDENTITY, PURE_RENAME, PACKAGE_MOVE, DESCRIPTOR_CHANGE, REMOVED_API, ADAPTER_REQUIRED, NO_AUTOMATIC_EQUIVALENT
}
