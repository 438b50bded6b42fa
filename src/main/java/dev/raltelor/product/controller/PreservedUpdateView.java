package dev.raltelor.product.controller;

import dev.raltelor.product.install.PreservedUpdatePreview;

import java.util.Optional;

/** Update review snapshot: selection, preview and the underlying install observation. */
public record PreservedUpdateView(
    Optional<PreservedUpdateSelection> selection,
    Optional<PreservedUpdatePreview> preview,
    PreservedInstallView observation) {}
