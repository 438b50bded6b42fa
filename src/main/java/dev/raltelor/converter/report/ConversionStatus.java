/*
 * Conversion status, whose only value is NOT_IMPLEMENTED.
 */
package dev.raltelor.converter.report;

public enum ConversionStatus {
    NOT_IMPLEMENTED
}
