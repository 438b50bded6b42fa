package dev.raltelor.converter.archive;

import java.util.Locale;

/** Recognizes filenames that become interpreted as Mixin JSON configurations. */
public final class ArchiveEntryClassifier {
    private ArchiveEntryClassifier() {
    }

    /**
     * Matching uses only the last path segment and ignores case, so "dir/Foo.MIXINS.JSON" matches
     * and directory names have no effect. A null name throws NullPointerException.
     */
    public static boolean isMixinConfiguration(String entryName) {
        String normalized = entryName.toLowerCase(Locale.ROOT);
        int separator = normalized.lastIndexOf('/');
        String fileName = separator >= 0 ? normalized.substring(separator + 1) : normalized;
        // Refmaps are excluded before the positive tests, so "mixins.refmap.json" is rejected even
        // though it starts with "mixins.".
        if (!fileName.endsWith(".json") || fileName.endsWith(".refmap.json")) {
            return false;
        }
        // Accepts "mixins.*.json" as well as the "name.mixins.json" and
        // "name.mixin.json" double-extension forms; refmaps are excluded above.
        return fileName.startsWith("mixins.")
                || fileName.endsWith(".mixins.json")
                || fileName.endsWith(".mixin.json");
    }
}
