/*
 * Immutable record of one conversion's stage together with the launch that started it.
 * transitionTo returns a new instance only for moves listed in allowedTransitions.
 * observeActivated is the only way to reach ACTIVATED, and only from PENDING_RESTART in a
 * different launch. The launch id never changes across transitions.
 */
package dev.raltelor.workflow;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Finite document-stage workflow with explicit installation activation. */
public final class ConversionWorkflow {
  private final UUID originatingLaunchId;
  private final WorkflowStage stage;

  private ConversionWorkflow(UUID originatingLaunchId, WorkflowStage stage) {
    this.originatingLaunchId = Objects.requireNonNull(originatingLaunchId, "originatingLaunchId");
    this.stage = Objects.requireNonNull(stage, "stage");
  }

  public static ConversionWorkflow discovered(UUID originatingLaunchId) {
    return new ConversionWorkflow(originatingLaunchId, WorkflowStage.DISCOVERED);
  }

  public UUID originatingLaunchId() {
    return originatingLaunchId;
  }

  public WorkflowStage stage() {
    return stage;
  }

  /**
   * The switch has no default, so adding a stage without a case fails to compile. APPLYING allows
   * only PENDING_RESTART or RECOVERY_REQUIRED, and cannot be cancelled or failed. The last six
   * stages allow nothing, so transitionTo(ACTIVATED) always throws.
   */
  public Set<WorkflowStage> allowedTransitions() {
    return switch (stage) {
      case DISCOVERED -> Set.of(WorkflowStage.ANALYZING, WorkflowStage.FAILED, WorkflowStage.CANCELLED);
      case ANALYZING -> Set.of(
          WorkflowStage.ANALYZED,
          WorkflowStage.BLOCKED,
          WorkflowStage.FAILED,
          WorkflowStage.CANCELLED);
      case ANALYZED -> Set.of(WorkflowStage.CONVERTING, WorkflowStage.FAILED, WorkflowStage.CANCELLED);
      case CONVERTING -> Set.of(
          WorkflowStage.VALIDATING,
          WorkflowStage.BLOCKED,
          WorkflowStage.FAILED,
          WorkflowStage.CANCELLED);
      case VALIDATING -> Set.of(
          WorkflowStage.READY_TO_APPLY,
          WorkflowStage.BLOCKED,
          WorkflowStage.FAILED,
          WorkflowStage.CANCELLED);
      case READY_TO_APPLY -> Set.of(WorkflowStage.APPLYING, WorkflowStage.FAILED, WorkflowStage.CANCELLED);
      case APPLYING -> Set.of(WorkflowStage.PENDING_RESTART, WorkflowStage.RECOVERY_REQUIRED);
      case PENDING_RESTART,
          ACTIVATED,
          BLOCKED,
          FAILED,
          CANCELLED,
          RECOVERY_REQUIRED -> Set.of();
    };
  }

  /**
   * For example, discovered(id).transitionTo(ANALYZING) succeeds, but transitionTo(CONVERTING)
   * from DISCOVERED throws IllegalStateException, and this instance is left unchanged.
   */
  public ConversionWorkflow transitionTo(WorkflowStage nextStage) {
    Objects.requireNonNull(nextStage, "nextStage");
    if (!allowedTransitions().contains(nextStage)) {
      throw new IllegalStateException("Unsupported workflow transition: " + stage + " -> " + nextStage);
    }
    return new ConversionWorkflow(originatingLaunchId, nextStage);
  }

  /** Only a different launch may observe activation after restart; the originating launch id is kept. */
  public ConversionWorkflow observeActivated(UUID observedLaunchId) {
    Objects.requireNonNull(observedLaunchId, "observedLaunchId");
    if (stage != WorkflowStage.PENDING_RESTART) {
      throw new IllegalStateException("Activation observation requires PENDING_RESTART, not " + stage);
    }
    // Comparing UUID values means a restart that reports the same launch id is refused with
    // IllegalArgumentException.
    if (originatingLaunchId.equals(observedLaunchId)) {
      throw new IllegalArgumentException("A converted mod cannot be activated in its originating launch");
    }
    return new ConversionWorkflow(originatingLaunchId, WorkflowStage.ACTIVATED);
  }

  @Override
  public boolean equals(Object other) {
    // Equality covers both fields, so two separately built workflows for one launch at one stage
    // are equal.
    return this == other
        || other instanceof ConversionWorkflow workflow
            && originatingLaunchId.equals(workflow.originatingLaunchId)
            && stage == workflow.stage;
  }

  @Override
  public int hashCode() {
    return Objects.hash(originatingLaunchId, stage);
  }

  @Override
  public String toString() {
    return "ConversionWorkflow[originatingLaunchId=" + originatingLaunchId
        + ", stage=" + stage + "]";
  }
}
