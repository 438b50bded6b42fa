package dev.raltelor.runtime.compat.client;

import dev.raltelor.runtime.compat.UnsupportedCompatibilityException;

/** Maps only the reviewed legacy pack-format revision to the target pack format. */
public final class ResourcePackAdapter {
    private ResourcePackAdapter() {
    }

    /**
     * Only legacy format 6 is accepted, and it always maps to 15; any other value throws.
     */
    public static int targetFormat(int legacyFormat) {
        if (legacyFormat != 6) {
            throw new UnsupportedCompatibilityException("Resource format has no verified adapter: " + legacyFormat);
        }
        return 15;
    }
}
