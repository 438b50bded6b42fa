package dev.raltelor.converter.report;

/** Finding severity, ordered from least to most severe. */
public enum Severity {
    INFO,
    WARNING,
    ERROR,
    BLOCKER;

    /** INFO 0, WARNING 1, ERROR 2, BLOCKER 3. */
    public int rank() {
        return ordinal();
    }
}
