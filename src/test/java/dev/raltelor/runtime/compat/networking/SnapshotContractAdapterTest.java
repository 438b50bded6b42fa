/*
 * Tests the static helpers of SnapshotContractAdapter. remapDescriptor rewrites the class names in
 * a method descriptor through a relocation map. It throws UnsupportedCompatibilityException for a
 * null map or for a legacy channel mapped to any target other than the one accepted here.
 * targetManifest yields manifest bytes that carry a profile and the given version, and bindingTree
 * must match the converter's network bindings.
 */
package dev.raltelor.runtime.compat.networking;

import dev.raltelor.converter.conversion.TransformationBindings;
import dev.raltelor.runtime.compat.UnsupportedCompatibilityException;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SnapshotContractAdapterTest {
    private static final String LEGACY = "net/minecraftforge/fml/network/simple/SimpleChannel";

    @Test
    void remapsOnlyTheReviewedNetworkRelocationAndBindsWhatTheConverterBinds() throws IOException {
        // This is the accepted relocation: only the L...; class reference changes, while the int
        // parameter and the void return pass through untouched.
        assertEquals("(Lnet/minecraftforge/network/simple/SimpleChannel;I)V", SnapshotContractAdapter.remapDescriptor(
                "(L" + LEGACY + ";I)V", Map.of(LEGACY, "net/minecraftforge/network/simple/SimpleChannel")));
        // The same source class mapped to a different target is refused, not applied.
        assertThrows(UnsupportedCompatibilityException.class, () -> SnapshotContractAdapter.remapDescriptor(
                "(L" + LEGACY + ";)V", Map.of(LEGACY, "net/minecraftforge/network/simple/OtherChannel")));
        // A null map is refused even for a descriptor that has no class reference to rewrite.
        assertThrows(UnsupportedCompatibilityException.class, () -> SnapshotContractAdapter.remapDescriptor("()V", null));

        // targetManifest's bytes must parse as a java.util.jar.Manifest.
        Manifest manifest = new Manifest(new ByteArrayInputStream(SnapshotContractAdapter.targetManifest("2.0.0")));
        assertEquals("network-snapshot-v1", manifest.getMainAttributes().getValue("RalteLor-Profile"));
        assertEquals("2.0.0", manifest.getMainAttributes().getValue("Implementation-Version"));
        // Ties the adapter to the converter: if either side's network bindings change, this
        // equality fails.
        assertEquals(TransformationBindings.forNetwork().bindingTree(), SnapshotContractAdapter.bindingTree());
    }
}
