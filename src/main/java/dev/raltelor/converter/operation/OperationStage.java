/*
 * Named engine phases that label progress reports; PUBLICATION is the one OperationControl itself
 * emits.
 */
package dev.raltelor.converter.operation;

/** Engine progress stages. */
public enum OperationStage {
    INVENTORY,
    INPUT_SNAPSHOT,
    ARCHIVE_SCAN,
    ANALYSIS,
    MAPPING_RESOLUTION,
    SEMANTIC_VALIDATION,
    CLASS_REMAP,
    API_TRANSFORMATION,
    DESCRIPTOR_TRANSFORMATION,
    ADAPTER_TRANSFORMATION,
    BYTECODE_VALIDATION,
    RESOURCE_VALIDATION,
    SERIALIZATION,
    PREPARED,
    PRE_PUBLICATION,
    PUBLICATION,
    COMPLETED,
    WAITING_FOR_ENGINE
}
