package dev.raltelor.converter.mapping.builtin;

import dev.raltelor.converter.mapping.source.ApiIndex;
import dev.raltelor.converter.mapping.source.MappingInputs;

import java.io.IOException;
import java.util.List;

import net.minecraftforge.srgutils.IMappingFile;

/**
 * Included data for the finite cohort preview: the Forge @Mod annotation, declared alike on both
 * sides, and no name mappings.
 */
public final class EmbeddedCohortData {
    private EmbeddedCohortData() {
    }

    public static MappingInputs load() throws IOException {
        byte[] api = IncludedData.resource("cohort-api.txt");
        ApiIndex mod = IncludedData.api(api);
        IMappingFile empty = IncludedData.empty();
        return new MappingInputs(empty, empty, empty, empty, mod, mod,
                List.of(IncludedData.source("cohort.api", api)),
                List.of("FINITE_SCOPE: included @Mod declaration for the finite cohort preview only; "
                        + "not a mapping environment"),
                false, MappingInputs.Scope.FINITE_COHORT_CONTRACT);
    }
}
