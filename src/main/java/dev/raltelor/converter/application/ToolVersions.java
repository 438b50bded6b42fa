package dev.raltelor.converter.application;

/** Version of the converter written into reports. */
final class ToolVersions {
    private ToolVersions() {}

    static String current() {
        // The manifest implementation version is null outside a packaged jar.
        String version = ToolVersions.class.getPackage().getImplementationVersion();
        return version == null ? "development" : version;
    }
}
