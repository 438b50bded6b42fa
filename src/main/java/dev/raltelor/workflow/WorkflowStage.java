package dev.raltelor.workflow;

/**
 * Conversion workflow stages. Activation is intentionally separate from installation.
 *
 * <p>The installation history that led to {@link #PENDING_RESTART} necessarily occurred in a
 * different launch. {@link #ACTIVATED} is therefore an observation from a subsequent launch and
 * is never permission to activate more mods in the originating launch.
 */
public enum WorkflowStage {
  DISCOVERED,
  ANALYZING,
  ANALYZED,
  CONVERTING,
  VALIDATING,
  READY_TO_APPLY,
  APPLYING,
  /**
   * PENDING_RESTART is left only by an activation observed from a different launch.
   */
  PENDING_RESTART,
  ACTIVATED,
  /**
   * These stages are terminal. No transition leaves them.
   */
  BLOCKED,
  FAILED,
  CANCELLED,
  RECOVERY_REQUIRED;
}
