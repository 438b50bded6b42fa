package dev.raltelor.product.install;

/**
 * Explicit recovery choice for a retained transaction. The names are also written to receipts and
 * parsed back by other enums, so no other constant may exist.
 */
public enum RecoveryAction {
    RESUME,
    RESTORE
}
