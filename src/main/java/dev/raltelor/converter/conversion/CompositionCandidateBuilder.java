/*
 * Builds a private composed jar from the source entries, the converted classes and freshly
 * generated metadata, then checks the written bytes before handing them back. The inspect
 * overloads form a chain in which each adds one optional proof and passes null for the rest, so
 * every call ends in the full overload. Which proofs are non-null decides the manifest, the
 * adapter binding tree, the pickaxe mining tag, the logged rewrites, the readback checks and the
 * linkage policy. The full overload merges the entries, resolves and verifies the artifact plan,
 * and logs each metadata rewrite. It then serializes the jar and reopens it through a scratch
 * file, so the plan and validateReopened check what was actually written. Results build up in the
 * caller's report map, and a failed check throws instead of returning a jar.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.archive.ArchiveScan;
import dev.raltelor.converter.archive.InputRejectedException;
import dev.raltelor.converter.archive.SafeJarReader;
import dev.raltelor.converter.conversion.composition.CompositionPlan;
import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.conversion.extract.SubsetRejectionException;
import dev.raltelor.converter.mapping.MappingConfidence;
import dev.raltelor.converter.mapping.source.ApiIndex;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationStage;
import dev.raltelor.converter.report.CanonicalReportWriter;
import dev.raltelor.converter.transformation.BytecodeValidator;
import dev.raltelor.converter.transformation.LegacyReferenceScanner;
import dev.raltelor.converter.transformation.TransformationException;
import dev.raltelor.converter.transformation.TransformationLog;
import dev.raltelor.converter.transformation.linkage.OfflineLinkageVerifier;
import dev.raltelor.converter.transformation.linkage.OwnedInterfaceDefaults;
import dev.raltelor.converter.transformation.linkage.OwnedItemHierarchy;
import dev.raltelor.converter.transformation.linkage.OwnedReceiverHandles;
import dev.raltelor.runtime.compat.logic.BooleanToggleBlockArtifactAdapter;
import dev.raltelor.runtime.compat.logic.ClientConfigArtifactAdapter;
import dev.raltelor.runtime.compat.logic.ComposedArtifactAdapter;
import dev.raltelor.runtime.compat.logic.ConstructorArtifactAdapter;
import dev.raltelor.runtime.compat.logic.DurableItemArtifactAdapter;
import dev.raltelor.runtime.compat.logic.EventArtifactAdapter;
import dev.raltelor.runtime.compat.logic.HierarchyArtifactAdapter;
import dev.raltelor.runtime.compat.logic.HorizontalBlockArtifactAdapter;
import dev.raltelor.runtime.compat.logic.InterfaceArtifactAdapter;
import dev.raltelor.runtime.compat.logic.ItemAttributeArtifactAdapter;
import dev.raltelor.runtime.compat.logic.ItemAttributeDurabilityArtifactAdapter;
import dev.raltelor.runtime.compat.logic.LifecycleSuiteAdapter;
import dev.raltelor.runtime.compat.logic.OwnedStackDamageArtifactAdapter;
import dev.raltelor.runtime.compat.logic.OwnedStackRepairUseArtifactAdapter;
import dev.raltelor.runtime.compat.logic.PlainBlockArtifactAdapter;
import dev.raltelor.runtime.compat.logic.ReceiverArtifactAdapter;
import dev.raltelor.runtime.compat.logic.ServerConfigArtifactAdapter;
import dev.raltelor.runtime.compat.logic.StaticShapeBlockArtifactAdapter;
import dev.raltelor.runtime.compat.world.BlockMiningAdapter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Static-only entry points; the full inspect overload does the work and the shorter ones only
 * forward to it.
 */
final class CompositionCandidateBuilder {
    /**
     * Keeps the class from being instantiated, since it holds no state and every member is static.
     */
    private CompositionCandidateBuilder() {
    }

    /**
     * Shortest entry point: no constructor owner and no proofs. The candidate therefore gets the
     * ComposedArtifactAdapter manifest and bindings, its recipes go through
     * validateDatapackRecipes, and its linkage is checked with the plain
     * OfflineLinkageVerifier.verify.
     */
    static byte[] inspect(
            Map<String, byte[]> source,
            Map<String, byte[]> classes,
            CompositionPlan base,
            ContentPlan content,
            ApiIndex targetApi,
            TransformationBindings bindings,
            TransformationLog log,
            Map<String, Object> report
    ) throws IOException, InputRejectedException, SubsetRejectionException {
        // Forwards with constructorOwner set to null. Each overload below repeats this pattern: it
        // keeps its own arguments and appends one more null for the next optional parameter.
        return inspect(source, classes, base, content, targetApi, bindings, log, report, null);
    }

    /**
     * Adds the internal name of the class whose constructors must survive readback. A non-null
     * owner with no proofs selects ConstructorArtifactAdapter for manifest and bindings and
     * verifyOwnedConstructors for linkage.
     */
    static byte[] inspect(
            Map<String, byte[]> source,
            Map<String, byte[]> classes,
            CompositionPlan base,
            ContentPlan content,
            ApiIndex targetApi,
            TransformationBindings bindings,
            TransformationLog log,
            Map<String, Object> report,
            String constructorOwner
    ) throws IOException, InputRejectedException, SubsetRejectionException {
        return inspect(source, classes, base, content, targetApi, bindings, log, report, constructorOwner, null);
    }

    /**
     * Adds the owned item hierarchy proof, which outranks the constructor owner when the manifest
     * and binding tree are picked. Its readback re-inspects the reopened classes against
     * targetApi, rooted at the Item class.
     */
    static byte[] inspect(
            Map<String, byte[]> source,
            Map<String, byte[]> classes,
            CompositionPlan base,
            ContentPlan content,
            ApiIndex targetApi,
            TransformationBindings bindings,
            TransformationLog log,
            Map<String, Object> report,
            String constructorOwner,
            OwnedItemHierarchy.Proof hierarchyProof
    ) throws IOException, InputRejectedException, SubsetRejectionException {
        return inspect(
                source, classes, base, content, targetApi, bindings, log, report, constructorOwner, hierarchyProof, null
        );
    }

    /**
     * Adds the interface default-method proof. When no higher-ranked proof is present, linkage
     * uses verifyOwnedInterfaceDefaults, and readback compares a fresh
     * OwnedInterfaceDefaults.inspect result with this proof.
     */
    static byte[] inspect(
            Map<String, byte[]> source,
            Map<String, byte[]> classes,
            CompositionPlan base,
            ContentPlan content,
            ApiIndex targetApi,
            TransformationBindings bindings,
            TransformationLog log,
            Map<String, Object> report,
            String constructorOwner,
            OwnedItemHierarchy.Proof hierarchyProof,
            OwnedInterfaceDefaults.Proof interfaceProof
    ) throws IOException, InputRejectedException, SubsetRejectionException {
        return inspect(
                source, classes, base, content, targetApi, bindings, log, report, constructorOwner,
                hierarchyProof, interfaceProof, null
        );
    }

    /**
     * Adds the owned receiver handle proof. It ranks above interface defaults for manifest,
     * bindings and linkage, where it selects verifyOwnedReceiverHandles.
     */
    static byte[] inspect(
            Map<String, byte[]> source,
            Map<String, byte[]> classes,
            CompositionPlan base,
            ContentPlan content,
            ApiIndex targetApi,
            TransformationBindings bindings,
            TransformationLog log,
            Map<String, Object> report,
            String constructorOwner,
            OwnedItemHierarchy.Proof hierarchyProof,
            OwnedInterfaceDefaults.Proof interfaceProof,
            OwnedReceiverHandles.Proof receiverProof
    ) throws IOException, InputRejectedException, SubsetRejectionException {
        return inspect(
                source, classes, base, content, targetApi, bindings, log, report, constructorOwner,
                hierarchyProof, interfaceProof, receiverProof, null
        );
    }

