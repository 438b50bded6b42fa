package dev.raltelor.workflow;

import static dev.raltelor.workflow.WorkflowStage.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.raltelor.workflow.RestartPolicy.*;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ConversionWorkflowTest {
  private static final UUID LAUNCH = UUID.randomUUID();
  private static final List<WorkflowStage> PATH =
      List.of(ANALYZING, ANALYZED, CONVERTING, VALIDATING, READY_TO_APPLY, APPLYING, PENDING_RESTART);

  @Test
  void walksFromDiscoveryToActivationObservedByLaterLaunch() {
    ConversionWorkflow workflow = ConversionWorkflow.discovered(LAUNCH);
    for (WorkflowStage next : PATH) {
      workflow = workflow.transitionTo(next);
      assertEquals(next, workflow.stage());
    }
    ConversionWorkflow activated = workflow.observeActivated(UUID.randomUUID());
    assertEquals(ACTIVATED, activated.stage());
    assertEquals(LAUNCH, activated.originatingLaunchId());
    assertTrue(activated.allowedTransitions().isEmpty());
  }

  @Test
  void illegalMovesAreRefused() {
    ConversionWorkflow discovered = ConversionWorkflow.discovered(LAUNCH);
    assertThrows(IllegalStateException.class, () -> discovered.transitionTo(CONVERTING));
    assertThrows(IllegalStateException.class, () -> discovered.transitionTo(DISCOVERED));
    ConversionWorkflow applying = at(APPLYING);
    assertThrows(IllegalStateException.class, () -> applying.transitionTo(FAILED));
    assertThrows(IllegalStateException.class, () -> applying.transitionTo(CANCELLED));
    assertThrows(IllegalStateException.class, () -> at(ANALYZED).transitionTo(BLOCKED));
    // PENDING_RESTART and the terminal stages refuse every move, and nothing reaches ACTIVATED directly.
    for (ConversionWorkflow stopped : List.of(at(PENDING_RESTART), applying.transitionTo(RECOVERY_REQUIRED),
        discovered.transitionTo(FAILED), discovered.transitionTo(CANCELLED), at(CONVERTING).transitionTo(BLOCKED))) {
      for (WorkflowStage next : WorkflowStage.values()) {
        assertThrows(IllegalStateException.class, () -> stopped.transitionTo(next), stopped + " -> " + next);
      }
    }
    for (WorkflowStage from : PATH)
      assertThrows(IllegalStateException.class, () -> at(from).transitionTo(ACTIVATED), from.name());
  }

  @Test
  void activationOnlyFromPendingRestartInAnotherLaunch() {
    ConversionWorkflow pending = at(PENDING_RESTART);
    assertThrows(IllegalArgumentException.class, () -> pending.observeActivated(LAUNCH));
    assertThrows(IllegalStateException.class, () -> at(APPLYING).observeActivated(UUID.randomUUID()));
    ConversionWorkflow activated = pending.observeActivated(UUID.randomUUID());
    assertThrows(IllegalStateException.class, () -> activated.observeActivated(UUID.randomUUID()));
  }

  @Test
  void restartPolicyRestartsAutomaticallyOnlyForExactContext() {
    Decision none = RestartPolicy.decide(context("launcher", 17), Optional.empty());
    assertEquals(List.of(Action.APPLY_AND_CLOSE, Reason.NO_VERIFIED_PROVIDER, Optional.empty()),
        List.of(none.action(), none.reason(), none.providerId()));
    assertEquals("raltelor.restart.apply_and_close", none.labelKey());
    VerifiedProviderEvidence evidence = new VerifiedProviderEvidence("provider", context("launcher", 17), "ref-1");
    for (RestartContext other : List.of(context("launcher", 21), context("other", 17))) {
      Decision mismatch = RestartPolicy.decide(other, Optional.of(evidence));
      assertEquals(List.of(Action.APPLY_AND_CLOSE, Reason.CONTEXT_MISMATCH, Optional.empty()),
          List.of(mismatch.action(), mismatch.reason(), mismatch.providerId()));
    }
    Decision exact = RestartPolicy.decide(context("launcher", 17), Optional.of(evidence));
    assertEquals(List.of(Action.AUTOMATIC_RESTART, Reason.EXACT_CONTEXT_VERIFIED, Optional.of("provider")),
        List.of(exact.action(), exact.reason(), exact.providerId()));
    assertEquals("raltelor.restart.apply_and_restart", exact.labelKey());
  }

  @Test
  void restartPolicyRefusesMalformedOrInconsistentValues() {
    for (String bad : List.of("", "  ", " id", "id ", "a\u0007b", "x".repeat(257))) {
      assertThrows(IllegalArgumentException.class, () -> context(bad, 17), "[" + bad + "]");
      assertThrows(IllegalArgumentException.class, () -> new VerifiedProviderEvidence(bad, context("l", 17), "r"));
      assertThrows(IllegalArgumentException.class, () -> new Decision(Action.AUTOMATIC_RESTART, Reason.EXACT_CONTEXT_VERIFIED, Optional.of(bad)));
    }
    assertEquals(256, context("x".repeat(256), 17).launcherId().length());
    assertThrows(IllegalArgumentException.class, () -> context("launcher", 0));
    assertThrows(NullPointerException.class, () -> RestartPolicy.decide(context("l", 17), null));
    assertThrows(IllegalArgumentException.class, () -> new Decision(Action.AUTOMATIC_RESTART, Reason.CONTEXT_MISMATCH, Optional.of("p")));
    assertThrows(IllegalArgumentException.class, () -> new Decision(Action.AUTOMATIC_RESTART, Reason.EXACT_CONTEXT_VERIFIED, Optional.empty()));
    assertThrows(IllegalArgumentException.class, () -> new Decision(Action.APPLY_AND_CLOSE, Reason.EXACT_CONTEXT_VERIFIED, Optional.empty()));
    assertThrows(IllegalArgumentException.class, () -> new Decision(Action.APPLY_AND_CLOSE, Reason.NO_VERIFIED_PROVIDER, Optional.of("p")));
  }

  private static ConversionWorkflow at(WorkflowStage target) {
    ConversionWorkflow workflow = ConversionWorkflow.discovered(LAUNCH);
    for (int i = 0; workflow.stage() != target; i++) {
      workflow = workflow.transitionTo(PATH.get(i));
    }
    return workflow;
  }

  private static RestartContext context(String launcherId, int javaFeatureVersion) {
    return new RestartContext(launcherId, "1.0", "linux", "inst-1", "1.20.1", "47.2.0", javaFeatureVersion, "0.1.0", "cfg-abc");
  }
}
