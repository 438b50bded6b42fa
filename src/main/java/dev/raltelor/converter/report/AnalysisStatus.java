/*
 * The three outcomes an analysis can end with, recorded by Assessment.
 */
package dev.raltelor.converter.report;

public enum AnalysisStatus {
    COMPLETE,
    PARTIAL,
    REJECTED
}
