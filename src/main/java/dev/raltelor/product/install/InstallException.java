package dev.raltelor.product.install;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/** Installation refused before an observable result exists; carries an engine-style diagnostic. */
public final class InstallException extends Exception {
    private final String code;
    private final String remediation;
    private final Optional<Path> transaction;

    /** Callers turn code and remediation into an EngineError; nothing reads installed. */
    public InstallException(String code, String message, String remediation,
                            Optional<Path> transaction, Optional<Path> installed) {
        super(Objects.requireNonNull(message));
        this.code = Objects.requireNonNull(code);
        this.remediation = Objects.requireNonNull(remediation);
        this.transaction = Objects.requireNonNull(transaction);
    }

    public String code() { return code; }

    public String remediation() { return remediation; }

    public Optional<Path> transaction() { return transaction; }
}
