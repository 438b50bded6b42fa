/*
 * Builds a score from a stepped class-count weight, the weights of recognized legacy features and
 * capped uplifts for distinct declared mod dependencies. It then raises the score to the highest
 * minimum implied by any recognized feature's complexity and caps it at 100. The Complexity in the
 * result is derived from that final score.
 */
package dev.raltelor.converter.analysis;

import dev.raltelor.converter.report.Complexity;
import dev.raltelor.converter.report.ThirdPartyDependency;
import dev.raltelor.converter.report.UnsupportedFeature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Converts recognized static features into a deterministic 0-100 risk score.
 * Class count adds a stepped weight, and declared mod dependencies add a capped
 * uplift; dependencies are collected in sets so record order never changes the result.
 */
public final class RiskScoreCalculator {
    public Result calculate(List<UnsupportedFeature> features,
            List<ThirdPartyDependency> dependencies, int classCount) {
        int score = classScopeWeight(classCount);
        int floor = 0;

        for (UnsupportedFeature feature : features) {
            LegacyFeatureId id;
            // valueOf throws IllegalArgumentException for an id that names no LegacyFeatureId
            // constant; such features add no weight and no floor.
            try {
                id = LegacyFeatureId.valueOf(feature.id());
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            // addExact makes an overflowing weight sum fail rather than wrap.
            score = Math.addExact(score, id.weight());
            floor = Math.max(floor, minimumScore(id.minimumComplexity()));
        }

        Set<String> required = new HashSet<>();
        Set<String> optional = new HashSet<>();
        for (ThirdPartyDependency dependency : dependencies) {
            // Only dependencies whose source is DECLARED_MOD count; any other source is skipped.
            if (!"DECLARED_MOD".equals(dependency.source())) {
                continue;
            }
            (dependency.mandatory() ? required : optional).add(dependency.identifier());
        }
        // Each distinct required id adds 4, up to 12, and each optional id adds 1, up to 3.
        // Example: 5 required and 2 optional ids add 12 + 2 = 14. An id listed both ways lands in
        // both sets.
        score += Math.min(12, required.size() * 4);
        score += Math.min(3, optional.size());
        // The floor is applied after the uplifts and before the cap. Example: a score of 20 with a
        // COMPLEX feature becomes 35.
        score = Math.max(score, floor);
        score = Math.min(100, score);
        return new Result(score, Complexity.fromRiskScore(score));
    }

    /**
     * Steps: up to 25 classes gives 0, 26 to 100 gives 3, 101 to 300 gives 6, and anything above
     * gives 10; zero or negative counts give 0.
     */
    private static int classScopeWeight(int classCount) {
        if (classCount <= 25) {
            return 0;
        }
        if (classCount <= 100) {
            return 3;
        }
        if (classCount <= 300) {
            return 6;
        }
        return 10;
    }

    /**
     * Minimum score a feature's complexity forces on the total; the highest one seen across all
     * features wins.
     */
    private static int minimumScore(Complexity complexity) {
        return switch (complexity) {
            case SIMPLE -> 0;
            case MODERATE -> 15;
            case COMPLEX -> 35;
            case EXTREME -> 60;
        };
    }

    public record Result(int riskScore, Complexity complexity) { }
}
