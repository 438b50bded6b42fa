/*
 * Pairs a converted flag with the conversion's report tree.
 */
package dev.raltelor.converter.conversion;

import java.util.Map;

public record ConversionResult(boolean converted, Map<String, Object> report) {}