    /**
     * Adds the event priority proof. Linkage uses the OWNED_EVENT_PRIORITY callback policy unless
     * a higher-ranked proof is present.
     */
    static byte[] inspect(
            Map<String, byte[]> source,
            Map<String, byte[]> classes,
            CompositionPlan base,
            ContentPlan content,
            ApiIndex targetApi,
            TransformationBindings bindings,
            TransformationLog log,
            Map<String, Object> report,
            String constructorOwner,
            OwnedItemHierarchy.Proof hierarchyProof,
            OwnedInterfaceDefaults.Proof interfaceProof,
            OwnedReceiverHandles.Proof receiverProof,
            EventPriorityContract.Proof eventProof
    ) throws IOException, InputRejectedException, SubsetRejectionException {
        return inspect(
                source, classes, base, content, targetApi, bindings, log, report, constructorOwner,
                hierarchyProof, interfaceProof, receiverProof, eventProof, null
        );
    }

    /**
     * Adds the client config proof. Its readback sits outside the exclusive else-if chain in
     * validateReopened, so it runs even when a higher-ranked proof such as server config is also
     * set.
     */
    static byte[] inspect(
            Map<String, byte[]> source,
            Map<String, byte[]> classes,
            CompositionPlan base,
            ContentPlan content,
            ApiIndex targetApi,
            TransformationBindings bindings,
            TransformationLog log,
            Map<String, Object> report,
            String constructorOwner,
            OwnedItemHierarchy.Proof hierarchyProof,
            OwnedInterfaceDefaults.Proof interfaceProof,
            OwnedReceiverHandles.Proof receiverProof,
            EventPriorityContract.Proof eventProof,
            ClientConfigContract.Proof clientConfigProof
    ) throws IOException, InputRejectedException, SubsetRejectionException {
        return inspect(
                source, classes, base, content, targetApi, bindings, log, report, constructorOwner,
                hierarchyProof, interfaceProof, receiverProof, eventProof, clientConfigProof, null
        );
    }

    /**
     * Adds the server config proof. It is the lowest-ranked member of the exclusive readback
     * chain, so it is read back only when none of the block, item or suite proofs is present.
     */
    static byte[] inspect(
            Map<String, byte[]> source,
            Map<String, byte[]> classes,
            CompositionPlan base,
            ContentPlan content,
            ApiIndex targetApi,
            TransformationBindings bindings,
            TransformationLog log,
            Map<String, Object> report,
            String constructorOwner,
            OwnedItemHierarchy.Proof hierarchyProof,
            OwnedInterfaceDefaults.Proof interfaceProof,
            OwnedReceiverHandles.Proof receiverProof,
            EventPriorityContract.Proof eventProof,
            ClientConfigContract.Proof clientConfigProof,
            ServerConfigContract.Proof serverConfigProof
    ) throws IOException, InputRejectedException, SubsetRejectionException {
        return inspect(
                source, classes, base, content, targetApi, bindings, log, report, constructorOwner,
                hierarchyProof, interfaceProof, receiverProof, eventProof, clientConfigProof, serverConfigProof, null
        );
    }

    /**
     * Adds the lifecycle suite proof. It selects LifecycleSuiteAdapter for manifest and bindings
     * and the LIFECYCLE_SUITE linkage policy when nothing above it is set.
     */
    static byte[] inspect(
            Map<String, byte[]> source,
            Map<String, byte[]> classes,
            CompositionPlan base,
            ContentPlan content,
            ApiIndex targetApi,
            TransformationBindings bindings,
            TransformationLog log,
            Map<String, Object> report,
            String constructorOwner,
            OwnedItemHierarchy.Proof hierarchyProof,
            OwnedInterfaceDefaults.Proof interfaceProof,
            OwnedReceiverHandles.Proof receiverProof,
            EventPriorityContract.Proof eventProof,
            ClientConfigContract.Proof clientConfigProof,
            ServerConfigContract.Proof serverConfigProof,
            LifecycleSuiteContract.Proof suiteProof
    ) throws IOException, InputRejectedException, SubsetRejectionException {
        return inspect(
                source, classes, base, content, targetApi, bindings, log, report, constructorOwner,
                hierarchyProof, interfaceProof, receiverProof, eventProof, clientConfigProof,
                serverConfigProof, suiteProof, null
        );
    }

    /**
     * Adds the durable item proof. It outranks the suite and config proofs for manifest, bindings
     * and readback.
     */
    static byte[] inspect(
            Map<String, byte[]> source,
            Map<String, byte[]> classes,
            CompositionPlan base,
            ContentPlan content,
            ApiIndex targetApi,
            TransformationBindings bindings,
            TransformationLog log,
            Map<String, Object> report,
            String constructorOwner,
            OwnedItemHierarchy.Proof hierarchyProof,
            OwnedInterfaceDefaults.Proof interfaceProof,
            OwnedReceiverHandles.Proof receiverProof,
            EventPriorityContract.Proof eventProof,
            ClientConfigContract.Proof clientConfigProof,
            ServerConfigContract.Proof serverConfigProof,
            LifecycleSuiteContract.Proof suiteProof,
            DurableItemContract.Proof durableProof
    ) throws IOException, InputRejectedException, SubsetRejectionException {
        return inspect(
                source, classes, base, content, targetApi, bindings, log, report, constructorOwner,
                hierarchyProof, interfaceProof, receiverProof, eventProof, clientConfigProof,
                serverConfigProof, suiteProof, durableProof, null
        );
    }

    /**
     * Adds the plain block proof. This is the first of the four block proofs, and any one of them
     * adds a generated pickaxe mining tag to the candidate.
     */
    static byte[] inspect(
            Map<String, byte[]> source,
            Map<String, byte[]> classes,
            CompositionPlan base,
            ContentPlan content,
            ApiIndex targetApi,
            TransformationBindings bindings,
            TransformationLog log,
            Map<String, Object> report,
            String constructorOwner,
            OwnedItemHierarchy.Proof hierarchyProof,
            OwnedInterfaceDefaults.Proof interfaceProof,
            OwnedReceiverHandles.Proof receiverProof,
            EventPriorityContract.Proof eventProof,
            ClientConfigContract.Proof clientConfigProof,
            ServerConfigContract.Proof serverConfigProof,
            LifecycleSuiteContract.Proof suiteProof,
            DurableItemContract.Proof durableProof,
            PlainBlockContract.Proof plainBlockProof
    ) throws IOException, InputRejectedException, SubsetRejectionException {
        return inspect(
                source, classes, base, content, targetApi, bindings, log, report, constructorOwner,
                hierarchyProof, interfaceProof, receiverProof, eventProof, clientConfigProof,
                serverConfigProof, suiteProof, durableProof, plainBlockProof, null
        );
    }

    /**
     * Adds the horizontal block proof. Unless static shape or boolean toggle is also set, it
     * switches recipe validation to validateHorizontalRecipes and linkage to the HORIZONTAL_BLOCK
     * policy.
     */
    static byte[] inspect(
            Map<String, byte[]> source,
            Map<String, byte[]> classes,
            CompositionPlan base,
            ContentPlan content,
            ApiIndex targetApi,
            TransformationBindings bindings,
            TransformationLog log,
            Map<String, Object> report,
            String constructorOwner,
            OwnedItemHierarchy.Proof hierarchyProof,
            OwnedInterfaceDefaults.Proof interfaceProof,
            OwnedReceiverHandles.Proof receiverProof,
            EventPriorityContract.Proof eventProof,
            ClientConfigContract.Proof clientConfigProof,
            ServerConfigContract.Proof serverConfigProof,
            LifecycleSuiteContract.Proof suiteProof,
            DurableItemContract.Proof durableProof,
            PlainBlockContract.Proof plainBlockProof,
            HorizontalBlockContract.Proof horizontalBlockProof
    ) throws IOException, InputRejectedException, SubsetRejectionException {
        return inspect(
                source, classes, base, content, targetApi, bindings, log, report, constructorOwner,
                hierarchyProof, interfaceProof, receiverProof, eventProof, clientConfigProof,
                serverConfigProof, suiteProof, durableProof, plainBlockProof, horizontalBlockProof, null
        );
    }

