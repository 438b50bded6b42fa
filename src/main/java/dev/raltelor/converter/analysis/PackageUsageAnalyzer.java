package dev.raltelor.converter.analysis;

import dev.raltelor.converter.bytecode.ArchiveReferenceInventory;
import dev.raltelor.converter.bytecode.BytecodeReference;

import java.util.List;
import java.util.TreeSet;

/** Builds the set of source packages observed in bounded bytecode inventory samples. */
public final class PackageUsageAnalyzer {
    /** Maximum packages retained from one analyzed inventory. */
    public static final int PACKAGE_LIMIT = 256;

    /** Extracts packages from definitions and reference samples. */
    public Result analyze(ArchiveReferenceInventory inventory) {
        TreeSet<String> packages = new TreeSet<>();
        // An incomplete index or sample set marks the result truncated even if every package seen
        // is kept.
        boolean truncated = !inventory.definitionIndexComplete()
                || !inventory.referenceSamplesComplete();
        for (String owner : inventory.definitions().owners()) {
            truncated |= !retain(packages, packageName(owner));
        }
        for (BytecodeReference reference : inventory.references().samples()) {
            truncated |= !retain(packages, packageName(reference.owner()));
        }
        return new Result(List.copyOf(packages), truncated);
    }

    private static boolean retain(TreeSet<String> packages, String packageName) {
        // Default-package owners give a blank name; skipping them is not a truncation.
        if (packageName.isBlank()) {
            return true;
        }
        packages.add(packageName);
        // Keeps the PACKAGE_LIMIT lexicographically smallest names; false reports that one was
        // dropped.
        if (packages.size() <= PACKAGE_LIMIT) {
            return true;
        }
        packages.pollLast();
        return false;
    }

    private static String packageName(String owner) {
        // Example: "a/b/C" gives "a.b"; "C" or "/C" gives "". An array owner gives "" too.
        if (owner.startsWith("[")) return "";
        int separator = owner.lastIndexOf('/');
        return separator <= 0 ? "" : owner.substring(0, separator).replace('/', '.');
    }

    /** Bounded package names plus a sampling-completeness qualifier. */
    public record Result(List<String> packages, boolean truncated) {
        public Result {
            packages = List.copyOf(packages);
        }
    }
}
