/*
 * Checks a map from item registry objects to tab names, turns each accepted name into a vanilla
 * creative tab key, and registers one listener on the given bus. When tab contents are built, that
 * listener adds each item whose stored key equals the key of the tab being built. All checks run
 * inside attach, so a rejected assignment throws before any listener exists.
 */
package dev.raltelor.runtime.compat.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegistryObject;

/** Maps the verified MISC and BUILDING_BLOCKS creative tab assignments to vanilla tab keys. */
public final class CreativeTabAdapter {
    private CreativeTabAdapter() {
    }

    public static void attach(IEventBus bus, Map<RegistryObject<Item>, String> assignments) {
        Objects.requireNonNull(bus, "bus");
        Objects.requireNonNull(assignments, "assignments");
        // LinkedHashMap keeps the iteration order of the caller's map, so items reach a tab in
        // that order.
        Map<RegistryObject<Item>, ResourceKey<CreativeModeTab>> tabs =
                new LinkedHashMap<>();
        assignments.forEach((item, tab) -> {
            Objects.requireNonNull(item, "item");
            // A null tab name also lands here, because equals on a string literal returns false
            // for null.
            if (!"MISC".equals(tab) && !"BUILDING_BLOCKS".equals(tab)) {
                throw new IllegalArgumentException("Only verified vanilla creative tab assignments are supported");
            }
            // Only "MISC" or "BUILDING_BLOCKS" reach this line: "MISC" maps to f_256968_, and the
            // other name maps to f_256788_.
            tabs.put(item, tab.equals("MISC") ? CreativeModeTabs.f_256968_ : CreativeModeTabs.f_256788_);
        });
        // The listener scans every stored entry for each tab build event and acts only on entries
        // whose key matches.
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> tabs.forEach((item, tab) -> {
            if (event.getTabKey().equals(tab)) {
                event.accept(item);
            }
        }));
    }
}