    /**
     * Adds the static shape block proof. Besides the class readback, its branch also re-derives
     * the self-drop loot proof from the reopened resources.
     */
    static byte[] inspect(
            Map<String, byte[]> source,
            Map<String, byte[]> classes,
            CompositionPlan base,
            ContentPlan content,
            ApiIndex targetApi,
            TransformationBindings bindings,
            TransformationLog log,
            Map<String, Object> report,
            String constructorOwner,
            OwnedItemHierarchy.Proof hierarchyProof,
            OwnedInterfaceDefaults.Proof interfaceProof,
            OwnedReceiverHandles.Proof receiverProof,
            EventPriorityContract.Proof eventProof,
            ClientConfigContract.Proof clientConfigProof,
            ServerConfigContract.Proof serverConfigProof,
            LifecycleSuiteContract.Proof suiteProof,
            DurableItemContract.Proof durableProof,
            PlainBlockContract.Proof plainBlockProof,
            HorizontalBlockContract.Proof horizontalBlockProof,
            StaticShapeBlockContract.Proof staticShapeProof
    ) throws IOException, InputRejectedException, SubsetRejectionException {
        return inspect(
                source, classes, base, content, targetApi, bindings, log, report, constructorOwner,
                hierarchyProof, interfaceProof, receiverProof, eventProof, clientConfigProof,
                serverConfigProof, suiteProof, durableProof, plainBlockProof, horizontalBlockProof, staticShapeProof, null
        );
    }

    /**
     * Adds the boolean toggle block proof. It is the highest-ranked block proof, so it picks
     * validateBooleanToggleRecipes even when the other block proofs are present.
     */
    static byte[] inspect(
            Map<String, byte[]> source,
            Map<String, byte[]> classes,
            CompositionPlan base,
            ContentPlan content,
            ApiIndex targetApi,
            TransformationBindings bindings,
            TransformationLog log,
            Map<String, Object> report,
            String constructorOwner,
            OwnedItemHierarchy.Proof hierarchyProof,
            OwnedInterfaceDefaults.Proof interfaceProof,
            OwnedReceiverHandles.Proof receiverProof,
            EventPriorityContract.Proof eventProof,
            ClientConfigContract.Proof clientConfigProof,
            ServerConfigContract.Proof serverConfigProof,
            LifecycleSuiteContract.Proof suiteProof,
            DurableItemContract.Proof durableProof,
            PlainBlockContract.Proof plainBlockProof,
            HorizontalBlockContract.Proof horizontalBlockProof,
            StaticShapeBlockContract.Proof staticShapeProof,
            BooleanToggleBlockContract.Proof booleanToggleProof
    ) throws IOException, InputRejectedException, SubsetRejectionException {
        return inspect(
                source, classes, base, content, targetApi, bindings, log, report, constructorOwner,
                hierarchyProof, interfaceProof, receiverProof, eventProof, clientConfigProof,
                serverConfigProof, suiteProof, durableProof, plainBlockProof,
                horizontalBlockProof, staticShapeProof, booleanToggleProof, null
        );
    }

    /**
     * Adds the item attribute proof. It ranks above every block proof for manifest, bindings,
     * readback and linkage policy.
     */
    static byte[] inspect(
            Map<String, byte[]> source,
            Map<String, byte[]> classes,
            CompositionPlan base,
            ContentPlan content,
            ApiIndex targetApi,
            TransformationBindings bindings,
            TransformationLog log,
            Map<String, Object> report,
            String constructorOwner,
            OwnedItemHierarchy.Proof hierarchyProof,
            OwnedInterfaceDefaults.Proof interfaceProof,
            OwnedReceiverHandles.Proof receiverProof,
            EventPriorityContract.Proof eventProof,
            ClientConfigContract.Proof clientConfigProof,
            ServerConfigContract.Proof serverConfigProof,
            LifecycleSuiteContract.Proof suiteProof,
            DurableItemContract.Proof durableProof,
            PlainBlockContract.Proof plainBlockProof,
            HorizontalBlockContract.Proof horizontalBlockProof,
            StaticShapeBlockContract.Proof staticShapeProof,
            BooleanToggleBlockContract.Proof booleanToggleProof,
            ItemAttributeContract.Proof itemAttributeProof
    ) throws IOException, InputRejectedException, SubsetRejectionException {
        return inspect(
                source, classes, base, content, targetApi, bindings, log, report, constructorOwner,
                hierarchyProof, interfaceProof, receiverProof, eventProof, clientConfigProof,
                serverConfigProof, suiteProof, durableProof, plainBlockProof,
                horizontalBlockProof, staticShapeProof, booleanToggleProof, itemAttributeProof, null
        );
    }

    /**
     * Adds the item attribute durability proof. It ranks just above the plain item attribute proof
     * in each precedence chain.
     */
    static byte[] inspect(
            Map<String, byte[]> source,
            Map<String, byte[]> classes,
            CompositionPlan base,
            ContentPlan content,
            ApiIndex targetApi,
            TransformationBindings bindings,
            TransformationLog log,
            Map<String, Object> report,
            String constructorOwner,
            OwnedItemHierarchy.Proof hierarchyProof,
            OwnedInterfaceDefaults.Proof interfaceProof,
            OwnedReceiverHandles.Proof receiverProof,
            EventPriorityContract.Proof eventProof,
            ClientConfigContract.Proof clientConfigProof,
            ServerConfigContract.Proof serverConfigProof,
            LifecycleSuiteContract.Proof suiteProof,
            DurableItemContract.Proof durableProof,
            PlainBlockContract.Proof plainBlockProof,
            HorizontalBlockContract.Proof horizontalBlockProof,
            StaticShapeBlockContract.Proof staticShapeProof,
            BooleanToggleBlockContract.Proof booleanToggleProof,
            ItemAttributeContract.Proof itemAttributeProof,
            ItemAttributeDurabilityContract.Proof itemAttributeDurabilityProof
    ) throws IOException, InputRejectedException, SubsetRejectionException {
        return inspect(
                source, classes, base, content, targetApi, bindings, log, report, constructorOwner,
                hierarchyProof, interfaceProof, receiverProof, eventProof, clientConfigProof,
                serverConfigProof, suiteProof, durableProof, plainBlockProof,
                horizontalBlockProof, staticShapeProof, booleanToggleProof,
                itemAttributeProof, itemAttributeDurabilityProof, null
        );
    }

