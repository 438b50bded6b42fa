/*
 * Runs engine operations as cancellable jobs on one single-threaded executor with a bounded queue
 * per service: analysis, mapping and cohort inspection, conversion planning and publishing,
 * composition candidates, mapping preparation and folder inventory. Each job-returning method
 * wraps its work in a Work lambda and hands it to submit. submit builds a per-job OperationControl
 * and progress holder, reserves capacity through EngineAdmission, runs the work inside the
 * control's scope and completes the EngineJob as completed, blocked, failed or cancelled. Thrown
 * exceptions become EngineError codes through describe. Conversion requests run in a fixed order:
 * loadMappings checks the mapping scope, then prepare or a LogicPreservingConverter planner does
 * the work, then checkSelectedHash runs before any result is returned.
 */
package dev.raltelor.converter.service;

import dev.raltelor.converter.application.AnalysisService;
import dev.raltelor.converter.archive.InputRejectedException;
import dev.raltelor.converter.conversion.CohortTargetPlanner;
import dev.raltelor.converter.conversion.ConversionResult;
import dev.raltelor.converter.conversion.IronHelmetInspector;
import dev.raltelor.converter.conversion.IronSwordInspector;
import dev.raltelor.converter.conversion.LogicPreservingConverter;
import dev.raltelor.converter.conversion.PreservedArtifactInspector;
import dev.raltelor.converter.conversion.SimpleContentConverter;
import dev.raltelor.converter.conversion.dependency.CohortSourceInspector;
import dev.raltelor.converter.mapping.MappingAnalysisService;
import dev.raltelor.converter.mapping.MappingReport;
import dev.raltelor.converter.mapping.portable.PortableMappingBundle;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.mapping.source.MappingInputsLoader;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationProgress;
import dev.raltelor.converter.operation.OperationStage;
import dev.raltelor.converter.operation.OperationStoppedException;
import dev.raltelor.converter.report.AnalysisStatus;
import dev.raltelor.converter.report.CompatibilityReport;
import dev.raltelor.converter.report.Complexity;
import dev.raltelor.converter.report.InputFingerprint;
import dev.raltelor.converter.report.SourceProfile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Headless, bounded, cancellable engine facade. */
@SuppressWarnings("PMD.CloseResource")
public final class LegacyEngineService implements AutoCloseable {
    /**
     * Shared by every instance, so each service gets a distinct number for its worker thread name,
     * for example raltelor-engine-1 for the first service and raltelor-engine-2 for the next.
     */
    private static final AtomicInteger SERVICE_IDS = new AtomicInteger();
    private final EngineOptions options;
    /**
     * One core and one maximum thread, so jobs of one service run strictly one at a time in queue
     * order; the queue holds at most options.queueCapacity() waiting tasks.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Jobs that are queued or running; close cancels all of them, and submit removes each one when
     * its task ends or is rejected.
     */
    private final Set<EngineJob<?>> jobs = ConcurrentHashMap.newKeySet();

    /**
     * Uses EngineOptions.defaults() for queue capacity, inventory limit and operation limits.
     */
    public LegacyEngineService() { this(EngineOptions.defaults()); }

