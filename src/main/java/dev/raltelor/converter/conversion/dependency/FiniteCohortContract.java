/*
 * Lists the source archive hashes and class entry paths reviewed for the finite cohort contract;
 * CohortSourceInspector accepts an archive in finite scope only when reviewedHash matches its
 * hash.
 */
package dev.raltelor.converter.conversion.dependency;

import java.util.Map;
import java.util.Set;

/** Reviewed source archive hashes and class sets for the finite cohort contract. */
public final class FiniteCohortContract {

  public static final Map<String, String> REVIEWED = Map.of(
      "lb_cohort_library", "7ccceb72ef6d1518310b21253acf18cff0502e8f06a892758ea254ae799f5cd4",
      "lb_cohort_consumer", "a67a24e331c1d81b5e85ce267c9d55e622294f01134cdc9cca8cdcad76e7e8f1");
  public static final Map<String, Set<String>> CLASSES = Map.of(
      "lb_cohort_library", Set.of(
          "dev/raltelor/fixture/cohort/library/LibraryMod.class",
          "dev/raltelor/fixture/cohort/library/Score.class"),
      "lb_cohort_consumer", Set.of("dev/raltelor/fixture/cohort/consumer/ConsumerMod.class"));

  private FiniteCohortContract() {}

  /**
   * Matches against any listed hash, without regard to which artifact id it belongs to.
   */
  public static boolean reviewedHash(String sha256) {
    return REVIEWED.containsValue(sha256);
  }
}
