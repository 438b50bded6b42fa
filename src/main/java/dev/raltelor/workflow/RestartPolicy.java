/*
 * Chooses between an automatic restart and applying then closing for a manual relaunch. Automatic
 * restart is chosen only when verified provider evidence is present and its validated context
 * equals the current one. The records check their own fields on construction: identifiers through
 * requireIdentifier, and Decision also checks that action, reason and provider id agree. A
 * contradictory decision cannot be built.
 */
package dev.raltelor.workflow;

import java.util.Objects;
import java.util.Optional;

/** Conservative restart choice. Automatic restart succeeds only for exact validated context. */
public final class RestartPolicy {
  private RestartPolicy() {}

  public static Decision decide(
      RestartContext currentContext,
      Optional<VerifiedProviderEvidence> verifiedProvider) {
    Objects.requireNonNull(currentContext, "currentContext");
    Objects.requireNonNull(verifiedProvider, "verifiedProvider");
    if (verifiedProvider.isEmpty()) {
      // No evidence means a manual relaunch with no provider id.
      return new Decision(Action.APPLY_AND_CLOSE, Reason.NO_VERIFIED_PROVIDER, Optional.empty());
    }
    VerifiedProviderEvidence evidence = verifiedProvider.orElseThrow();
    // Record equality compares all nine components, so even a single differing value, such as
    // forgeVersion, gives CONTEXT_MISMATCH.
    if (!currentContext.equals(evidence.validatedContext())) {
      return new Decision(Action.APPLY_AND_CLOSE, Reason.CONTEXT_MISMATCH, Optional.empty());
    }
    return new Decision(
        Action.AUTOMATIC_RESTART,
        Reason.EXACT_CONTEXT_VERIFIED,
        Optional.of(evidence.providerId()));
  }

  public enum Action {
    /**
     * Each action carries the label key that labelKey returns for display.
     */
    AUTOMATIC_RESTART("raltelor.restart.apply_and_restart"),
    APPLY_AND_CLOSE("raltelor.restart.apply_and_close");

    private final String labelKey;

    Action(String labelKey) {
      this.labelKey = labelKey;
    }

    public String labelKey() {
      return labelKey;
    }
  }

  public enum Reason {
    NO_VERIFIED_PROVIDER,
    CONTEXT_MISMATCH,
    EXACT_CONTEXT_VERIFIED
  }

  /** Immutable comparison fields for one current launch context. */
  public record RestartContext(
      String launcherId,
      String launcherVersion,
      String platformId,
      String installationId,
      String minecraftVersion,
      String forgeVersion,
      int javaFeatureVersion,
      String bridgeVersion,
      String configurationFingerprint) {
    /**
     * Each string component is checked and kept unchanged, so null, blank, padded or
     * control-bearing values throw before the record exists.
     */
    public RestartContext {
      launcherId = requireIdentifier(launcherId, "launcherId");
      launcherVersion = requireIdentifier(launcherVersion, "launcherVersion");
      platformId = requireIdentifier(platformId, "platformId");
      installationId = requireIdentifier(installationId, "installationId");
      minecraftVersion = requireIdentifier(minecraftVersion, "minecraftVersion");
      forgeVersion = requireIdentifier(forgeVersion, "forgeVersion");
      bridgeVersion = requireIdentifier(bridgeVersion, "bridgeVersion");
      configurationFingerprint =
          requireIdentifier(configurationFingerprint, "configurationFingerprint");
      // Zero or a negative feature version is rejected; there is no upper limit.
      if (javaFeatureVersion < 1) {
        throw new IllegalArgumentException("javaFeatureVersion must be positive");
      }
    }
  }

  /** A provider identity plus the exact context rechecked on the restart side. */
  public record VerifiedProviderEvidence(
      String providerId,
      RestartContext validatedContext,
      String validationReference) {
    public VerifiedProviderEvidence {
      providerId = requireIdentifier(providerId, "providerId");
      // The context is only null-checked here because its own constructor has already validated
      // its fields.
      Objects.requireNonNull(validatedContext, "validatedContext");
      validationReference = requireIdentifier(validationReference, "validationReference");
    }
  }

  public record Decision(
      Action action,
      Reason reason,
      Optional<String> providerId) {
    public Decision {
      Objects.requireNonNull(action, "action");
      Objects.requireNonNull(reason, "reason");
      Objects.requireNonNull(providerId, "providerId");
      // AUTOMATIC_RESTART needs EXACT_CONTEXT_VERIFIED and a provider id. APPLY_AND_CLOSE accepts
      // the other two reasons and no id, so every combination decide produces passes.
      if (action == Action.AUTOMATIC_RESTART
          && (reason != Reason.EXACT_CONTEXT_VERIFIED || providerId.isEmpty())) {
        throw new IllegalArgumentException("Automatic restart requires exact-context provider evidence");
      }
      if (action == Action.APPLY_AND_CLOSE
          && (reason == Reason.EXACT_CONTEXT_VERIFIED || providerId.isPresent())) {
        throw new IllegalArgumentException("Manual relaunch must not claim a verified provider");
      }
      // A present provider id is held to the same identifier rules as the evidence fields.
      providerId.ifPresent(id -> requireIdentifier(id, "providerId"));
    }

    public String labelKey() {
      return action.labelKey();
    }
  }

  /**
   * Rejects null with NullPointerException, and rejects blank text, leading or trailing
   * whitespace, more than 256 UTF-16 chars, or any ISO control character. For example, " id" fails
   * the strip comparison and "a\tb" fails the control check.
   */
  private static String requireIdentifier(String value, String field) {
    Objects.requireNonNull(value, field);
    if (value.isBlank()
        || !value.equals(value.strip())
        || value.length() > 256
        || value.chars().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException(
          field + " must be a nonblank bounded identifier without controls");
    }
    return value;
  }
}
