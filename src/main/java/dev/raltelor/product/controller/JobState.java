/*
 * Enumerates ten job states, from queued through pending restart.
 */
package dev.raltelor.product.controller;

public enum JobState {
    QUEUED, ANALYZING, ANALYZED, BLOCKED, CONVERTING, CONVERTED,
    FAILED, CANCELLED, APPLYING, PENDING_RESTART
}
