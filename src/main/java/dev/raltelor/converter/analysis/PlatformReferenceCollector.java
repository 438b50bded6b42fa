/*
 * Counts bytecode references whose owner starts with a platform prefix, in two separate groups:
 * one for net/minecraft/ and com/mojang/, one for net/minecraftforge/. Each reference given to
 * accept is offered to both groups. A collector can be filled for one class and then folded into a
 * longer-lived one with merge, and merge applies the same caps as accept. A snapshot builds a
 * ReferenceSummary from one group, using the JAR's own class definitions to drop samples and to
 * decide whether the summary counts as complete.
 */
package dev.raltelor.converter.analysis;

import dev.raltelor.converter.bytecode.BytecodeDefinitionIndex;
import dev.raltelor.converter.bytecode.BytecodeReference;
import dev.raltelor.converter.report.ReferenceSummary;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Collects bounded, sorted samples of direct platform references without letting the sample size
 * or the number of sampling attempts grow with the JAR.
 */
public final class PlatformReferenceCollector {
    /**
     * Most samples one group keeps; once a new sample pushes the set past this size, the greatest
     * sample in sort order is dropped.
     */
    public static final int SAMPLE_LIMIT = 256;
    /**
     * Number of matching references per group that are offered to the sample set; later matches
     * are still counted in occurrences but are never sampled.
     */
    public static final int SAMPLE_ATTEMPT_LIMIT = 4_096;

    private final MutablePrefixGroup minecraft = new MutablePrefixGroup("net/minecraft/", "com/mojang/");
    private final MutablePrefixGroup forge = new MutablePrefixGroup("net/minecraftforge/");

    public void accept(BytecodeReference reference) {
        Objects.requireNonNull(reference, "reference");
        minecraft.accept(reference);
        forge.accept(reference);
    }

    public void merge(PlatformReferenceCollector other) {
        Objects.requireNonNull(other, "other");
        minecraft.merge(other.minecraft);
        forge.merge(other.forge);
    }

    public ReferenceSummary minecraft(BytecodeDefinitionIndex definitions) {
        return minecraft.snapshot(definitions);
    }

    public ReferenceSummary forge(BytecodeDefinitionIndex definitions) {
        return forge.snapshot(definitions);
    }

    /**
     * Holds the state of one prefix group. occurrences counts every match, while samplingAttempts
     * counts only the matches offered to samples and never exceeds SAMPLE_ATTEMPT_LIMIT.
     */
    private static final class MutablePrefixGroup {
        private final List<String> prefixes;
        private long occurrences;
        private int samplingAttempts;
        private final TreeSet<BytecodeReference> samples = new TreeSet<>();
        private boolean truncated;

        private MutablePrefixGroup(String... prefixes) {
            this.prefixes = List.of(prefixes);
        }

        private void accept(BytecodeReference reference) {
            if (!matches(reference.owner())) {
                return;
            }
            // addExact throws ArithmeticException on long overflow instead of wrapping to a
            // negative count.
            occurrences = Math.addExact(occurrences, 1L);
            // When the attempt budget is spent, the match is counted and the group is flagged
            // truncated, but nothing is sampled.
            if (samplingAttempts == SAMPLE_ATTEMPT_LIMIT) {
                truncated = true;
                return;
            }
            samplingAttempts++;
            // The sample stores the bounded form of the reference, and the flag records whether
            // the reference itself needed shortening.
            BytecodeReference bounded = reference.boundedForReport();
            truncated |= reference.requiresReportTruncation();
            // A duplicate makes add return false, so it never evicts anything. With 256 samples, a
            // new one brings the size to 257 and pollLast removes the greatest, which may be the
            // newcomer.
            if (samples.add(bounded) && samples.size() > SAMPLE_LIMIT) {
                samples.pollLast();
                truncated = true;
            }
        }

        private ReferenceSummary snapshot(BytecodeDefinitionIndex definitions) {
            Set<String> owners = definitions.owners();
            // If the JAR defines a class under this group's prefixes, the summary is marked
            // truncated and is not reported complete.
            boolean shadowedPlatformOwner = owners.stream().anyMatch(this::matches);
            // Samples whose owner class is defined inside the JAR are left out, so only external
            // platform references remain.
            List<BytecodeReference> externalSamples = samples.stream()
                    .filter(reference -> !owners.contains(reference.owner()))
                    .toList();
            return new ReferenceSummary(occurrences, externalSamples,
                    truncated || shadowedPlatformOwner,
                    !shadowedPlatformOwner && definitions.complete());
        }

        private boolean matches(String owner) {
            for (String prefix : prefixes) {
                if (owner.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Sums occurrences, then spends only this group's remaining attempt budget on the other
         * group's samples. Example: 4000 attempts here and 200 in other leaves 96 available, so
         * samplingAttempts becomes 4096, at most 96 samples are taken, and the group is marked
         * truncated.
         */
        private void merge(MutablePrefixGroup other) {
            occurrences = Math.addExact(occurrences, other.occurrences);
            truncated |= other.truncated;

            int availableAttempts = SAMPLE_ATTEMPT_LIMIT - samplingAttempts;
            if (other.samplingAttempts > availableAttempts) {
                truncated = true;
            }
            int retainedAttempts = Math.min(availableAttempts, other.samplingAttempts);
            samplingAttempts += retainedAttempts;

            int retainedSamples = 0;
            // The other set iterates in ascending order, so when the budget cuts the loop short,
            // the smallest samples are the ones merged.
            for (BytecodeReference sample : other.samples) {
                if (retainedSamples == retainedAttempts) {
                    break;
                }
                retainedSamples++;
                if (samples.add(sample) && samples.size() > SAMPLE_LIMIT) {
                    samples.pollLast();
                    truncated = true;
                }
            }
        }
    }
}
