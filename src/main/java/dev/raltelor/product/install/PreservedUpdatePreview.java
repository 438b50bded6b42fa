package dev.raltelor.product.install;

import dev.raltelor.converter.service.EngineError;

import java.util.Objects;
import java.util.Optional;

/** Read-only predecessor/replacement preflight; exactly one of identity and error is present. */
public record PreservedUpdatePreview(Optional<Identity> identity, Optional<EngineError> error) {

    /** The predecessor and replacement compared by the preflight. */
    public record Identity(
            String modId,
            String previousVersion,
            String replacementVersion,
            String previousArtifactSha256,
            String replacementArtifactSha256) {
        public Identity {
            Objects.requireNonNull(modId);
            Objects.requireNonNull(previousVersion);
            Objects.requireNonNull(replacementVersion);
            Objects.requireNonNull(previousArtifactSha256);
            Objects.requireNonNull(replacementArtifactSha256);
        }
    }

    public PreservedUpdatePreview {
        Objects.requireNonNull(identity);
        Objects.requireNonNull(error);
        if (identity.isPresent() == error.isPresent()) {
            throw new IllegalArgumentException("Exactly one of identity and error is required");
        }
    }

    /** A fresh preflight passed; this is not consent to update. */
    public boolean reviewed() {
        return identity.isPresent() && error.isEmpty();
    }
}
