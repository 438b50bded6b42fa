/*
 * Immutable, size-bounded snapshot of a cohort inspection for display: the explicitly selected
 * inputs, per-source mod summaries, at most two output candidates and a capped diagnostic list.
 * review builds the REVIEW state from one to four inventory entries, state switches status while
 * keeping only the inputs, and from folds a planner result into STATIC_PAIR_VALIDATED or BLOCKED.
 * Every text taken from outside passes through ConversionController.safeText before it is stored.
 * The compact constructor enforces the caps and rejects candidates unless the status is
 * STATIC_PAIR_VALIDATED, so a blocked or running view never carries target artifacts.
 */
package dev.raltelor.product.controller;

import dev.raltelor.converter.conversion.CohortTargetPlanner;
import dev.raltelor.converter.service.EngineError;
import dev.raltelor.converter.service.InventoryResult;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record CohortInspectionView(Status status,
                                   List<Input> inputs,
                                   List<Source> sources,
                                   List<Candidate> candidates,
                                   List<Diagnostic> diagnostics,
                                   int omittedDiagnostics,
                                   Optional<Path> report,
                                   Optional<EngineError> error) {
    /**
     * MAX_INPUTS caps both inputs and sources, and MAX_DIAGNOSTICS is also the cut-off used by
     * from when it fills omittedDiagnostics.
     */
    public static final int SCHEMA_VERSION = 1, MAX_INPUTS = 4, MAX_DIAGNOSTICS = 32;
    public enum Status { NOT_REQUESTED, REVIEW, RUNNING, STATIC_PAIR_VALIDATED, BLOCKED, FAILED, CANCELLED }
    public record Input(String artifactId, Path path, Optional<String> sha256, String observedIdentity) {}
    public record Dependency(String modId, boolean mandatory, String range, String side, String ordering) {}
    /**
     * The dependency list is copied before its size check, so a Source holds at most 64 entries
     * and later changes to the caller's list do not reach it.
     */
    public record Source(String artifactId, String modId, String version, int classes, boolean linkageChecked,
                         List<Dependency> dependencies) { public Source { dependencies = List.copyOf(dependencies); if (dependencies.size() > 64) throw new IllegalArgumentException("Dependency summary limit"); } }
    public record Candidate(String artifactId, String modId, String sha256, long bytes) {}
    public record Diagnostic(String artifactId, String code, String message, String remediation) {}
    /**
     * The Optionals must be non-null, and the lists are copied, so the record stays unmodifiable
     * after construction.
     */
    public CohortInspectionView {
        Objects.requireNonNull(status); Objects.requireNonNull(report); Objects.requireNonNull(error);
        inputs = List.copyOf(inputs); sources = List.copyOf(sources); candidates = List.copyOf(candidates); diagnostics = List.copyOf(diagnostics);
        // The cap of two candidates matches a validated static pair; any list over its cap, or a
        // negative omitted count, rejects the whole view.
        if (inputs.size() > MAX_INPUTS || sources.size() > MAX_INPUTS || candidates.size() > 2 || diagnostics.size() > MAX_DIAGNOSTICS || omittedDiagnostics < 0) throw new IllegalArgumentException("Cohort display bounds exceeded");
        // Any status other than STATIC_PAIR_VALIDATED must have an empty candidate list, even if
        // the planner produced some.
        if (status != Status.STATIC_PAIR_VALIDATED && !candidates.isEmpty()) throw new IllegalArgumentException("No partial target approval");
    }
    public static CohortInspectionView notRequested(){return new CohortInspectionView(Status.NOT_REQUESTED,List.of(),List.of(),List.of(),List.of(),0,Optional.empty(),Optional.empty());}
    /**
     * Artifact ids come from the running list size, so entries are named input-1 to input-4 in
     * selection order. The observed identity joins at most four "modId version" pairs, for example
     * "a 1.0, b 2.0", and is "?" when the entry lists no mods. The hash is present only when the
     * entry has a fingerprint.
     */
    public static CohortInspectionView review(List<InventoryResult.Entry> selected){
        if (selected.isEmpty()||selected.size()>MAX_INPUTS) throw new IllegalArgumentException("Select 1..4 explicit inputs");
        ArrayList<Input> inputs=new ArrayList<>();
        for (var e:selected) inputs.add(new Input("input-"+(inputs.size()+1),e.path(),e.fingerprint().map(f->f.sha256()),safe(e.mods().stream().limit(4).map(m->m.modId()+" "+m.version()).reduce((a,b)->a+", "+b).orElse("?"))));
        return new CohortInspectionView(Status.REVIEW,inputs,List.of(),List.of(),List.of(),0,Optional.empty(),Optional.empty());
    }
    /**
     * Clears sources, candidates, diagnostics and the report and keeps only the inputs, so the
     * result passes the candidate rule for every status.
     */
    CohortInspectionView state(Status next, Optional<EngineError> error){return new CohortInspectionView(next,inputs,List.of(),List.of(),List.of(),0,Optional.empty(),error);}
    /**
     * Only the inputs of the selected view are reused; everything else is rebuilt from the planner
     * result, and the status follows result.validated().
     */
    static CohortInspectionView from(CohortInspectionView selected, CohortTargetPlanner.Result result, Path report, Optional<EngineError> error){
        var sources=result.source().artifacts().stream().map(a->new Source(a.id(),safe(a.mod().modId()),safe(a.mod().version()),a.classes().size(),result.source().linkage().containsKey(a.id()),a.mod().dependencies().stream().map(d->new Dependency(safe(d.modId()),d.mandatory(),safe(d.versionRange()),d.side().name(),d.ordering().name())).toList())).toList();
        var candidates=result.candidates().stream().map(a->new Candidate(a.artifactId(),safe(a.modId()),a.sha256(),a.bytes())).toList();
        // Diagnostics are gathered in a fixed order: per-artifact source errors, source graph
        // problems, planner errors with an empty artifact id, then target graph problems.
        ArrayList<Diagnostic> diagnostics=new ArrayList<>();
        result.source().diagnostics().forEach(d->diagnostics.add(diagnostic(d.artifactId(),d.error())));
        // Graph diagnostics have no remediation text, so that slot is filled with a dependency
        // line such as "a -> b requires [1,2); found 3".
        result.source().graph().ifPresent(g->g.diagnostics().forEach(d->diagnostics.add(new Diagnostic(safe(d.artifactId()),safe(d.code()),safe(d.message()),safe(d.ownerModId()+" -> "+d.dependencyModId()+" requires "+d.requestedRange()+"; found "+d.actualVersion())))));
        result.diagnostics().forEach(d->diagnostics.add(diagnostic("",d)));
        result.targetGraph().ifPresent(g->g.diagnostics().forEach(d->diagnostics.add(new Diagnostic(safe(d.artifactId()),safe(d.code()),safe(d.message()),safe(d.ownerModId()+" -> "+d.dependencyModId()+" requires "+d.requestedRange()+"; found "+d.actualVersion())))));
        // With 40 collected diagnostics, the first 32 are kept and omittedDiagnostics is 8; below
        // the cap, Math.max keeps the count at 0.
        return new CohortInspectionView(result.validated()?Status.STATIC_PAIR_VALIDATED:Status.BLOCKED,selected.inputs(),sources,candidates,diagnostics.stream().limit(MAX_DIAGNOSTICS).toList(),Math.max(0,diagnostics.size()-MAX_DIAGNOSTICS),Optional.of(report),error);
    }
    private static Diagnostic diagnostic(String artifact, EngineError error){return new Diagnostic(safe(artifact),safe(error.code()),safe(error.message()),safe(error.remediation()));}
    private static String safe(String value){return ConversionController.safeText(value);}
    public boolean publicConversionAllowed(){return false;} public boolean installationAllowed(){return false;}
    public String runtimeModId(){return "raltelor_runtime";} public String runtimeVersion(){return "0.1.1-SNAPSHOT";}
    /**
     * All composition gates are returned in declaration order; STATIC_PROOF_REQUIRED is dropped
     * only when the status is STATIC_PAIR_VALIDATED.
     */
    public List<CompositionInspectionView.Gate> remainingGates(){return Arrays.stream(CompositionInspectionView.Gate.values()).filter(g->status!=Status.STATIC_PAIR_VALIDATED||g!=CompositionInspectionView.Gate.STATIC_PROOF_REQUIRED).toList();}
}
