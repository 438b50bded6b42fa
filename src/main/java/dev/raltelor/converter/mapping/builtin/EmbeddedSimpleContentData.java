package dev.raltelor.converter.mapping.builtin;

import dev.raltelor.converter.mapping.source.ApiIndex;
import dev.raltelor.converter.mapping.source.MappingInputs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import net.minecraftforge.srgutils.IMappingFile;

/**
 * Included data for simple-content-v1 only: the legacy 1.16.5 names and public declarations of
 * exactly the classes and members StaticContentExtractor accepts. The names file maps official
 * names straight to runtime names (MCP classes, SRG members), so the SRG file is empty; the
 * target side is empty too, since the conversion emits only its own bootstrap.
 */
public final class EmbeddedSimpleContentData {
    private EmbeddedSimpleContentData() {
    }

    public static MappingInputs load() throws IOException {
        byte[] names = IncludedData.resource("simple-content-names.tsrg");
        byte[] api = IncludedData.resource("simple-content-api.txt");
        IMappingFile empty = IncludedData.empty();
        return new MappingInputs(IMappingFile.load(new ByteArrayInputStream(names)), empty, empty, empty,
                IncludedData.api(api), ApiIndex.empty(),
                List.of(IncludedData.source("legacy.official", names), IncludedData.source("legacy.api", api)),
                List.of("FINITE_SCOPE: included legacy 1.16.5 names and declarations for simple-content-v1 "
                        + "registrations only; not a mapping environment"),
                false, MappingInputs.Scope.SIMPLE_CONTENT_CONTRACT);
    }
}