    /**
     * Adds the owned stack damage proof. Only the repair-use proof outranks it.
     */
    static byte[] inspect(
            Map<String, byte[]> source,
            Map<String, byte[]> classes,
            CompositionPlan base,
            ContentPlan content,
            ApiIndex targetApi,
            TransformationBindings bindings,
            TransformationLog log,
            Map<String, Object> report,
            String constructorOwner,
            OwnedItemHierarchy.Proof hierarchyProof,
            OwnedInterfaceDefaults.Proof interfaceProof,
            OwnedReceiverHandles.Proof receiverProof,
            EventPriorityContract.Proof eventProof,
            ClientConfigContract.Proof clientConfigProof,
            ServerConfigContract.Proof serverConfigProof,
            LifecycleSuiteContract.Proof suiteProof,
            DurableItemContract.Proof durableProof,
            PlainBlockContract.Proof plainBlockProof,
            HorizontalBlockContract.Proof horizontalBlockProof,
            StaticShapeBlockContract.Proof staticShapeProof,
            BooleanToggleBlockContract.Proof booleanToggleProof,
            ItemAttributeContract.Proof itemAttributeProof,
            ItemAttributeDurabilityContract.Proof itemAttributeDurabilityProof,
            OwnedStackDamageContract.Proof ownedStackDamageProof
    ) throws IOException, InputRejectedException, SubsetRejectionException {
        return inspect(
                source, classes, base, content, targetApi, bindings, log, report, constructorOwner,
                hierarchyProof, interfaceProof, receiverProof, eventProof, clientConfigProof,
                serverConfigProof, suiteProof, durableProof, plainBlockProof,
                horizontalBlockProof, staticShapeProof, booleanToggleProof,
                itemAttributeProof, itemAttributeDurabilityProof, ownedStackDamageProof, null
        );
    }

    /**
     * Full overload, and the only one that does work. The order of steps matters: metadata is
     * generated and merged, the plan is verified in memory, rewrites are logged, the jar is
     * written and reopened, and then the plan is verified again along with every proof-specific
     * check. The owned stack repair-use proof ranks highest in every precedence chain.
     */
    static byte[] inspect(
            Map<String, byte[]> source,
            Map<String, byte[]> classes,
            CompositionPlan base,
            ContentPlan content,
            ApiIndex targetApi,
            TransformationBindings bindings,
            TransformationLog log,
            Map<String, Object> report,
            String constructorOwner,
            OwnedItemHierarchy.Proof hierarchyProof,
            OwnedInterfaceDefaults.Proof interfaceProof,
            OwnedReceiverHandles.Proof receiverProof,
            EventPriorityContract.Proof eventProof,
            ClientConfigContract.Proof clientConfigProof,
            ServerConfigContract.Proof serverConfigProof,
            LifecycleSuiteContract.Proof suiteProof,
            DurableItemContract.Proof durableProof,
            PlainBlockContract.Proof plainBlockProof,
            HorizontalBlockContract.Proof horizontalBlockProof,
            StaticShapeBlockContract.Proof staticShapeProof,
            BooleanToggleBlockContract.Proof booleanToggleProof,
            ItemAttributeContract.Proof itemAttributeProof,
            ItemAttributeDurabilityContract.Proof itemAttributeDurabilityProof,
            OwnedStackDamageContract.Proof ownedStackDamageProof,
            OwnedStackRepairUseContract.Proof ownedStackRepairUseProof
    ) throws IOException, InputRejectedException, SubsetRejectionException {
        // Marks the resource validation stage before any input is examined.
        OperationControl.stage(
                OperationStage.RESOURCE_VALIDATION,
                "Planning composed metadata and complete output ownership"
        );
        // Checks the source mods.toml against the planned version before anything is rewritten.
        // The same verify runs again in validateReopened with the flag set to true, this time on
        // the reopened bytes.
        LifecycleMetadata.verify(source.get("META-INF/mods.toml"), content.modVersion(), false, report);
        // Each proof is reduced to a presence flag here; only validateReopened receives the proof
        // objects themselves. The generated map always holds mods.toml, pack.mcmeta, the manifest
        // and the adapters.json entry, and holds the mining tag only for block proofs.
        Map<String, byte[]> metadata = metadata(
                source,
                content,
                constructorOwner != null,
                hierarchyProof != null,
                interfaceProof != null,
                receiverProof != null,
                eventProof != null,
                clientConfigProof != null,
                serverConfigProof != null,
                suiteProof != null,
                durableProof != null,
                plainBlockProof != null,
                horizontalBlockProof != null,
                staticShapeProof != null,
                booleanToggleProof != null,
                itemAttributeProof != null,
                itemAttributeDurabilityProof != null,
                ownedStackDamageProof != null,
                ownedStackRepairUseProof != null
        );
        // Later putAll calls win. A path in both source and classes takes the class bytes, and the
        // four generated metadata entries replace whatever source or classes held at those paths.
        // The TreeMap also gives the jar a path-sorted entry order.
        TreeMap<String, byte[]> target = new TreeMap<>(source);
        target.putAll(classes);
        target.putAll(metadata);
        // Resolves which adapter owns each entry of the merged target, using the same flags as
        // metadata so the plan and the generated files agree on the active proofs.
        CompositionArtifactPlan plan = CompositionArtifactPlan.resolve(
                source,
                target,
                base,
                content.modId(),
                constructorOwner != null,
                hierarchyProof != null,
                interfaceProof != null,
                receiverProof != null,
                eventProof != null,
                clientConfigProof != null,
                serverConfigProof != null,
                suiteProof != null,
                durableProof != null,
                plainBlockProof != null,
                horizontalBlockProof != null,
                staticShapeProof != null,
                booleanToggleProof != null,
                itemAttributeProof != null,
                itemAttributeDurabilityProof != null,
                ownedStackDamageProof != null,
                ownedStackRepairUseProof != null
        );
        // Checks ownership against the in-memory target. The same check is repeated at the second
        // plan.verify call below on the bytes read back from disk.
        plan.verify(source, target);
        // The rules are copied into a TreeMap so rewrites are logged in path order whatever the
        // iteration order of the returned map. Each entry maps a metadata path to the name of the
        // adapter that owns it.
        for (var entry : new TreeMap<>(CompositionArtifactPlan.metadataRules(
                content.modId(),
                constructorOwner != null,
                hierarchyProof != null,
                interfaceProof != null,
                receiverProof != null,
                eventProof != null,
                clientConfigProof != null,
                serverConfigProof != null,
                suiteProof != null,
                durableProof != null,
                plainBlockProof != null,
                horizontalBlockProof != null,
                staticShapeProof != null,
                booleanToggleProof != null,
                itemAttributeProof != null,
                itemAttributeDurabilityProof != null,
                ownedStackDamageProof != null,
                ownedStackRepairUseProof != null
        )).entrySet()) {
            String path = entry.getKey();
            String adapter = entry.getValue();
            // Records one rewrite per metadata path, with before and after fingerprints, a
            // revision label such as adapter ":revision-1", VERIFIED confidence and the
            // transformation bound to that adapter. A path new to the candidate, such as
            // adapters.json, logs "<absent>" as its source fingerprint.
            log.add(
                    TransformationLog.Kind.RESOURCE_REWRITE,
                    path,
                    fingerprint(source.get(path)),
                    fingerprint(target.get(path)),
                    adapter + ":revision-1",
                    MappingConfidence.VERIFIED,
                    bindings.require(adapter).transformation(),
                    adapter
            );
        }
        // Marks the serialization stage. The bytes produced from here on are a private candidate,
        // not a published mod.
        OperationControl.stage(
                OperationStage.SERIALIZATION,
                "Serializing a private composition candidate, not a published mod"
        );
        // Serializes the merged path-sorted target; from here on, only the returned bytes and
        // their reopened form matter.
        byte[] jar = SimpleContentConverter.jar(target);
        // A null scratch directory sends the temporary file to the platform default temp location.
        Map<String, byte[]> reopened = reopen(jar, null);
        // Repeats the ownership check against the entries parsed back from the written archive, so
        // any entry lost, added or altered by serialization fails here.
        plan.verify(source, reopened);
        // Receives the generated metadata for byte-for-byte comparison and the proof objects
        // themselves for readback. Any failure throws before a report entry below is written.
        validateReopened(
                reopened,
                metadata,
                content,
                targetApi,
                report,
                constructorOwner,
                hierarchyProof,
                interfaceProof,
                receiverProof,
                eventProof,
                clientConfigProof,
                serverConfigProof,
                suiteProof,
                durableProof,
                plainBlockProof,
                horizontalBlockProof,
                staticShapeProof,
                booleanToggleProof,
                itemAttributeProof,
                itemAttributeDurabilityProof,
                ownedStackDamageProof,
                ownedStackRepairUseProof
        );
        // Written only after every check has passed. If validateReopened throws partway, the
        // report may already hold earlier entries such as resourceValidation but none of these
        // three.
        report.put("artifactPlan", plan.toTree());
        // The hash and length describe the exact bytes returned below.
        report.put("candidate", Map.of(
                "sha256", SimpleContentConverter.hash(jar),
                "bytes", jar.length,
                "kind", "PRIVATE_SERIALIZED_JAR"
        ));
        // Apart from entryCount, which is taken from the reopened map, these are fixed values
        // written once every preceding check has completed without throwing.
        report.put("candidateArchiveValidation", Map.of(
                "status", "PASSED_REOPENED",
                "entryCount", reopened.size(),
                "ownershipAndHashes", true,
                "centralDirectoryAndCrc", true,
                "scratchDeleted", true,
                "modClassesLoaded", false
        ));
        // The caller receives the same array that was hashed, written and reopened.
        return jar;
    }

