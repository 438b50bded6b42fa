/*
 * Maps a risk score in the range 0 to 100 to one of four complexity buckets.
 */
package dev.raltelor.converter.report;

public enum Complexity {
    SIMPLE,
    MODERATE,
    COMPLEX,
    EXTREME;

    public static Complexity fromRiskScore(int riskScore) {
        if (riskScore < 0 || riskScore > 100) {
            throw new IllegalArgumentException("riskScore must be between 0 and 100");
        }
        // The thresholds are tested from the highest down: 60 and above is EXTREME, 35 to 59 is
        // COMPLEX, 15 to 34 is MODERATE, and 0 to 14 is SIMPLE.
        if (riskScore >= 60) {
            return EXTREME;
        }
        if (riskScore >= 35) {
            return COMPLEX;
        }
        if (riskScore >= 15) {
            return MODERATE;
        }
        return SIMPLE;
    }
}
