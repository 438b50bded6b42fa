package dev.raltelor.converter.report;

/** Static source-profile classification. */
public enum SourceProfile {
  /**
   * Classification rests on static evidence only, and no value asserts a runtime result.
   */
  FORGE_1_16_5_CANDIDATE,
  AMBIGUOUS,
  OTHER
}
