/*
 * Enumerates five inventory classifications, from candidate to duplicate.
 */
package dev.raltelor.product.controller;

public enum InventoryKind { CANDIDATE, INCOMPATIBLE, INVALID, ALREADY_CONVERTED, DUPLICATE }
