package dev.raltelor.converter.mapping;

/** Resolution state of a mapping rule. MappingDatabase ranks every constant in a switch. */
public enum MappingStatus {
    RESOLVED, ADAPTER_REQUIRED, MANUAL, UNSUPPORTED
}