    public LegacyEngineService(EngineOptions options) {
        // A null options fails here, before any executor or thread is created.
        this.options = Objects.requireNonNull(options, "options");
        int serviceId = SERVICE_IDS.incrementAndGet();
        // With AbortPolicy, execute throws RejectedExecutionException once the queue is full or
        // the executor is shut down; submit turns that into a QUEUE_FULL or SERVICE_CLOSED outcome
        // instead of blocking the caller.
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(options.queueCapacity()), runnable -> {
                    Thread thread = new Thread(runnable, "raltelor-engine-" + serviceId);
                    // Daemon worker threads do not keep the JVM alive when only queued engine work
                    // remains.
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
    }
    public EngineJob<CompatibilityReport> analyze(Path input) {
        // The path is resolved on the caller's thread, so a null input throws NullPointerException
        // right away instead of producing a failed job.
        Path path = absolute(input);
        return submit(() -> {
            // The stage is recorded through the OperationControl that submit installs for this
            // job, so progress reports name the analysis step.
            OperationControl.stage(OperationStage.ANALYSIS,
                    "Inspecting metadata, resources and bytecode");
            return EngineOutcome.completed(
                    new AnalysisService().analyze(path));
        });
    }

    public EngineJob<PreservedArtifactInspection> inspectPreservedArtifact(
            PreservedArtifactRequest request) {
        // Only the request is null-checked up front; a null mappingData inside it surfaces when
        // the task runs and is reported through describe.
        Objects.requireNonNull(request);
        return submit(() -> {
            // Built-in simple-content and cohort-preview data are refused for this readback. The
            // exception is thrown inside the task, so the caller gets a failed job with code
            // MAPPING_SCOPE_UNSUPPORTED, not a synchronous error.
            if (request.mappingData().kind() == MappingData.Kind.BUILTIN_SIMPLE_CONTENT
                    || request.mappingData().kind() == MappingData.Kind.BUILTIN_COHORT_PREVIEW) {
                throw new MappingData.MappingScopeException();
            }
            OperationControl.stage(OperationStage.MAPPING_RESOLUTION,
                    "Loading explicit data for independent preserved-artifact readback");
            PreservedArtifactInspection result = new PreservedArtifactInspector().inspect(
                    request, request.mappingData().load());
            // A validated inspection completes; otherwise the job is blocked and carries the
            // result with its first blocker as the error.
            return result.validated()
                    ? EngineOutcome.completed(result)
                    : EngineOutcome.blocked(result, result.blockers().get(0));
        });
    }

    /**
     * Same scope rule as the preserved-artifact readback, but the outcome is blocked on every run:
     * there is no completed branch, and the error is the result's first blocker.
     */
    public EngineJob<IronSwordInspection> inspectIronSword(IronSwordInspectionRequest request) {
        Objects.requireNonNull(request);
        return submit(() -> {
            if (request.mappingData().kind() == MappingData.Kind.BUILTIN_SIMPLE_CONTENT
                    || request.mappingData().kind() == MappingData.Kind.BUILTIN_COHORT_PREVIEW) {
                throw new MappingData.MappingScopeException();
            }
            OperationControl.stage(OperationStage.MAPPING_RESOLUTION,
                    "Loading explicitly selected equipment audit data");
            IronSwordInspection result = new IronSwordInspector().inspect(request,
                    request.mappingData().load());
            // The full inspection result still travels with the blocked outcome, so callers can
            // read it even though the job never completes.
            return EngineOutcome.blocked(result, result.blockers().get(0));
        });
    }

    /**
     * Mirrors inspectIronSword for armor data: built-in kinds are refused and every run ends
     * blocked with the first blocker as its error.
     */
    public EngineJob<IronHelmetInspection> inspectIronHelmet(IronHelmetInspectionRequest request) {
        Objects.requireNonNull(request);
        return submit(() -> {
            if (request.mappingData().kind() == MappingData.Kind.BUILTIN_SIMPLE_CONTENT
                    || request.mappingData().kind() == MappingData.Kind.BUILTIN_COHORT_PREVIEW) {
                throw new MappingData.MappingScopeException();
            }
            OperationControl.stage(OperationStage.MAPPING_RESOLUTION,
                    "Loading explicitly selected armor audit data");
            IronHelmetInspection result = new IronHelmetInspector().inspect(request,
                    request.mappingData().load());
            return EngineOutcome.blocked(result, result.blockers().get(0));
        });
    }

    /** Validates preparation-only data; it is not a mod compatibility analysis. */
    public EngineJob<MappingDataReview> inspectMappingData(MappingData selection) {
        // Unlike the other mapping-data paths, no kind is refused here; MappingDataReview.inspect
        // receives the selection whatever its kind.
        Objects.requireNonNull(selection);
        return submit(() -> {
            OperationControl.stage(OperationStage.MAPPING_RESOLUTION,
                    "Validating explicitly selected mapping data, not mod compatibility");
            return EngineOutcome.completed(MappingDataReview.inspect(selection));
        });
    }

    public EngineJob<CohortSourceInspector.Result> inspectCohort(
            CohortInspectionRequest request) {
        Objects.requireNonNull(request);
        return submit(() -> {
            // Only the built-in simple-content kind is refused, so BUILTIN_COHORT_PREVIEW data is
            // accepted for cohort inspection, unlike the equipment and mapping-report paths.
            if (request.mappingData().kind() == MappingData.Kind.BUILTIN_SIMPLE_CONTENT) {
                throw new MappingData.MappingScopeException();
            }
            OperationControl.stage(OperationStage.MAPPING_RESOLUTION,
                    "Loading selected cohort inspection data: "
                            + request.mappingData().kind());
            // load() is called here on the worker thread, so failures while reading the selected
            // data become job outcomes through describe.
            CohortSourceInspector.Result result = new CohortSourceInspector()
                    .inspect(request, request.mappingData().load());
            // When source linkage fails, the job is blocked with the fixed code COHORT_BLOCKED;
            // the per-artifact detail stays inside the attached result rather than the error.
            return result.sourceLinkagePassed()
                    ? EngineOutcome.completed(result)
                    : EngineOutcome.blocked(result, new EngineError(
                            "COHORT_BLOCKED",
                            "Source cohort inspection rejected the selection.",
                            "Inspect per-artifact diagnostics; no converted JAR was produced."));
        });
    }

    /**
     * The mapping data comes from the nested source request; as with cohort inspection, only the
     * built-in simple-content kind is rejected.
     */
    public EngineJob<CohortTargetPlanner.Result> planCohort(CohortPlanningRequest request) {
        Objects.requireNonNull(request);
        return submit(() -> {
            if (request.source().mappingData().kind()
                    == MappingData.Kind.BUILTIN_SIMPLE_CONTENT) {
                throw new MappingData.MappingScopeException();
            }
            OperationControl.stage(OperationStage.MAPPING_RESOLUTION,
                    "Loading selected finite cohort target data: "
                            + request.source().mappingData().kind());
            CohortTargetPlanner.Result result = new CohortTargetPlanner()
                    .plan(request, request.source().mappingData().load());
            // A result that is not validated yields a blocked job with code COHORT_TARGET_BLOCKED,
            // and the planner result is still attached.
            return result.validated()
                    ? EngineOutcome.completed(result)
                    : EngineOutcome.blocked(result, new EngineError(
                            "COHORT_TARGET_BLOCKED",
                            "The complete target pair was rejected.",
                            "Inspect structured diagnostics; no output was published or installed."));
        });
    }

    public EngineJob<MappingReport> mappings(Path input, MappingData data) {
        // Both arguments are checked on the caller thread: the path is made absolute and
        // normalized, and a null data fails immediately.
        Path path = absolute(input);
        Objects.requireNonNull(data, "data");
        return submit(() -> {
            // The mapping report needs explicit data, so both built-in kinds raise
            // MappingScopeException inside the task.
            if (data.kind() == MappingData.Kind.BUILTIN_SIMPLE_CONTENT
                    || data.kind() == MappingData.Kind.BUILTIN_COHORT_PREVIEW) {
                throw new MappingData.MappingScopeException();
            }
            OperationControl.stage(OperationStage.MAPPING_RESOLUTION,
                    "Loading explicitly selected mapping data");
            MappingInputs inputs = data.load();
            return EngineOutcome.completed(new MappingAnalysisService()
                    .analyze(path, inputs));
        });
    }

    /**
     * Dry run of a conversion. It prepares the output, checks the fingerprint and reports whether
     * the input is convertible, without calling publish.
     */
    public EngineJob<ConversionPlan> plan(ConversionRequest request) {
        Objects.requireNonNull(request, "request");
        return submit(() -> {
            // Mapping scope and loading come first, so an unsupported data or profile pairing
            // fails before the input JAR is prepared.
            MappingInputs inputs = loadMappings(request);
            OperationControl.stage(OperationStage.SEMANTIC_VALIDATION,
                    "Planning " + request.profile().id());
            // The prepared conversion is closed by try-with-resources on every path, including a
            // fingerprint mismatch thrown from checkSelectedHash.
            try (SimpleContentConverter.PreparedConversion prepared =
                    prepare(request, inputs)) {
                // The input hash is only known after prepare reads the JAR, so the player's
                // expected fingerprint can only be compared here, before a plan is built.
                checkSelectedHash(request, prepared.inputSha256());
                // The candidate hash may be null when no candidate was produced, hence
                // Optional.ofNullable.
                ConversionPlan plan = new ConversionPlan(prepared.convertible(),
                        request.input(), request.output(), prepared.inputSha256(),
                        Optional.ofNullable(prepared.candidateSha256()), prepared.report());
                // A non-convertible plan is returned as blocked, with the first report diagnostic
                // as its error detail.
                return plan.convertible()
                        ? EngineOutcome.completed(plan)
                        : EngineOutcome.blocked(plan, unsupported(plan.report()));
            }
        });
    }

    /**
     * Same first steps as plan, but a matching fingerprint leads to publish. An INPUT_CHANGED
     * rejection therefore always comes before anything is published.
     */
    public EngineJob<ConversionResult> convert(ConversionRequest request) {
        Objects.requireNonNull(request, "request");
        return submit(() -> {
            MappingInputs inputs = loadMappings(request);
            OperationControl.stage(OperationStage.SEMANTIC_VALIDATION,
                    "Converting only the supported profile");
            SimpleContentConverter converter = new SimpleContentConverter();
            try (SimpleContentConverter.PreparedConversion prepared =
                    prepare(request, inputs)) {
                checkSelectedHash(request, prepared.inputSha256());
                // publish receives the still-open prepared conversion; the surrounding try closes
                // it after publish returns or throws.
                ConversionResult result = converter.publish(prepared);
                return result.converted()
                        ? EngineOutcome.completed(result)
                        : EngineOutcome.blocked(result, unsupported(result.report()));
            }
        });
    }

    /** Previews the unchanged logic parent composed with verified-recipe facets. */
    public EngineJob<CompositionPreview> previewLogicWithRecipes(ConversionRequest request) {
        // The profile check runs on the caller thread, so a wrong profile throws
        // IllegalArgumentException directly instead of returning an INVALID_REQUEST job.
        Objects.requireNonNull(request, "request");
        if (request.profile() != ConversionProfile.LOGIC_PRESERVING_V1) {
            throw new IllegalArgumentException(
                    "Composition inspection requires the unchanged logic-preserving base");
        }
        return submit(() -> {
            MappingInputs inputs = loadMappings(request);
            // This path skips prepare: LogicPreservingConverter builds the preview straight from
            // input, output and the loaded mappings, and the hash check follows on the preview's
            // own input hash.
            CompositionPreview preview = LogicPreservingConverter.previewLogicWithRecipes(
                    request.input(), request.output(), inputs);
            checkSelectedHash(request, preview.inputSha256());
            // Success is judged by staticallyAdmitted here, whereas the planning variants below
            // use validated.
            return preview.staticallyAdmitted()
                    ? EngineOutcome.completed(preview)
                    : EngineOutcome.blocked(preview, unsupported(preview.report()));
        });
    }

    /** Materializes the composed direct logic-recipes candidate only after source checks. */
    public EngineJob<CompositionCandidate> planLogicWithRecipes(ConversionRequest request) {
        // Like the preview, but it returns a CompositionCandidate and completes only when the
        // candidate is validated.
        Objects.requireNonNull(request, "request");
        if (request.profile() != ConversionProfile.LOGIC_PRESERVING_V1) {
            throw new IllegalArgumentException(
                    "Composition planning requires the unchanged logic-preserving base");
        }
        return submit(() -> {
            MappingInputs inputs = loadMappings(request);
            CompositionCandidate candidate = LogicPreservingConverter.planLogicWithRecipes(
                    request.input(), request.output(), inputs);
            checkSelectedHash(request, candidate.inputSha256());
            return candidate.validated()
                    ? EngineOutcome.completed(candidate)
                    : EngineOutcome.blocked(candidate, unsupported(candidate.report()));
        });
    }

    /** Materializes logic plus the exact owned-constructor overlay in composition staging. */
    public EngineJob<CompositionCandidate> planOwnedConstructors(ConversionRequest request) {
        // Same shape as planLogicWithRecipes: a synchronous profile guard, then load, plan, hash
        // check and a validated-or-blocked outcome on the worker thread.
        Objects.requireNonNull(request, "request");
        if (request.profile() != ConversionProfile.LOGIC_PRESERVING_V1) {
            throw new IllegalArgumentException(
                    "Constructor inspection requires the unchanged logic base");
        }
        return submit(() -> {
            MappingInputs inputs = loadMappings(request);
            CompositionCandidate candidate = LogicPreservingConverter.planOwnedConstructors(
                    request.input(), request.output(), inputs);
            checkSelectedHash(request, candidate.inputSha256());
            return candidate.validated()
                    ? EngineOutcome.completed(candidate)
                    : EngineOutcome.blocked(candidate, unsupported(candidate.report()));
        });
    }

    /** Materializes logic plus the exact owned-hierarchy overlay in composition staging. */
    public EngineJob<CompositionCandidate> planOwnedHierarchy(ConversionRequest request) {
        // Requires LOGIC_PRESERVING_V1; any other profile, LIFECYCLE_PRESERVING_V1 included, is
        // refused before the job is queued.
        Objects.requireNonNull(request, "request");
        if (request.profile() != ConversionProfile.LOGIC_PRESERVING_V1) {
            throw new IllegalArgumentException("Hierarchy inspection requires the unchanged logic base");
        }
        return submit(() -> {
            // loadMappings is evaluated as an argument, so the mapping-scope check and stage
            // update still happen before the planner starts.
            CompositionCandidate candidate = LogicPreservingConverter.planOwnedHierarchy(
                    request.input(), request.output(), loadMappings(request));
            checkSelectedHash(request, candidate.inputSha256());
            return candidate.validated()
                    ? EngineOutcome.completed(candidate)
                    : EngineOutcome.blocked(candidate, unsupported(candidate.report()));
        });
    }

    /** Materializes exact owned interface-default overlays independently of the composed suite. */
    public EngineJob<CompositionCandidate> planOwnedInterfaceDefaults(ConversionRequest request) {
        // Requires the logic-preserving profile and uses the same load, plan, hash-check and
        // outcome sequence as the hierarchy overlay.
        Objects.requireNonNull(request, "request");
        if (request.profile() != ConversionProfile.LOGIC_PRESERVING_V1) {
            throw new IllegalArgumentException("Interface inspection requires the unchanged logic base");
        }
        return submit(() -> {
            CompositionCandidate candidate = LogicPreservingConverter.planOwnedInterfaceDefaults(
                    request.input(), request.output(), loadMappings(request));
            checkSelectedHash(request, candidate.inputSha256());
            return candidate.validated()
                    ? EngineOutcome.completed(candidate)
                    : EngineOutcome.blocked(candidate, unsupported(candidate.report()));
        });
    }

    /** Materializes the exact automatic handle for one totally resolved coordinate. */
    public EngineJob<CompositionCandidate> planOwnedReceiverHandles(ConversionRequest request) {
        // Requires the logic-preserving profile; the candidate's input hash is checked against the
        // selected fingerprint before the outcome is decided.
        Objects.requireNonNull(request, "request");
        if (request.profile() != ConversionProfile.LOGIC_PRESERVING_V1) {
            throw new IllegalArgumentException("Receiver inspection requires the unchanged logic base");
        }
        return submit(() -> {
            CompositionCandidate candidate = LogicPreservingConverter.planOwnedReceiverHandles(
                    request.input(), request.output(), loadMappings(request));
            checkSelectedHash(request, candidate.inputSha256());
            return candidate.validated()
                    ? EngineOutcome.completed(candidate)
                    : EngineOutcome.blocked(candidate, unsupported(candidate.report()));
        });
    }

    /** Materializes exact events/priorities independently of lifecycle composition. */
    public EngineJob<CompositionCandidate> planEventPriority(ConversionRequest request) {
        // One of the overlays that require LIFECYCLE_PRESERVING_V1 instead of the logic-preserving
        // profile.
        Objects.requireNonNull(request, "request");
        // Identity comparison is enough because ConversionProfile values are enum constants, as
        // the exhaustive switch in prepare shows.
        if (request.profile() != ConversionProfile.LIFECYCLE_PRESERVING_V1) {
            throw new IllegalArgumentException("Event inspection requires the unchanged lifecycle base");
        }
        return submit(() -> {
            CompositionCandidate candidate = LogicPreservingConverter.planEventPriority(
                    request.input(), request.output(), loadMappings(request));
            checkSelectedHash(request, candidate.inputSha256());
            return candidate.validated()
                    ? EngineOutcome.completed(candidate)
                    : EngineOutcome.blocked(candidate, unsupported(candidate.report()));
        });
    }

    /** Materializes only the exact client-config rename overlay. */
    public EngineJob<CompositionCandidate> planClientConfig(ConversionRequest request) {
        // Requires the lifecycle-preserving profile, like planEventPriority; the candidate is
        // returned blocked unless validated.
        Objects.requireNonNull(request, "request");
        if (request.profile() != ConversionProfile.LIFECYCLE_PRESERVING_V1) {
            throw new IllegalArgumentException("Client config inspection requires the unchanged lifecycle base");
        }
        return submit(() -> {
            CompositionCandidate candidate = LogicPreservingConverter.planClientConfig(
                    request.input(), request.output(), loadMappings(request));
            checkSelectedHash(request, candidate.inputSha256());
            return candidate.validated()
                    ? EngineOutcome.completed(candidate)
                    : EngineOutcome.blocked(candidate, unsupported(candidate.report()));
        });
    }

    /** Materializes only the exact server-config metadata overlay. */
    public EngineJob<CompositionCandidate> planServerConfig(ConversionRequest request) {
        // Requires the lifecycle-preserving profile; the mapping kind is checked later by
        // loadMappings, on the worker thread.
        Objects.requireNonNull(request, "request");
        if (request.profile() != ConversionProfile.LIFECYCLE_PRESERVING_V1) {
            throw new IllegalArgumentException("Server config inspection requires the unchanged lifecycle base");
        }
        return submit(() -> {
            CompositionCandidate candidate = LogicPreservingConverter.planServerConfig(
                    request.input(), request.output(), loadMappings(request));
            checkSelectedHash(request, candidate.inputSha256());
            return candidate.validated()
                    ? EngineOutcome.completed(candidate)
                    : EngineOutcome.blocked(candidate, unsupported(candidate.report()));
        });
    }

    /**
     * Logic-preserving overlay with the same synchronous profile guard and validated-or-blocked
     * outcome as the other planners.
     */
    public EngineJob<CompositionCandidate> planBooleanToggleBlock(ConversionRequest request) {
        Objects.requireNonNull(request, "request");
        if (request.profile() != ConversionProfile.LOGIC_PRESERVING_V1) {
            throw new IllegalArgumentException("Boolean toggle inspection requires unchanged logic base");
        }
        return submit(() -> {
            CompositionCandidate candidate = LogicPreservingConverter.planBooleanToggleBlock(
                    request.input(), request.output(), loadMappings(request));
            checkSelectedHash(request, candidate.inputSha256());
            return candidate.validated()
                    ? EngineOutcome.completed(candidate)
                    : EngineOutcome.blocked(candidate, unsupported(candidate.report()));
        });
    }

    /**
     * Logic-preserving overlay; a fingerprint mismatch fails the job with INPUT_CHANGED before
     * validated is consulted.
     */
    public EngineJob<CompositionCandidate> planStaticShapeBlock(ConversionRequest request) {
        Objects.requireNonNull(request, "request");
        if (request.profile() != ConversionProfile.LOGIC_PRESERVING_V1) {
            throw new IllegalArgumentException("Static shape block inspection requires unchanged logic base");
        }
        return submit(() -> {
            CompositionCandidate candidate = LogicPreservingConverter.planStaticShapeBlock(
                    request.input(), request.output(), loadMappings(request));
            checkSelectedHash(request, candidate.inputSha256());
            return candidate.validated()
                    ? EngineOutcome.completed(candidate)
                    : EngineOutcome.blocked(candidate, unsupported(candidate.report()));
        });
    }

    /**
     * Logic-preserving overlay following the shared planner sequence.
     */
    public EngineJob<CompositionCandidate> planHorizontalBlock(ConversionRequest request) {
        Objects.requireNonNull(request, "request");
        if (request.profile() != ConversionProfile.LOGIC_PRESERVING_V1) {
            throw new IllegalArgumentException("Horizontal block inspection requires unchanged logic base");
        }
        return submit(() -> {
            CompositionCandidate candidate = LogicPreservingConverter.planHorizontalBlock(
                    request.input(), request.output(), loadMappings(request));
            checkSelectedHash(request, candidate.inputSha256());
            return candidate.validated()
                    ? EngineOutcome.completed(candidate)
                    : EngineOutcome.blocked(candidate, unsupported(candidate.report()));
        });
    }

    /**
     * Logic-preserving overlay following the shared planner sequence.
     */
    public EngineJob<CompositionCandidate> planPlainBlock(ConversionRequest request) {
        Objects.requireNonNull(request, "request");
        if (request.profile() != ConversionProfile.LOGIC_PRESERVING_V1) {
            throw new IllegalArgumentException("Plain block inspection requires unchanged logic base");
        }
        return submit(() -> {
            CompositionCandidate candidate = LogicPreservingConverter.planPlainBlock(
                    request.input(), request.output(), loadMappings(request));
            checkSelectedHash(request, candidate.inputSha256());
            return candidate.validated()
                    ? EngineOutcome.completed(candidate)
                    : EngineOutcome.blocked(candidate, unsupported(candidate.report()));
        });
    }

    /**
     * Logic-preserving overlay; a blocked outcome takes its detail from the first diagnostics
     * entry of the candidate report.
     */
    public EngineJob<CompositionCandidate> planItemAttributes(ConversionRequest request) {
        Objects.requireNonNull(request, "request");
        if (request.profile() != ConversionProfile.LOGIC_PRESERVING_V1) {
            throw new IllegalArgumentException("Owned attribute inspection requires unchanged logic base");
        }
        return submit(() -> {
            CompositionCandidate candidate = LogicPreservingConverter.planItemAttributes(
                    request.input(), request.output(), loadMappings(request));
            checkSelectedHash(request, candidate.inputSha256());
            return candidate.validated()
                    ? EngineOutcome.completed(candidate)
                    : EngineOutcome.blocked(candidate, unsupported(candidate.report()));
        });
    }

    /**
     * Logic-preserving composed attribute and durability candidate, with the same guard and
     * outcome rule.
     */
    public EngineJob<CompositionCandidate> planItemAttributeDurability(ConversionRequest request) {
        Objects.requireNonNull(request, "request");
        if (request.profile() != ConversionProfile.LOGIC_PRESERVING_V1) {
            throw new IllegalArgumentException("Composed attribute/durability inspection requires unchanged logic base");
        }
        return submit(() -> {
            CompositionCandidate candidate = LogicPreservingConverter.planItemAttributeDurability(
                    request.input(), request.output(), loadMappings(request));
            checkSelectedHash(request, candidate.inputSha256());
            return candidate.validated()
                    ? EngineOutcome.completed(candidate)
                    : EngineOutcome.blocked(candidate, unsupported(candidate.report()));
        });
    }

    /**
     * Logic-preserving overlay following the shared planner sequence.
     */
    public EngineJob<CompositionCandidate> planOwnedStackDamage(ConversionRequest request) {
        Objects.requireNonNull(request, "request");
        if (request.profile() != ConversionProfile.LOGIC_PRESERVING_V1) {
            throw new IllegalArgumentException("Owned stack damage inspection requires unchanged logic base");
        }
        return submit(() -> {
            CompositionCandidate candidate = LogicPreservingConverter.planOwnedStackDamage(
                    request.input(), request.output(), loadMappings(request));
            checkSelectedHash(request, candidate.inputSha256());
            return candidate.validated()
                    ? EngineOutcome.completed(candidate)
                    : EngineOutcome.blocked(candidate, unsupported(candidate.report()));
        });
    }

    /**
     * Logic-preserving overlay following the shared planner sequence.
     */
    public EngineJob<CompositionCandidate> planOwnedStackRepairUse(ConversionRequest request) {
        Objects.requireNonNull(request, "request");
        if (request.profile() != ConversionProfile.LOGIC_PRESERVING_V1) {
            throw new IllegalArgumentException("Owned stack repair use inspection requires unchanged logic base");
        }
        return submit(() -> {
            CompositionCandidate candidate = LogicPreservingConverter.planOwnedStackRepairUse(
                    request.input(), request.output(), loadMappings(request));
            checkSelectedHash(request, candidate.inputSha256());
            return candidate.validated()
                    ? EngineOutcome.completed(candidate)
                    : EngineOutcome.blocked(candidate, unsupported(candidate.report()));
        });
    }

    /**
     * Logic-preserving overlay following the shared planner sequence.
     */
    public EngineJob<CompositionCandidate> planDurableItem(ConversionRequest request) {
        Objects.requireNonNull(request, "request");
        if (request.profile() != ConversionProfile.LOGIC_PRESERVING_V1) {
            throw new IllegalArgumentException("Durable item inspection requires unchanged logic base");
        }
        return submit(() -> {
            CompositionCandidate candidate = LogicPreservingConverter.planDurableItem(
                    request.input(), request.output(), loadMappings(request));
            checkSelectedHash(request, candidate.inputSha256());
            return candidate.validated()
                    ? EngineOutcome.completed(candidate)
                    : EngineOutcome.blocked(candidate, unsupported(candidate.report()));
        });
    }

    /**
     * Integrated lifecycle candidate; it needs the lifecycle-preserving profile like the event and
     * config overlays.
     */
    public EngineJob<CompositionCandidate> planLifecycleSuite(ConversionRequest request) {
        Objects.requireNonNull(request, "request");
        if (request.profile() != ConversionProfile.LIFECYCLE_PRESERVING_V1) {
            throw new IllegalArgumentException(
                    "Integrated lifecycle inspection requires the unchanged lifecycle base");
        }
        return submit(() -> {
            CompositionCandidate candidate = LogicPreservingConverter.planLifecycleSuite(
                    request.input(), request.output(), loadMappings(request));
            checkSelectedHash(request, candidate.inputSha256());
            return candidate.validated()
                    ? EngineOutcome.completed(candidate)
                    : EngineOutcome.blocked(candidate, unsupported(candidate.report()));
        });
    }

    /**
     * Builds mapping inputs from local data and exports them as a portable bundle; the completed
     * job's value is the Path that PortableMappingBundle.export returns.
     */
    public EngineJob<Path> prepareMappings(MappingPreparationRequest request) {
        Objects.requireNonNull(request, "request");
        return submit(() -> {
            OperationControl.stage(OperationStage.MAPPING_RESOLUTION,
                    "Preparing explicitly selected local development data");
            // An absent profile is passed to the loader as null.
            MappingInputs inputs = new MappingInputsLoader()
                    .load(request.profile().orElse(null));
            // Incomplete inputs are rejected as IOException, which describe reports as IO_ERROR
            // with the message text kept; nothing is exported in that case.
            if (!inputs.complete()) {
                throw new IOException("Selected mapping inputs are incomplete; "
                        + "prepare the pinned local baselines first");
            }
            return EngineOutcome.completed(PortableMappingBundle.export(inputs, request.output()));
        });
    }

    /**
     * Chooses the converter for the request's profile. As an exhaustive switch expression over the
     * enum, a newly added profile constant fails compilation until it gets a case here.
     */
    private static SimpleContentConverter.PreparedConversion prepare(
            ConversionRequest request, MappingInputs inputs)
            throws IOException, InputRejectedException {
        return switch (request.profile()) {
            // The simple-content profile uses the default SimpleContentConverter, while the
            // datapack-recipes profile passes its profile to the constructor.
            case SIMPLE_CONTENT_V1 -> new SimpleContentConverter().prepare(
                    request.input(), request.output(), inputs);
            case DATAPACK_RECIPES_V1 -> new SimpleContentConverter(request.profile()).prepare(
                    request.input(), request.output(), inputs);
            case LOGIC_PRESERVING_V1 -> new LogicPreservingConverter().prepare(
                    request.input(), request.output(), inputs);
            // The lifecycle-preserving profile uses the boolean constructor; the food and
            // network-snapshot profiles pass their profile instead.
            case LIFECYCLE_PRESERVING_V1 -> new LogicPreservingConverter(true).prepare(
                    request.input(), request.output(), inputs);
            case FOOD_ITEM_V1 -> new LogicPreservingConverter(request.profile()).prepare(
                    request.input(), request.output(), inputs);
            case NETWORK_SNAPSHOT_V1 -> new LogicPreservingConverter(request.profile()).prepare(
                    request.input(), request.output(), inputs);
        };
    }

    public EngineJob<InventoryResult> inventory(Path directory) {
        // Resolved on the caller thread; inventoryNow later requires this absolute, normalized
        // path to equal its real path.
        Path selected = absolute(directory);
        return submit(() -> EngineOutcome.completed(inventoryNow(selected)));
    }

    /**
     * Lists up to inventoryLimit JAR files in one directory, analyzes each, flags mod IDs that
     * appear in more than one JAR and reports whether the listing was cut short.
     */
    private InventoryResult inventoryNow(Path directory) throws Exception {
        OperationControl.stage(OperationStage.INVENTORY,
                "Listing input candidates without loading them");
        // NOFOLLOW_LINKS plus the explicit symlink test reject a link to a directory, and the
        // real-path comparison below also catches a parent directory reached through a link.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(directory)) {
            throw new IOException("Input folder must be an existing real directory");
        }
        Path resolved = directory.toRealPath();
        if (!resolved.equals(directory)) {
            throw new IOException("Input folder resolves to another location");
        }
        List<Path> candidates = new ArrayList<>();
        boolean truncated = false;
        int scanned = 0;
        // The stream lists only direct children; subdirectories are not descended into.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            for (Path candidate : stream) {
                OperationControl.checkpoint();
                scanned++;
                // Bounds the total number of entries examined, JAR or not. With an inventory limit
                // of 50, the 401st entry stops the scan with truncated set, even when fewer than
                // 50 JARs were found.
                if (scanned > options.inventoryLimit() * 8) { truncated = true; break; }
                // The extension check is case-insensitive under Locale.ROOT, so A.JAR counts; the
                // test uses only the name, not the file type or contents.
                if (!candidate.getFileName().toString()
                        .toLowerCase(Locale.ROOT).endsWith(".jar")) continue;
                // Truncation is flagged only when one more JAR appears after the limit is reached.
                // Exactly 50 JARs and no further JAR leave truncated false.
                if (candidates.size() == options.inventoryLimit()) {
                    truncated = true;
                    break;
                }
                candidates.add(candidate);
            }
        }
        // Sorting happens after collection, so output order is stable by file name; which JARs
        // survive truncation still depends on the stream's listing order.
        candidates.sort(Comparator.comparing(path -> path.getFileName().toString()));
        List<InventoryResult.Entry> entries = new ArrayList<>();
        for (Path candidate : candidates) {
            OperationControl.checkpoint();
            try {
                // Each candidate is analyzed in turn on this single worker thread; an
                // InputRejectedException or IOException turns only that entry into a rejected one,
                // and other exceptions end the whole inventory.
                CompatibilityReport report = new AnalysisService().analyze(candidate);
                // The entry is flagged INVALID_MOD_METADATA when analysis is not COMPLETE,
                // metadata did not parse, or no mods were declared. Any one of these is enough,
                // whatever the file name.
                Optional<EngineError> inventoryError = report.assessment().analysisStatus()
                        != AnalysisStatus.COMPLETE || !report.metadata().parsed()
                        || report.metadata().mods().isEmpty()
                        ? Optional.of(new EngineError("INVALID_MOD_METADATA",
                                "Metadata or bytecode analysis is incomplete or invalid.",
                                "Inspect the CompatibilityReport; do not infer compatibility from the filename."))
                        : Optional.empty();
                // The duplicate flag starts false and is filled in after all entries exist. The
                // converted-input marker is checked only for entries without an inventory error.
                entries.add(new InventoryResult.Entry(candidate, Optional.of(report.input()),
                        report.metadata().mods(), report.assessment().sourceProfile(),
                        report.complexity(), report.riskScore(), false,
                        inventoryError,
                        inventoryError.isEmpty() && ConvertedInputMarker.detect(candidate, report)));
            } catch (InputRejectedException | IOException error) {
                entries.add(rejectedEntry(candidate, describe(error)));
            }
        }
        // Counts, per mod ID, how many entries declare it. Blank IDs are skipped, and distinct()
        // keeps a JAR that lists the same ID twice from counting itself as a duplicate.
        Map<String, Integer> ids = new HashMap<>();
        entries.forEach(entry -> entry.mods().stream().map(mod -> mod.modId())
                .filter(id -> !id.isBlank()).distinct().forEach(id -> ids.merge(id, 1, Integer::sum)));
        // Example: a.jar declares x and b.jar declares x and y, so x counts 2 and y counts 1, and
        // both entries are marked duplicate. Rejected entries have no mods and are never marked.
        List<InventoryResult.Entry> marked = entries.stream().map(entry -> entry.withDuplicate(
                entry.mods().stream().anyMatch(mod -> ids.getOrDefault(mod.modId(), 0) > 1)))
                .toList();
        return new InventoryResult(directory, marked, truncated);
    }

    /**
     * Builds the entry for an input that analysis rejected, attaching a SHA-256 fingerprint when
     * the file can be hashed within budget. The fixed fields mark it as ambiguous, extreme
     * complexity, risk 100, with no mods.
     */
    private InventoryResult.Entry rejectedEntry(Path candidate, EngineError diagnostic)
            throws Exception {
        Optional<InputFingerprint> fingerprint = Optional.empty();
        try {
            // An aliased path, whether a symlink or a path whose real location differs, gets no
            // fingerprint; the IOException is caught below and folded into the diagnostic.
            if (Files.isSymbolicLink(candidate) || !candidate.equals(candidate.toRealPath())) {
                throw new IOException("Aliased input");
            }
            var before = Files.readAttributes(candidate, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            // Files larger than maxInputBytes, and anything that is not a regular file, are
            // refused before a byte is read.
            if (!before.isRegularFile() || before.size()
                    > options.operationLimits().maxInputBytes()) {
                throw new IOException("Fingerprint exceeds the configured input budget "
                        + "or is not a regular file");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream stream = Files.newInputStream(
                    candidate, LinkOption.NOFOLLOW_LINKS)) {
                // Reads in 8192-byte chunks. A 10000-byte file takes two reads, 8192 then 1808,
                // giving a total of 10000 to compare with the size seen before reading.
                byte[] bytes = new byte[8192];
                int count;
                while ((count = stream.read(bytes)) != -1) {
                    OperationControl.checkpoint();
                    total += count;
                    // The running total is checked again because the file can grow after the first
                    // size check; hashing stops once the budget is passed.
                    if (total > options.operationLimits().maxInputBytes()) {
                        throw new IOException("Input grew beyond fingerprint budget");
                    }
                    digest.update(bytes, 0, count);
                }
            }
            var after = Files.readAttributes(candidate, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            // The fingerprint is kept only if the bytes read equal the size seen before, and size,
            // modification time, file key and real path are all unchanged after reading; any
            // change means the hash may not match a single file state.
            if (total != before.size() || before.size() != after.size()
                    || !before.lastModifiedTime().equals(after.lastModifiedTime())
                    || !Objects.equals(before.fileKey(), after.fileKey())
                    || !candidate.equals(candidate.toRealPath())) {
                throw new IOException("Input changed while fingerprinting");
            }
            // The fingerprint records only the file name, the byte count and the lowercase hex
            // digest produced by HexFormat.of().
            fingerprint = Optional.of(new InputFingerprint(candidate.getFileName().toString(),
                    total, HexFormat.of().formatHex(digest.digest())));
        } catch (IOException unavailable) {
            // Only IOException is absorbed here: the code and remediation stay the same, and the
            // reason the fingerprint is missing is appended to the message.
            diagnostic = new EngineError(diagnostic.code(), diagnostic.message()
                    + " Fingerprint unavailable: " + unavailable.getMessage(),
                    diagnostic.remediation());
        }
        return new InventoryResult.Entry(candidate, fingerprint, List.of(),
                SourceProfile.AMBIGUOUS, Complexity.EXTREME, 100, false, Optional.of(diagnostic));
    }

    /**
     * Applies the mapping-scope rules shared by every ConversionRequest path and then loads the
     * data. Cohort-preview data is never accepted for conversion, whatever the profile.
     */
    private MappingInputs loadMappings(ConversionRequest request) throws IOException {
        if (request.mappings().kind()
                == MappingData.Kind.BUILTIN_COHORT_PREVIEW) {
            throw new MappingData.MappingScopeException();
        }
        boolean builtin = request.mappings().kind() == MappingData.Kind.BUILTIN_SIMPLE_CONTENT;
        // Built-in data only covers the simple-content profile.
        if (builtin && request.profile() != ConversionProfile.SIMPLE_CONTENT_V1) {
            throw new MappingData.MappingScopeException();
        }
        // The stage text tells built-in verification apart from loading user-selected data, so
        // progress reports name the data source.
        OperationControl.stage(OperationStage.MAPPING_RESOLUTION, builtin
                ? "Verifying included simple-content contracts"
                : "Loading explicitly selected mapping data");
        return request.mappings().load();
    }

    /**
     * Skipped when the request has no expected fingerprint. Otherwise the strings must match
     * exactly, so a hex digest in a different letter case is rejected as INPUT_CHANGED.
     */
    private static void checkSelectedHash(ConversionRequest request, String actual)
            throws InputRejectedException {
        if (request.expectedInputSha256().isPresent()
                && !request.expectedInputSha256().orElseThrow().equals(actual)) {
            throw new InputRejectedException("INPUT_CHANGED",
                    "Input no longer matches the player's selected fingerprint");
        }
    }

    private static EngineError unsupported(Map<String, Object> report) {
        // A missing key, or a value that is not a List, gives null or a non-list here, and the
        // generic fallback text is used.
        Object diagnostics = report.get("diagnostics");
        // Only the first diagnostic, converted with String.valueOf, becomes the error detail; an
        // empty list also falls back to the generic text.
        String detail = diagnostics instanceof List<?> list && !list.isEmpty()
                ? String.valueOf(list.get(0))
                : "The existing finite conversion profile cannot prove this mod compatible.";
        return new EngineError("UNSUPPORTED", detail,
                "Inspect the compatibility report; no partial JAR was published.");
    }

    /**
     * Wraps one unit of work into an EngineJob. The service-closed and capacity checks complete
     * the job at once without queueing it; otherwise the task is queued and completed by the
     * worker. Steps run in a fixed order: closed check, admission, task setup, tracking, then
     * execute.
     */
    @SuppressWarnings({"PMD.AvoidCatchingGenericException", "PMD.AvoidCatchingThrowable"})
    <T> EngineJob<T> submit(Work<T> work) {
        // The progress holder is shared by the job, which reads it, and the control, which writes
        // each new OperationProgress through progress::set.
        AtomicReference<OperationProgress> progress = new AtomicReference<>();
        OperationControl control = new OperationControl(options.operationLimits(), progress::set);
        EngineJob<T> job = new EngineJob<>(control, progress);
        // A closed service completes the job as SERVICE_CLOSED without reserving capacity. A close
        // that races past this check is caught by the rejected-execution path below.
        if (executor.isShutdown()) {
            job.complete(EngineOutcome.failed(new EngineError("SERVICE_CLOSED",
                    "Service is closed.", "Open a fresh service.")), false);
            return job;
        }
        // Reserve aggregate engine capacity before the job is queued.
        EngineAdmission.Lease admission = EngineAdmission.admit();
        // A null lease is treated as no capacity: the job fails as ENGINE_CAPACITY and nothing is
        // queued or tracked.
        if (admission == null) {
            job.complete(EngineOutcome.failed(new EngineError("ENGINE_CAPACITY",
                    "Aggregate engine request limit reached.",
                    "Wait or cancel queued work; creating another service does not bypass the bound.")), false);
            return job;
        }
        Runnable task = () -> {
            // Entering the control's scope installs this job's OperationControl for the static
            // stage and checkpoint calls made inside the work; the first checkpoint runs before
            // any work starts.
            try (OperationControl.Scope scope = control.enter()) {
                OperationControl.checkpoint();
                EngineOutcome<T> outcome;
                // A second lease from EngineAdmission.enter() is held only while work.run
                // executes, separate from the admission lease taken at submit time.
                try (EngineAdmission.Lease active = EngineAdmission.enter()) {
                    outcome = work.run();
                }
                // The admission lease is released before the job is completed, so a caller woken
                // by completion does not find it still held. The finally block closes it again, so
                // each run reaches close more than once.
                admission.close();
                job.complete(outcome, true);
            } catch (Exception error) {
                admission.close();
                EngineError diagnostic = describe(error);
                // A stop whose code is CANCELLED becomes a cancelled outcome; every other
                // exception becomes a failed outcome carrying the diagnostic from describe.
                job.complete("CANCELLED".equals(diagnostic.code())
                        ? EngineOutcome.cancelled() : EngineOutcome.failed(diagnostic), false);
            } catch (Error fatal) {
                admission.close();
                // A JVM Error shuts down the whole service and cancels its tracked jobs before the
                // job is failed and the Error is rethrown on the worker thread.
                close();
                job.complete(EngineOutcome.failed(new EngineError("INTERNAL_ERROR",
                        "Engine JVM failure.", "Close the service and inspect local diagnostics before retrying.")), false);
                throw fatal;
            } finally {
                // Runs on every exit path, so the job always leaves the tracked set once its task
                // ends.
                admission.close();
                jobs.remove(job);
            }
        };
        // Gives the job two callbacks: one pulls this task from the executor queue, the other
        // releases the admission lease and untracks the job.
        job.configureQueueRemoval(() -> executor.remove(task), () -> { admission.close(); jobs.remove(job); });
        // The job is tracked before execute, so a close that runs while the task is queued still
        // cancels it.
        jobs.add(job);
        try {
            executor.execute(task);
        } catch (RejectedExecutionException rejected) {
            admission.close();
            jobs.remove(job);
            job.complete(EngineOutcome.failed(new EngineError(
                    executor.isShutdown() ? "SERVICE_CLOSED" : "QUEUE_FULL",
                    "Conversion service cannot accept this job.",
                    "Wait for a job to finish or open a new service.")), false);
        } catch (RuntimeException | Error cannotSubmit) {
            admission.close();
            jobs.remove(job);
            close();
            throw cannotSubmit;
        }
        return job;
    }

    /**
     * Stops new submissions, lets a task already running finish its current step, and asks every
     * tracked job to cancel; it does not wait for them.
     */
    @Override public void close() {
        executor.shutdown();
        jobs.forEach(EngineJob::cancel);
    }

    /**
     * Maps an exception to code, message and remediation. Checks run in order and the first match
     * wins, so the specific types come before the generic IOException and IllegalArgumentException
     * cases.
     */
    static EngineError describe(Exception error) {
        if (error instanceof PortableMappingBundle.ChangedBundleException) {
            return new EngineError("MAPPING_DATA_CHANGED", error.getMessage(),
                    "Review the explicitly selected data again; no fallback or partial result.");
        }
        // The code is the stop code's enum name, which is how submit recognizes a CANCELLED stop.
        if (error instanceof OperationStoppedException stopped) {
            return new EngineError(stopped.code().name(), stopped.getMessage(),
                    "Retry with a smaller input or a fresh operation.");
        }
        if (error instanceof MappingData.MissingMappingDataException) {
            return new EngineError("MAPPING_DATA_REQUIRED", error.getMessage(),
                    "Use prepare-mappings explicitly, then select its local bundle with "
                            + "--mapping-bundle or the typed API.");
        }
        if (error instanceof MappingData.MappingScopeException) {
            return new EngineError("MAPPING_SCOPE_UNSUPPORTED", error.getMessage(),
                    "Use the built-in data only with simple-content-v1, or explicitly supply complete mapping data.");
        }
        // The rejection's own reason code is passed through, for example INPUT_CHANGED from
        // checkSelectedHash.
        if (error instanceof InputRejectedException rejected) return new EngineError(
                rejected.reasonCode(), rejected.getMessage(), "Select an unchanged, valid, supported JAR.");
        // A null message is replaced with fixed text so the diagnostic always has a message.
        if (error instanceof IOException) return new EngineError("IO_ERROR",
                error.getMessage() == null ? "Local I/O failed." : error.getMessage(),
                "Check local input/data paths, permissions and free space; nothing is downloaded automatically.");
        if (error instanceof IllegalArgumentException) return new EngineError("INVALID_REQUEST",
                error.getMessage() == null ? "Invalid request." : error.getMessage(), "Check the request fields.");
        // Any unmatched exception is reported only by its simple class name; its message is left
        // out of the diagnostic.
        return new EngineError("INTERNAL_ERROR", "Unexpected engine error: "
                + error.getClass().getSimpleName(), "Keep the original JAR unchanged and report a minimal reproducer.");
    }

    private static Path absolute(Path path) {
        // Resolves against the working directory and removes dot segments; from /work,
        // mods/../mods/a.jar becomes /work/mods/a.jar. A null path throws NullPointerException
        // with the message path.
        return Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
    }

    /**
     * Lets the work lambdas throw checked exceptions; submit catches them and converts them
     * through describe.
     */
    @FunctionalInterface interface Work<T> { EngineOutcome<T> run() throws Exception; }
}
