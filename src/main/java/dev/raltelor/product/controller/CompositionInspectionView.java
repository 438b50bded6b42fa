/*
 * Immutable display snapshot of a single-input composition preview: status, input path and hash,
 * up to eight operation summaries, a report path and an optional error. from maps a
 * CompositionPreview to PREVIEW_VALIDATED or BLOCKED, depending on whether the preview was
 * statically admitted. The Gate enum declared here is also used by the cohort view to list what is
 * still outstanding.
 */
package dev.raltelor.product.controller;

import dev.raltelor.converter.service.CompositionPreview;
import dev.raltelor.converter.service.EngineError;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record CompositionInspectionView(Status status, Optional<Path> input, Optional<String> inputSha256,
                                         List<Operation> operations, Optional<Path> report, Optional<EngineError> error) {
    public static final int SCHEMA_VERSION=1;
    public enum Status{NOT_REQUESTED,RUNNING,PREVIEW_VALIDATED,BLOCKED,FAILED,CANCELLED}
    public enum Gate{STATIC_PROOF_REQUIRED,PUBLIC_PROFILE_NOT_PROMOTED,INSTALLER_ADMISSION_NOT_IMPLEMENTED,NATIVE_COMPARISON_PENDING,FINAL_PACKAGE_QUALIFICATION_PENDING}
    /**
     * The requires list is copied, so an Operation does not change when its source plan changes.
     */
    public record Operation(String id,String kind,String implementation,List<String> requires,int claimedEntries){public Operation{requires=List.copyOf(requires);}}
    /**
     * Every Optional must be non-null, and more than eight operations are rejected instead of
     * truncated.
     */
    public CompositionInspectionView{Objects.requireNonNull(status);Objects.requireNonNull(input);Objects.requireNonNull(inputSha256);Objects.requireNonNull(report);Objects.requireNonNull(error);operations=List.copyOf(operations);if(operations.size()>8)throw new IllegalArgumentException("Excessive operation summary");}
    public static CompositionInspectionView notRequested(){return new CompositionInspectionView(Status.NOT_REQUESTED,Optional.empty(),Optional.empty(),List.of(),Optional.empty(),Optional.empty());}
    /**
     * When the preview has no operation plan, the operation list is empty. claimedEntries is the
     * number of claims each operation makes, not their content. The input, hash and report are
     * always present in a view built here.
     */
    static CompositionInspectionView from(Path input,CompositionPreview preview,Path report,Optional<EngineError> error){var operations=preview.operations().map(plan->plan.operations().stream().map(operation->new Operation(operation.id(),operation.kind().name(),operation.implementation(),List.copyOf(operation.requires()),operation.claims().size())).toList()).orElse(List.of());return new CompositionInspectionView(preview.staticallyAdmitted()?Status.PREVIEW_VALIDATED:Status.BLOCKED,Optional.of(input),Optional.of(preview.inputSha256()),operations,Optional.of(report),error);}
    public boolean publicConversionAllowed(){return false;} public boolean installationAllowed(){return false;}
    public String runtimeModId(){return "raltelor_runtime";} public String runtimeVersion(){return "0.1.1-SNAPSHOT";}
    /**
     * A validated preview leaves four gates; every other status, including BLOCKED and FAILED,
     * still lists all five gates, with STATIC_PROOF_REQUIRED first.
     */
    public List<Gate> remainingGates(){return status==Status.PREVIEW_VALIDATED?List.of(Gate.PUBLIC_PROFILE_NOT_PROMOTED,Gate.INSTALLER_ADMISSION_NOT_IMPLEMENTED,Gate.NATIVE_COMPARISON_PENDING,Gate.FINAL_PACKAGE_QUALIFICATION_PENDING):List.of(Gate.STATIC_PROOF_REQUIRED,Gate.PUBLIC_PROFILE_NOT_PROMOTED,Gate.INSTALLER_ADMISSION_NOT_IMPLEMENTED,Gate.NATIVE_COMPARISON_PENDING,Gate.FINAL_PACKAGE_QUALIFICATION_PENDING);}
}
