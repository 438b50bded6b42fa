/*
 * Computes the sorted list of adapter ids a plan needs: five base ids always, plus others switched
 * on by the content flags. Each id is checked through AdapterCatalog.require before the list is
 * returned.
 */
package dev.raltelor.runtime.compat;

import java.util.List;
import java.util.TreeSet;

public final class AdapterSelection {
    private AdapterSelection() {
    }

    public static List<String> required(
            boolean items,
            boolean blocks,
            boolean blockItems,
            boolean sounds,
            boolean creativeTabs) {
        // The TreeSet keeps ids sorted and unique. A plan with only blocks yields the five base
        // ids plus the two stone ids, seven in total.
        TreeSet<String> required = new TreeSet<>(List.of(
                "registry.simple-content.v1",
                "event.mod-bus.v1",
                "registry.mod-metadata.v1",
                "registry.mod-manifest.v1",
                "client.resource-pack.v1"));
        if (items) required.add("registry.item-properties.v1");
        if (blocks) {
            required.add("world.stone-properties.v1");
            required.add("world.stone-mining.v1");
        }
        if (blockItems) required.add("registry.block-item.v1");
        if (sounds) required.add("registry.sound-event.v1");
        if (creativeTabs) required.add("client.creative-tabs.v1");
        required.forEach(AdapterCatalog::require);
        return List.copyOf(required);
    }
}