    /**
     * Produces the generated metadata entries keyed by path. Map.of throws NullPointerException on
     * any null value, so every generator here must return bytes. The binding tree follows the same
     * precedence as the manifest, so both always come from one adapter. For example, with durable
     * and boolean toggle both set, BooleanToggleBlockArtifactAdapter supplies both.
     */
    private static Map<String, byte[]> metadata(
            Map<String, byte[]> source,
            ContentPlan content,
            boolean constructors,
            boolean hierarchy,
            boolean defaults,
            boolean receivers,
            boolean events,
            boolean clientConfig,
            boolean serverConfig,
            boolean suite,
            boolean durable,
            boolean plainBlock,
            boolean horizontalBlock,
            boolean staticShapeBlock,
            boolean booleanToggleBlock,
            boolean itemAttributes,
            boolean itemAttributeDurability,
            boolean ownedStackDamage,
            boolean ownedStackRepairUse
    ) throws SubsetRejectionException {
        // The TreeMap gives a sorted, mutable copy so the mining tag can be added below. The
        // adapters.json path embeds the mod id: for mod id "foo" it is
        // META-INF/raltelor/foo/adapters.json. Its content is the selected binding tree,
        // canonicalized and encoded as UTF-8 JSON.
        TreeMap<String, byte[]> result = new TreeMap<>(Map.of(
                "META-INF/mods.toml", LifecycleMetadata.rewrite(
                        source.get("META-INF/mods.toml"), content.modId(), content.modVersion()
                ),
                "pack.mcmeta", SimpleContentConverter.targetPack(source.get("pack.mcmeta")),
                // The most specific proof present selects the manifest and binding adapter.
                "META-INF/MANIFEST.MF", ownedStackRepairUse
                        ? OwnedStackRepairUseArtifactAdapter.targetManifest(content.modVersion())
                        : ownedStackDamage ? OwnedStackDamageArtifactAdapter.targetManifest(content.modVersion())
                        : itemAttributeDurability ? ItemAttributeDurabilityArtifactAdapter.targetManifest(content.modVersion())
                        : itemAttributes ? ItemAttributeArtifactAdapter.targetManifest(content.modVersion())
                        : booleanToggleBlock ? BooleanToggleBlockArtifactAdapter.targetManifest(content.modVersion())
                        : staticShapeBlock ? StaticShapeBlockArtifactAdapter.targetManifest(content.modVersion())
                        : horizontalBlock ? HorizontalBlockArtifactAdapter.targetManifest(content.modVersion())
                        : plainBlock ? PlainBlockArtifactAdapter.targetManifest(content.modVersion())
                        : durable ? DurableItemArtifactAdapter.targetManifest(content.modVersion())
                        : suite ? LifecycleSuiteAdapter.targetManifest(content.modVersion())
                        : serverConfig ? ServerConfigArtifactAdapter.targetManifest(content.modVersion())
                        : clientConfig ? ClientConfigArtifactAdapter.targetManifest(content.modVersion())
                        : events ? EventArtifactAdapter.targetManifest(content.modVersion())
                        : receivers ? ReceiverArtifactAdapter.targetManifest(content.modVersion())
                        : defaults ? InterfaceArtifactAdapter.targetManifest(content.modVersion())
                        : hierarchy ? HierarchyArtifactAdapter.targetManifest(content.modVersion())
                        : constructors
                        ? ConstructorArtifactAdapter.targetManifest(content.modVersion())
                        : ComposedArtifactAdapter.targetManifest(content.modVersion()),
                "META-INF/raltelor/" + content.modId() + "/adapters.json", new CanonicalReportWriter()
                        .toJsonTree(SimpleContentConverter.canonicalTree(ownedStackRepairUse
                                ? OwnedStackRepairUseArtifactAdapter.bindingTree()
                                : ownedStackDamage ? OwnedStackDamageArtifactAdapter.bindingTree()
                                : itemAttributeDurability ? ItemAttributeDurabilityArtifactAdapter.bindingTree()
                                : itemAttributes ? ItemAttributeArtifactAdapter.bindingTree()
                                : booleanToggleBlock ? BooleanToggleBlockArtifactAdapter.bindingTree()
                                : staticShapeBlock ? StaticShapeBlockArtifactAdapter.bindingTree()
                                : horizontalBlock ? HorizontalBlockArtifactAdapter.bindingTree()
                                : plainBlock ? PlainBlockArtifactAdapter.bindingTree()
                                : durable ? DurableItemArtifactAdapter.bindingTree()
                                : suite ? LifecycleSuiteAdapter.bindingTree()
                                : serverConfig ? ServerConfigArtifactAdapter.bindingTree()
                                : clientConfig ? ClientConfigArtifactAdapter.bindingTree()
                                : events ? EventArtifactAdapter.bindingTree()
                                : receivers ? ReceiverArtifactAdapter.bindingTree()
                                : defaults ? InterfaceArtifactAdapter.bindingTree()
                                : hierarchy ? HierarchyArtifactAdapter.bindingTree()
                                : constructors
                                ? ConstructorArtifactAdapter.bindingTree()
                                : ComposedArtifactAdapter.bindingTree()
                        ))
                        .getBytes(StandardCharsets.UTF_8)
        ));
        // Any of the four block proofs needs the generated pickaxe mining tag; item, config, event
        // and constructor candidates get none.
        if (plainBlock || horizontalBlock || staticShapeBlock || booleanToggleBlock) {
            String tag = "data/minecraft/tags/blocks/mineable/pickaxe.json";
            // A source jar that already has this tag is rejected. Otherwise
            // target.putAll(metadata) would silently replace its content with the generated tag.
            if (source.containsKey(tag)) {
                throw new TransformationException("PLAIN_BLOCK_SOURCE_MINING_TAG");
            }
            // Added with the other metadata, so it takes part in the byte-identity check in
            // validateReopened and in the plan's ownership rules.
            result.put(tag, miningTag(content));
        }
        return result;
    }

