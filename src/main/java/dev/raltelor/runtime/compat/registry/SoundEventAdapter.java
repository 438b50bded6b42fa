package dev.raltelor.runtime.compat.registry;

import dev.raltelor.runtime.compat.UnsupportedCompatibilityException;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** Creates the variable-range sound event of a local sound alias. */
public final class SoundEventAdapter {
    private SoundEventAdapter() {
    }

    /**
     * Takes "namespace:path" in the plan's grammar: a mod namespace other than the reserved
     * ones, and a path of [a-z0-9_./-] with no empty, "." or ".." segment.
     */
    public static SoundEvent create(String resourceLocation) {
        int colon = resourceLocation == null ? -1 : resourceLocation.indexOf(':');
        String namespace = colon < 0 ? "" : resourceLocation.substring(0, colon);
        String path = colon < 0 ? "" : resourceLocation.substring(colon + 1);
        // split with -1 keeps trailing empty segments, so "a/" and "a//b" fail like "/a".
        List<String> segments = List.of(path.split("/", -1));
        if (!namespace.matches("[a-z][a-z0-9_]{1,63}")
                || Set.of("minecraft", "forge", "raltelor_runtime").contains(namespace)
                || path.length() > 256 || !path.matches("[a-z0-9_./-]+")
                || segments.contains("") || segments.contains(".") || segments.contains("..")) {
            throw new UnsupportedCompatibilityException("Sound location must be a valid local resource location");
        }
        return SoundEvent.m_262824_(new ResourceLocation(resourceLocation));
    }
}
