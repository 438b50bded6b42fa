package dev.raltelor.converter.report;

/** Process result without game-level execution evidence. */
public enum ExecutionStatus {
  /**
   * This is the only value, so a report never claims a game-level run.
   */
  NOT_TESTED
}
