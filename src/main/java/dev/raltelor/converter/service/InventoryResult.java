/*
 * Lists the results of a directory scan. Each entry holds a path, an optional fingerprint, its
 * declared mods, a source profile, a complexity, a risk score, a duplicate flag, an optional error
 * and an already-converted flag. The lists are copied on construction, and withDuplicate returns a
 * new entry that differs only in the duplicate flag.
 */
package dev.raltelor.converter.service;

import dev.raltelor.converter.report.Complexity;
import dev.raltelor.converter.report.InputFingerprint;
import dev.raltelor.converter.report.ModDeclaration;
import dev.raltelor.converter.report.SourceProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record InventoryResult(Path directory, List<Entry> entries, boolean truncated) {
    public InventoryResult {
        Objects.requireNonNull(directory, "directory");
        // Copying makes the stored list independent of the caller's list; a null list or null
        // element throws.
        entries = List.copyOf(entries);
    }

    public record Entry(
            Path path,
            Optional<InputFingerprint> fingerprint,
            List<ModDeclaration> mods,
            SourceProfile sourceProfile,
            Complexity complexity,
            int riskScore,
            boolean duplicateModId,
            Optional<EngineError> error,
            boolean alreadyConverted) {

        /**
         * Convenience form for entries not yet known to be converted; it sets alreadyConverted to
         * false.
         */
        public Entry(
                Path path,
                Optional<InputFingerprint> fingerprint,
                List<ModDeclaration> mods,
                SourceProfile sourceProfile,
                Complexity complexity,
                int riskScore,
                boolean duplicateModId,
                Optional<EngineError> error) {
            this(path, fingerprint, mods, sourceProfile, complexity, riskScore, duplicateModId, error, false);
        }

        public Entry {
            Objects.requireNonNull(path, "path");
            Objects.requireNonNull(fingerprint, "fingerprint");
            // Copied like entries above, so a null mods list throws.
            mods = List.copyOf(mods);
            Objects.requireNonNull(sourceProfile, "sourceProfile");
            Objects.requireNonNull(complexity, "complexity");
            Objects.requireNonNull(error, "error");
            // The score must lie between 0 and 100 inclusive, so -1 and 101 both throw.
            if (riskScore < 0 || riskScore > 100) {
                throw new IllegalArgumentException("Invalid risk score");
            }
        }

        /**
         * Every other field, including alreadyConverted, is carried over; a duplicate flag is
         * typically set after all entries are collected.
         */
        Entry withDuplicate(boolean duplicate) {
            return new Entry(path, fingerprint, mods, sourceProfile, complexity, riskScore, duplicate, error,
                    alreadyConverted);
        }
    }
}