    /**
     * Builds the pickaxe mining tag from the mod id and the block names in ContentPlan order.
     * validateReopened calls this again and requires byte equality with the reopened entry, so its
     * output must depend only on content.
     */
    private static byte[] miningTag(ContentPlan content) {
        return new CanonicalReportWriter().toJsonTree(SimpleContentConverter.canonicalTree(
                BlockMiningAdapter.targetTag(
                        content.modId(),
                        content.blocks().stream().map(ContentPlan.BlockDefinition::name).toList()
                )
        )).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes the jar to a scratch file, scans it back through SafeJarReader and returns the
     * captured entries. The scratch file is removed on every exit path.
     */
    static Map<String, byte[]> reopen(byte[] jar, Path scratchDirectory) throws IOException, InputRejectedException {
        // Runs a checkpoint before any file is created, so a stop at this point leaves nothing on
        // disk.
        OperationControl.checkpoint();
        // Creates the file with prefix "raltelor-compose-" and suffix ".jar", either in the given
        // directory or in the default temp directory when that argument is null.
        Path scratch = scratchDirectory == null
                ? Files.createTempFile("raltelor-compose-", ".jar")
                : Files.createTempFile(scratchDirectory, "raltelor-compose-", ".jar");
        try {
            // The freshly created temp file already exists, so WRITE with TRUNCATE_EXISTING opens
            // it without create options and starts from empty.
            try (OutputStream stream = Files.newOutputStream(scratch, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                // Writes in chunks of 65,536 bytes. A 150,000-byte jar is written at offsets 0,
                // 65,536 and 131,072 with lengths 65,536, 65,536 and 18,928. An empty jar writes
                // nothing and leaves a zero-length file.
                for (int offset = 0; offset < jar.length; offset += 65_536) {
                    // Places a checkpoint between chunks, so a large candidate is not written in
                    // one uninterrupted call.
                    OperationControl.checkpoint();
                    stream.write(jar, offset, Math.min(65_536, jar.length - offset));
                }
            }
            // Collects the entries that SafeJarReader accepts while it scans the file.
            SimpleContentConverter.CapturedArchive captured = new SimpleContentConverter.CapturedArchive();
            // Parses the archive from disk rather than from the array, so the central directory
            // and stored data are read exactly as written.
            ArchiveScan scan = new SafeJarReader().scan(scratch, captured);
            // Compares the hash of the file as scanned with the hash of the in-memory jar. Any
            // difference throws instead of returning entries that belong to other bytes.
            if (!scan.input().sha256().equals(SimpleContentConverter.hash(jar))) {
                throw new IOException("Private candidate changed before validation");
            }
            return captured.entries;
        } finally {
            // Runs after both success and failure. deleteIfExists does not throw when the file is
            // already gone.
            Files.deleteIfExists(scratch);
        }
    }

    /**
     * Checks the reopened entries from several sides: metadata bytes, mods.toml, the mining tag,
     * recipe resources, proof readbacks, per-class bytecode validation and offline linkage. Each
     * passing step records its result in report, and the first mismatch throws.
     */
    private static void validateReopened(
            Map<String, byte[]> entries,
            Map<String, byte[]> metadata,
            ContentPlan content,
            ApiIndex targetApi,
            Map<String, Object> report,
            String constructorOwner,
            OwnedItemHierarchy.Proof hierarchyProof,
            OwnedInterfaceDefaults.Proof interfaceProof,
            OwnedReceiverHandles.Proof receiverProof,
            EventPriorityContract.Proof eventProof,
            ClientConfigContract.Proof clientConfigProof,
            ServerConfigContract.Proof serverConfigProof,
            LifecycleSuiteContract.Proof suiteProof,
            DurableItemContract.Proof durableProof,
            PlainBlockContract.Proof plainBlockProof,
            HorizontalBlockContract.Proof horizontalBlockProof,
            StaticShapeBlockContract.Proof staticShapeProof,
            BooleanToggleBlockContract.Proof booleanToggleProof,
            ItemAttributeContract.Proof itemAttributeProof,
            ItemAttributeDurabilityContract.Proof itemAttributeDurabilityProof,
            OwnedStackDamageContract.Proof ownedStackDamageProof,
            OwnedStackRepairUseContract.Proof ownedStackRepairUseProof
    ) throws SubsetRejectionException {
        // Marks the bytecode validation stage for all checks on the reopened entries.
        OperationControl.stage(
                OperationStage.BYTECODE_VALIDATION,
                "Checking reopened composition bytes, metadata, resources and linkage"
        );
        // Each generated metadata entry must come back byte-identical. A missing entry reads as
        // null, Arrays.equals of non-null bytes and null is false, and the path is named in the
        // exception.
        for (var entry : metadata.entrySet()) {
            if (!Arrays.equals(entry.getValue(), entries.get(entry.getKey()))) {
                throw new TransformationException("COMPOSITION_METADATA_DRIFT: " + entry.getKey());
            }
        }
        // Second mods.toml check, on the reopened bytes, with the flag set to true this time.
        LifecycleMetadata.verify(entries.get("META-INF/mods.toml"), content.modVersion(), true, report);
        // Copies the entries so the removals below affect only the resource view; class collection
        // further down still reads the full entries map.
        TreeMap<String, byte[]> resources = new TreeMap<>(entries);
        // The adapter binding file was already checked byte-for-byte above, so it is kept away
        // from the recipe validator.
        resources.remove("META-INF/raltelor/" + content.modId() + "/adapters.json");
        // Regenerates the tag from content and requires exact bytes. A missing tag reads as null
        // and fails the comparison, then the tag is removed from the resource view like
        // adapters.json.
        if (plainBlockProof != null || horizontalBlockProof != null || staticShapeProof != null || booleanToggleProof != null) {
            String tag = "data/minecraft/tags/blocks/mineable/pickaxe.json";
            if (!Arrays.equals(miningTag(content), resources.get(tag))) {
                throw new TransformationException("PLAIN_BLOCK_MINING_TAG_DRIFT");
            }
            resources.remove(tag);
        }
        // Chooses one recipe validator by precedence: boolean toggle, then static shape, then
        // horizontal, otherwise datapack recipes. A plain-block-only candidate therefore uses
        // validateDatapackRecipes. The result is wrapped with status PASSED_REOPENED.
        report.put("resourceValidation", DatapackRecipeContract.report(
                "PASSED_REOPENED",
                booleanToggleProof != null
                        ? ContentResourceValidator.validateBooleanToggleRecipes(resources, content)
                        : staticShapeProof != null
                        ? ContentResourceValidator.validateStaticShapeRecipes(resources, content)
                        : horizontalBlockProof != null
                        ? ContentResourceValidator.validateHorizontalRecipes(resources, content)
                        : ContentResourceValidator.validateDatapackRecipes(resources, content)
        ));
        // Keeps only entries whose path ends in ".class", keyed by archive path, for scanning,
        // bytecode validation and linkage.
        Map<String, byte[]> classes = new TreeMap<>();
        entries.forEach((path, classBytes) -> {
            if (path.endsWith(".class")) {
                classes.put(path, classBytes);
            }
        });
        // A single scan supplies classNodes to every readback below, so all contracts inspect the
        // same parsed classes.
        var scan = new LegacyReferenceScanner().scan(classes);
        // Exclusive chain: only the highest-ranked of these proofs is read back, in the same order
        // as the manifest precedence. Every branch follows one pattern. It re-inspects a proof
        // from the reopened classes, re-derives a ContentPlan from them, and requires both to
        // equal what was planned.
        if (ownedStackRepairUseProof != null) {
            OwnedStackRepairUseContract.Proof reopened =
                    OwnedStackRepairUseContract.inspect(scan.classNodes());
            ContentPlan checked = OwnedStackRepairUseContract.validate(scan.classNodes(), content.modId(), content.modVersion());
            // The proof equality and the content equality are checked separately, so a candidate
            // whose classes still yield the same proof but a different mod id, version or
            // definitions still fails.
            if (!ownedStackRepairUseProof.equals(reopened)
                    || !content.equals(checked)) {
                throw new TransformationException("OWNED_STACK_REPAIR_USE_CANDIDATE_READBACK_DRIFT");
            }
            // Records the proof re-derived from the reopened bytes, not the one passed in; the
            // equality check above makes the two equal.
            report.put("reopenedOwnedStackRepairUseContract", reopened.toTree());
        } else if (ownedStackDamageProof != null) {
            OwnedStackDamageContract.Proof reopened =
                    OwnedStackDamageContract.inspect(scan.classNodes());
            ContentPlan checked = OwnedStackDamageContract.validate(scan.classNodes(), content.modId(), content.modVersion());
            if (!ownedStackDamageProof.equals(reopened)
                    || !content.equals(checked)) {
                throw new TransformationException("OWNED_STACK_DAMAGE_CANDIDATE_READBACK_DRIFT");
            }
            report.put("reopenedOwnedStackDamageContract", reopened.toTree());
        } else if (itemAttributeDurabilityProof != null) {
            // Same readback as the repair-use branch, applied to the durability contract and the
            // durability proof passed in.
            var reopened = ItemAttributeDurabilityContract.inspect(scan.classNodes());
            ContentPlan checked = ItemAttributeDurabilityContract.validate(
                    scan.classNodes(), content.modId(), content.modVersion()
            );
            if (!itemAttributeDurabilityProof.equals(reopened)
                    || !content.equals(checked)) {
                throw new TransformationException("ITEM_ATTRIBUTE_DURABILITY_CANDIDATE_READBACK_DRIFT");
            }
            report.put("reopenedItemAttributeDurabilityContract", reopened.toTree());
        } else if (itemAttributeProof != null) {
            // Item attribute readback, reached only when no repair-use, damage or durability proof
            // is present.
            var reopened = ItemAttributeContract.inspect(scan.classNodes());
            ContentPlan checked = ItemAttributeContract.validate(
                    scan.classNodes(), content.modId(), content.modVersion()
            );
            if (!itemAttributeProof.equals(reopened)
                    || !content.equals(checked)) {
                throw new TransformationException("ITEM_ATTRIBUTE_CANDIDATE_READBACK_DRIFT");
            }
            report.put("reopenedItemAttributeContract", reopened.toTree());
        } else if (booleanToggleProof != null) {
            // Boolean toggle readback. It ranks below the item proofs and above every other block
            // proof.
            BooleanToggleBlockContract.Proof reopened =
                    BooleanToggleBlockContract.inspect(scan.classNodes());
            ContentPlan checked = BooleanToggleBlockContract.validate(
                    scan.classNodes(), content.modId(), content.modVersion()
            );
            if (!booleanToggleProof.equals(reopened)
                    || !content.equals(checked)) {
                throw new TransformationException("BOOLEAN_TOGGLE_CANDIDATE_READBACK_DRIFT");
            }
            report.put("reopenedBooleanToggleBlockContract", reopened.toTree());
        } else if (staticShapeProof != null) {
            // Static shape readback. Unlike the other branches, it also re-derives the loot proof
            // from resources.
            StaticShapeBlockContract.Proof reopened =
                    StaticShapeBlockContract.inspect(scan.classNodes());
            ContentPlan checked = StaticShapeBlockContract.validate(
                    scan.classNodes(), content.modId(), content.modVersion()
            );
            if (!staticShapeProof.equals(reopened)
                    || !content.equals(checked)) {
                throw new TransformationException("STATIC_SHAPE_CANDIDATE_READBACK_DRIFT");
            }
            report.put("reopenedStaticShapeBlockContract", reopened.toTree());
            // Derives the self-drop loot proof from the reopened resources, which no longer
            // contain adapters.json or the mining tag.
            Optional<Map<String, Object>> loot = StaticShapeLootContract.inspect(resources, content);
            // Compares the result with whatever earlier code stored under
            // "staticShapeLootContract" in the report. If that key is absent, loot must be empty
            // too; if it holds a map, loot must hold an equal map.
            if (!loot.equals(Optional.ofNullable(report.get("staticShapeLootContract")))) {
                throw new TransformationException("STATIC_SHAPE_SELF_DROP_READBACK_DRIFT");
            }
            // Records the reopened loot proof only when one was derived.
            loot.ifPresent(proof -> report.put("reopenedStaticShapeLootContract", proof));
        } else if (horizontalBlockProof != null) {
            // Horizontal block readback, reached when neither boolean toggle nor static shape is
            // present.
            HorizontalBlockContract.Proof reopened =
                    HorizontalBlockContract.inspect(scan.classNodes());
            ContentPlan checked = HorizontalBlockContract.validate(
                    scan.classNodes(), content.modId(), content.modVersion()
            );
            if (!horizontalBlockProof.equals(reopened)
                    || !content.equals(checked)) {
                throw new TransformationException("HORIZONTAL_CANDIDATE_READBACK_DRIFT");
            }
            report.put("reopenedHorizontalBlockContract", reopened.toTree());
        } else if (plainBlockProof != null) {
            // Plain block readback, the lowest-ranked block branch.
            PlainBlockContract.Proof reopened =
                    PlainBlockContract.inspect(scan.classNodes());
            ContentPlan checked = PlainBlockContract.validate(
                    scan.classNodes(), content.modId(), content.modVersion()
            );
            if (!plainBlockProof.equals(reopened) || !content.equals(checked)) {
                throw new TransformationException("PLAIN_BLOCK_CANDIDATE_READBACK_DRIFT");
            }
            report.put("reopenedPlainBlockContract", reopened.toTree());
        } else if (durableProof != null) {
            // Durable item readback. It ranks below all block proofs and above suite and config
            // proofs.
            DurableItemContract.Proof reopened =
                    DurableItemContract.inspect(scan.classNodes());
            ContentPlan checked = DurableItemContract.validate(
                    scan.classNodes(), content.modId(), content.modVersion()
            );
            if (!durableProof.equals(reopened) || !content.equals(checked)) {
                throw new TransformationException("DURABLE_ITEM_CANDIDATE_READBACK_DRIFT");
            }
            report.put("reopenedDurableItemContract", reopened.toTree());
        } else if (suiteProof != null) {
            // Lifecycle suite readback.
            LifecycleSuiteContract.Proof reopened =
                    LifecycleSuiteContract.inspect(scan.classNodes());
            ContentPlan checked = LifecycleSuiteContract.validate(
                    scan.classNodes(), content.modId(), content.modVersion()
            );
            if (!suiteProof.equals(reopened) || !content.equals(checked)) {
                throw new TransformationException("LIFECYCLE_SUITE_CANDIDATE_READBACK_DRIFT");
            }
            report.put("reopenedLifecycleSuiteContract", reopened.toTree());
        } else if (serverConfigProof != null) {
            // Server config readback, the last branch; when no proof in this chain is set, nothing
            // here runs.
            ServerConfigContract.Proof reopened =
                    ServerConfigContract.inspect(scan.classNodes());
            ContentPlan checked = ServerConfigContract.validate(
                    scan.classNodes(), content.modId(), content.modVersion()
            );
            if (!serverConfigProof.equals(reopened) || !content.equals(checked)) {
                throw new TransformationException("SERVER_CONFIG_CANDIDATE_READBACK_DRIFT");
            }
            report.put("reopenedServerConfigContract", reopened.toTree());
        }
        // Independent of the chain above. A candidate with both server and client config proofs
        // gets both readbacks, and their reports sit under separate keys.
        if (clientConfigProof != null) {
            var reopened = ClientConfigContract.inspect(scan.classNodes());
            var checked = ClientConfigContract.validate(
                    scan.classNodes(),
                    content.modId(),
                    content.modVersion()
            );
            if (!clientConfigProof.equals(reopened)
                    || !content.equals(checked)) {
                throw new TransformationException(
                        "CLIENT_CONFIG_CANDIDATE_READBACK_DRIFT"
                );
            }
            report.put("reopenedClientConfigContract", reopened.toTree());
        }
        // Event priority readback, also independent, so it runs together with any branch above.
        if (eventProof != null) {
            var reopened = EventPriorityContract.inspect(scan.classNodes());
            var checked = EventPriorityContract.validate(
                    scan.classNodes(),
                    content.modId(),
                    content.modVersion()
            );
            if (!eventProof.equals(reopened) || !content.equals(checked)) {
                throw new TransformationException("EVENT_CANDIDATE_READBACK_DRIFT");
            }
            report.put("reopenedEventContract", reopened.toTree());
        }
        // Receiver readback. The content check uses LogicProfileShape.validate rather than a
        // contract of its own.
        if (receiverProof != null) {
            var reopened = OwnedReceiverHandles.inspect(scan.classNodes());
            var checked = LogicProfileShape.validate(
                    scan.classNodes(),
                    content.modId(),
                    content.modVersion()
            );
            if (!receiverProof.equals(reopened) || !content.equals(checked)) {
                throw new TransformationException("RECEIVER_CANDIDATE_READBACK_DRIFT");
            }
            report.put("reopenedOwnedReceiver", reopened.toTree());
        }
        // Interface defaults readback, validated through the same LogicProfileShape.validate as
        // receivers.
        if (interfaceProof != null) {
            var reopened = OwnedInterfaceDefaults.inspect(scan.classNodes());
            var checked = LogicProfileShape.validate(
                    scan.classNodes(),
                    content.modId(),
                    content.modVersion()
            );
            if (!interfaceProof.equals(reopened) || !content.equals(checked)) {
                throw new TransformationException("INTERFACE_CANDIDATE_READBACK_DRIFT");
            }
            report.put("reopenedOwnedInterface", reopened.toTree());
        }
        // Re-inspects the hierarchy from the reopened classes against targetApi, rooted at the
        // Item class, and passes that reopened proof into validateOwnedHierarchy, so the content
        // check depends on the proof just derived.
        if (hierarchyProof != null) {
            OwnedItemHierarchy.Proof reopened = OwnedItemHierarchy.inspect(
                    scan.classNodes(),
                    targetApi,
                    "net/minecraft/world/item/Item"
            );
            ContentPlan checked = LogicProfileShape.validateOwnedHierarchy(
                    scan.classNodes(),
                    content.modId(),
                    content.modVersion(),
                    reopened
            );
            if (!hierarchyProof.equals(reopened) || !content.equals(checked)) {
                throw new TransformationException("HIERARCHY_CANDIDATE_READBACK_DRIFT");
            }
            report.put("reopenedOwnedHierarchy", reopened.toTree());
        }
        // Constructor readback. The content must match, and the owner found by constructorProof in
        // the reopened classes must equal the planned owner string.
        if (constructorOwner != null) {
            ContentPlan checked = LogicProfileShape.validateOwnedConstructors(
                    scan.classNodes(),
                    content.modId(),
                    content.modVersion()
            );
            if (!content.equals(checked)
                    || !constructorOwner.equals(LogicProfileShape.constructorProof(scan.classNodes()).owner())) {
                throw new TransformationException("CONSTRUCTOR_CANDIDATE_READBACK_DRIFT");
            }
        }
        // Starts the map handed to BytecodeValidator from the target API's declaration hierarchy,
        // keyed by class name.
        HashMap<String, byte[]> hierarchy = new HashMap<>(
                OfflineLinkageVerifier.declarationHierarchy(targetApi)
        );
        // Adds the candidate's own classes by internal name, stripping ".class", so "a/b/C.class"
        // becomes key "a/b/C". A candidate class with the same name as an API entry replaces that
        // entry.
        classes.forEach((path, classBytes) -> hierarchy.put(
                path.substring(0, path.length() - ".class".length()),
                classBytes
        ));
        // Validates every reopened class against the combined hierarchy, with a checkpoint before
        // each class.
        for (byte[] bytes : classes.values()) {
            OperationControl.checkpoint();
            BytecodeValidator.validate(bytes, hierarchy);
        }
        // Picks one linkage policy by precedence, from repair-use down through event priority.
        // Receivers and interface defaults use dedicated verifier methods. A constructor owner
        // alone uses verifyOwnedConstructors, and with nothing set the plain verify runs. The
        // chosen result is stored as a tree under serializedOfflineLinkage.
        report.put("serializedOfflineLinkage", (
                ownedStackRepairUseProof != null
                        ? new OfflineLinkageVerifier().verify(
                        classes,
                        targetApi,
                        OfflineLinkageVerifier.CallbackPolicy.OWNED_STACK_REPAIR_USE
                )
                : ownedStackDamageProof != null
                ? new OfflineLinkageVerifier().verify(
                classes,
                targetApi,
                OfflineLinkageVerifier.CallbackPolicy.OWNED_STACK_DAMAGE
        )
                : itemAttributeDurabilityProof != null
                ? new OfflineLinkageVerifier().verify(
                classes,
                targetApi,
                OfflineLinkageVerifier.CallbackPolicy.ITEM_ATTRIBUTE_DURABILITY
        )
                : itemAttributeProof != null
                ? new OfflineLinkageVerifier().verify(
                classes,
                targetApi,
                OfflineLinkageVerifier.CallbackPolicy.ITEM_ATTRIBUTES
        )
                : booleanToggleProof != null
                ? new OfflineLinkageVerifier().verify(
                classes,
                targetApi,
                OfflineLinkageVerifier.CallbackPolicy.BOOLEAN_TOGGLE_BLOCK
        )
                : staticShapeProof != null
                ? new OfflineLinkageVerifier().verify(
                classes,
                targetApi,
                OfflineLinkageVerifier.CallbackPolicy.STATIC_SHAPE_BLOCK
        )
                : horizontalBlockProof != null
                ? new OfflineLinkageVerifier().verify(
                classes,
                targetApi,
                OfflineLinkageVerifier.CallbackPolicy.HORIZONTAL_BLOCK
        )
                : suiteProof != null
                ? new OfflineLinkageVerifier().verify(
                classes,
                targetApi,
                OfflineLinkageVerifier.CallbackPolicy.LIFECYCLE_SUITE
        )
                : serverConfigProof != null
                ? new OfflineLinkageVerifier().verify(
                classes,
                targetApi,
                OfflineLinkageVerifier.CallbackPolicy.SERVER_CONFIG
        )
                : clientConfigProof != null
                ? new OfflineLinkageVerifier().verify(
                classes,
                targetApi,
                OfflineLinkageVerifier.CallbackPolicy.CLIENT_CONFIG
        )
                : eventProof != null
                ? new OfflineLinkageVerifier().verify(
                classes,
                targetApi,
                OfflineLinkageVerifier.CallbackPolicy.OWNED_EVENT_PRIORITY
        )
                : receiverProof != null
                ? new OfflineLinkageVerifier().verifyOwnedReceiverHandles(classes, targetApi)
                : interfaceProof != null
                ? new OfflineLinkageVerifier().verifyOwnedInterfaceDefaults(classes, targetApi)
                : constructorOwner == null
                ? new OfflineLinkageVerifier().verify(classes, targetApi)
                : new OfflineLinkageVerifier().verifyOwnedConstructors(
                classes,
                targetApi,
                constructorOwner
        )
        ).toTree());
    }

    /**
     * Summarizes bytes for the transformation log. Null gives "<absent>", and a 3-byte array gives
     * "sha256:" followed by its hash and " bytes=3".
     */
    private static String fingerprint(byte[] bytes) {
        return bytes == null
                ? "<absent>"
                : "sha256:" + SimpleContentConverter.hash(bytes) + " bytes=" + bytes.length;
    }
}
