package dev.raltelor.converter.service;

import dev.raltelor.converter.mapping.portable.PortableMappingBundle;
import dev.raltelor.converter.mapping.source.ApiIndex;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.operation.OperationControl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraftforge.srgutils.IMappingFile;

/**
 * Side-effect-free portrayal of a prepared bundle or included data. It distinguishes manifest
 * acceptance from publisher identity, semantic proof, conversion authority, and global coverage.
 *
 * @param selection mechanically distinct selected source
 * @param scope deterministic data scope
 * @param complete whether the data forms a complete mapping environment
 * @param indexes counts parsed from all complete local components
 * @param provenance declared component hashes
 * @param distributionPolicy operator-facing archival boundary
 * @param operations conversion operations physically eligible for this source
 */
public record MappingDataReview(
        MappingData selection,
        String scope,
        boolean complete,
        List<IndexCount> indexes,
        List<Provenance> provenance,
        String distributionPolicy,
        List<String> operations) {

    /** Parser-established component coverage. */
    public record IndexCount(String id, long classes, long members, long interfaces) {
        /**
         * Map.of rejects null values, so a null id throws here.
         */
        Map<String, Object> toTree() {
            return Map.of("id", id, "classes", classes, "members", members, "interfaces", interfaces);
        }
    }

    /** Declared component digest retained for user comparison only. */
    public record Provenance(String id, String sha256) {}

    /**
     * Bounds review payloads before any consumer attempts diagnostic work.
     *
     * @param selection selected source
     * @param scope deterministic scope
     * @param complete completeness disposition
     * @param indexes parsed coverage
     * @param provenance declared digests
     * @param distributionPolicy archival boundary
     * @param operations eligible commands
     */
    public MappingDataReview {
        Objects.requireNonNull(selection);
        Objects.requireNonNull(scope);
        Objects.requireNonNull(distributionPolicy);
        indexes = List.copyOf(indexes);
        provenance = List.copyOf(provenance);
        operations = List.copyOf(operations);
        // Six matches the four mapping files plus the two API indexes that inspect counts.
        // Provenance is capped at 64 entries and operations at 10.
        if (indexes.size() > 6 || provenance.size() > 64 || operations.size() > 10) {
            throw new IllegalArgumentException("Review bounds");
        }
    }

    /**
     * Stable operator tree.
     *
     * @return immutable no-side-effect evidence
     */
    public Map<String, Object> toTree() {
        TreeMap<String, Object> out = new TreeMap<>();
        out.put("schemaVersion", 1);
        out.put("reportType", "LEGACY_MAPPING_DATA_REVIEW");
        out.put("status", "DECLARATIONS_VALIDATED");
        out.put("kind", selection.kind().name());
        // An empty string, not null, is rendered when the selection carries no digest, as with
        // included data.
        out.put("manifestSha256", selection.expectedManifestSha256().orElse(""));
        out.put("scope", scope);
        out.put("completeMappingEnvironment", complete);
        out.put("indexes", indexes.stream().map(IndexCount::toTree).toList());
        // Map.of throws if a declared source has a null id or digest.
        out.put("provenance", provenance.stream().map(p -> Map.of("id", p.id(), "sha256", p.sha256())).toList());
        out.put("distributionPolicy", distributionPolicy);
        out.put("eligibleDataOperations", operations);
        out.put("publisherAuthenticated", false);
        out.put("semanticEquivalenceProven", false);
        out.put("conversionAuthorized", false);
        out.put("installationAllowed", false);
        out.put("classesExecuted", false);
        return Collections.unmodifiableMap(out);
    }

    /**
     * Loads the selected bundle or included data, pinning an unpinned bundle to its current manifest
     * fingerprint; explicit development profiles are rejected.
     */
    static MappingDataReview inspect(MappingData selection) throws IOException {
        // Profiles are rejected before anything loads, so review never reads loose development
        // files.
        if (selection.kind() == MappingData.Kind.EXPLICIT_PROFILE) {
            throw new IllegalArgumentException(
                    "Prepare a portable bundle explicitly before reviewing it; review never discovers "
                            + "development files");
        }
        // An unpinned bundle is pinned to the fingerprint read at this point, and the load below
        // uses that pinned selection. An already pinned bundle keeps its reviewed digest. The
        // returned review carries the pinned selection.
        MappingData pinned =
                selection.kind() == MappingData.Kind.PORTABLE_BUNDLE
                                && selection.expectedManifestSha256().isEmpty()
                        ? MappingData.reviewedBundle(
                                selection.path().orElseThrow(),
                                PortableMappingBundle.manifestFingerprint(selection.path().orElseThrow()))
                        : selection;
        MappingInputs inputs = pinned.load();
        List<IndexCount> counts = new ArrayList<>();
        // maps and ids are parallel lists, and their orders must stay aligned.
        List<IMappingFile> maps =
                List.of(inputs.legacyOfficial(), inputs.targetOfficial(), inputs.legacySrg(), inputs.targetSrg());
        List<String> ids = List.of("legacy.official", "target.official", "legacy.srg", "target.srg");
        for (int i = 0; i < maps.size(); i++) {
            long members = 0L;
            for (IMappingFile.IClass type : maps.get(i).getClasses()) {
                // The checkpoint runs once per class, so OperationControl sees progress through a
                // large mapping file, not only its end.
                OperationControl.checkpoint();
                members += type.getMethods().size() + type.getFields().size();
            }
            // Mapping files carry no interface data here, so their interface count is always 0.
            counts.add(new IndexCount(ids.get(i), maps.get(i).getClasses().size(), members, 0L));
        }
        int side = 0;
        for (ApiIndex api : List.of(inputs.legacyApi(), inputs.targetApi())) {
            long members = 0L;
            long interfaces = 0L;
            for (ApiIndex.ApiClass type : api.classes().values()) {
                OperationControl.checkpoint();
                members += type.methods().size() + type.fields().size();
                interfaces += type.interfaces().size();
            }
            // Labels follow list order: legacy first, then target.
            counts.add(new IndexCount(side++ == 0 ? "legacy.api" : "target.api",
                    api.classes().size(), members, interfaces));
        }
        // This switch has no default, so a new scope fails compilation until its eligible
        // operations are listed.
        List<String> operations = switch (inputs.scope()) {
            case SIMPLE_CONTENT_CONTRACT -> List.of("simple-content-v1");
            case FINITE_COHORT_CONTRACT ->
                    List.of("inspect-cohort-exact-authored", "plan-cohort-exact-authored");
            case FULL_ENVIRONMENT -> List.of(
                    "mappings", "six-existing-profiles", "logic-with-recipes-preview", "cohort-inspection");
        };
        return new MappingDataReview(
                pinned,
                inputs.scope().name(),
                inputs.complete(),
                counts,
                inputs.sources().stream()
                        .map(s -> new Provenance(s.id(), s.sha256()))
                        .toList(),
                inputs.complete()
                        ? "LOCAL_USE_ONLY_NOT_APPROVED_FOR_REDISTRIBUTION"
                        : "INCLUDED_FINITE_COMPONENT_NOT_GENERAL_DATA",
                operations);
    }
}
