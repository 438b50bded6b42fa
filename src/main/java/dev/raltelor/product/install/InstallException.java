package dev.raltelor.product.install;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/** Installation refused before an observable result exists; carries an engine-style diagnostic. */
public final class InstallException extends Exception {
    private final String code;
    private final String remediation;
    private final Optional<Path> transaction;
    private final Optional<Path> installed;

    public InstallException(String code, String message, String remediation,
                            Optional<Path> transaction, Optional<Path> installed) {
        super(Objects.requireNonNull(message));
        // Callers turn this into an EngineError, so the code must already follow its grammar.
        if (code == null || !code.matches("[A-Z][A-Z0-9_]{0,79}")) {
            throw new IllegalArgumentException("Invalid install error code");
        }
        this.code = code;
        this.remediation = Objects.requireNonNull(remediation);
        this.transaction = Objects.requireNonNull(transaction);
        this.installed = Objects.requireNonNull(installed);
    }

    public String code() { return code; }

    public String remediation() { return remediation; }

    public Optional<Path> transaction() { return transaction; }

    public Optional<Path> installed() { return installed; }
}
