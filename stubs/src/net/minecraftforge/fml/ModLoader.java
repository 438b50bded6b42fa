// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLModContainer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.maven.artifact.versioning.InvalidVersionSpecificationException;
import org.apache.maven.artifact.versioning.VersionRange;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;

/**
 * Loads the mod jars of the mods directory as Forge does: reads each META-INF/mods.toml, finds
 * the @Mod and @Mod.EventBusSubscriber classes, checks the dependencies, puts every mod jar in
 * one class loader under the host's, and constructs the mods in dependency order.
 */
public final class ModLoader {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final List<FMLModContainer> containers;
    private final ClassLoader classLoader;
    private final Set<String> namespaces;

    private ModLoader(List<FMLModContainer> containers, ClassLoader classLoader, Set<String> namespaces) {
        this.containers = containers;
        this.classLoader = classLoader;
        this.namespaces = namespaces;
    }

    /**
     * Throws LoadingFailedException with every problem found: a bad mods.toml, a missing or
     * out-of-range dependency, a mod without its @Mod class, or a mod whose construction threw.
     */
    public static ModLoader load(Path modsDir, ClassLoader parent) throws IOException {
        List<String> errors = new ArrayList<>();
        List<ModFileInfo> files = new ArrayList<>();
        List<Path> jars;
        try (Stream<Path> listing = Files.list(modsDir)) {
            // Only the .jar files directly in the directory are read, in name order; the real
            // loader also picks up jars nested inside mod jars through its jar-in-jar support,
            // which this stub never opens.
            jars = listing.filter(path -> path.getFileName().toString().endsWith(".jar") && Files.isRegularFile(path))
                    .sorted().toList();
        }
        for (Path jar : jars) {
            try {
                ModFileInfo file = ModFileInfo.read(jar);
                if (file == null) {
                    LOGGER.warn("Skipping {}: it has no META-INF/mods.toml", jar.getFileName());
                } else {
                    files.add(file);
                }
            } catch (IOException | RuntimeException e) {
                errors.add("File " + jar.getFileName() + " is not a valid mod file: " + e);
            }
        }

        ModFileInfo host = ModFileInfo.host();
        Map<String, ModInfo> mods = new LinkedHashMap<>();
        for (ModFileInfo file : prepend(host, files)) {
            for (ModInfo mod : file.mods) {
                ModInfo earlier = mods.putIfAbsent(mod.getModId(), mod);
                if (earlier != null) {
                    errors.add("Mod " + mod.getModId() + " is present in both " + earlier.file.path.getFileName()
                            + " and " + file.path.getFileName());
                }
            }
        }
        for (ModFileInfo file : files) {
            for (ModInfo mod : file.mods) {
                if (!file.modClasses.containsKey(mod.getModId())) {
                    errors.add("Mod " + mod.getModId() + " in " + file.path.getFileName() + " has no @Mod class");
                }
                for (Dependency dependency : mod.dependencies) {
                    if (dependency.side().equals("SERVER")) {
                        continue;
                    }
                    ModInfo target = mods.get(dependency.modId());
                    if (target == null ? dependency.mandatory() : !contains(dependency.versionRange(), target.getVersion())) {
                        errors.add("Mod " + mod.getModId() + " requires " + dependency.modId() + " "
                                + dependency.versionRange() + (target == null ? ", which is not installed"
                                : ", but " + target.getVersion() + " is installed"));
                    }
                }
            }
        }
        List<ModInfo> order = order(files, mods, errors);
        if (!errors.isEmpty()) {
            throw new LoadingFailedException(errors);
        }

        List<URL> urls = new ArrayList<>();
        for (ModFileInfo file : files) {
            urls.add(file.path.toUri().toURL());
        }
        // All mod jars share one plain URLClassLoader under the caller's loader, so their classes
        // load untransformed; the real game loads mods through its transforming class loader,
        // where access transformers and coremods apply.
        ClassLoader loader = new URLClassLoader("mods", urls.toArray(URL[]::new), parent);
        List<IModInfo> allMods = new ArrayList<>(mods.values());
        ModList.of(new ArrayList<>(prepend(host, files)), allMods);

        List<FMLModContainer> containers = new ArrayList<>();
        for (ModInfo mod : order) {
            FMLModContainer container = new FMLModContainer(mod, mod.file.modClasses.get(mod.getModId()), loader,
                    mod.file.subscribers.getOrDefault(mod.getModId(), Map.of()));
            try {
                // Mods are constructed one after another on the calling thread in the computed
                // order; the real loader hands construction to parallel worker threads.
                container.constructMod();
                containers.add(container);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                Throwable cause = e instanceof InvocationTargetException || e instanceof ExceptionInInitializerError
                        ? e.getCause() : e;
                LOGGER.error("Failed to create mod instance. ModID: {}", mod.getModId(), cause);
                errors.add("Mod " + mod.getModId() + " failed to load correctly: " + cause);
            }
        }
        if (!errors.isEmpty()) {
            throw new LoadingFailedException(errors);
        }
        Set<String> namespaces = new LinkedHashSet<>(mods.keySet());
        files.forEach(file -> namespaces.addAll(file.namespaces));
        return new ModLoader(List.copyOf(containers), loader, Collections.unmodifiableSet(namespaces));
    }

    /** Posts the event on every constructed mod's bus, in load order. */
    public void postEvent(Event event) {
        containers.forEach(container -> container.getEventBus().post(event));
    }

    public List<FMLModContainer> containers() {
        return containers;
    }

    /** The loader of the mod jars, whose parent is the host's. */
    public ClassLoader classLoader() {
        return classLoader;
    }

    /** Mod ids and the namespaces under assets/ in the mod jars. */
    public Set<String> namespaces() {
        return namespaces;
    }

    /**
     * A mod comes after every dependency it orders itself AFTER and before every one it orders
     * BEFORE; otherwise file order is kept.
     */
    private static List<ModInfo> order(List<ModFileInfo> files, Map<String, ModInfo> mods, List<String> errors) {
        Map<ModInfo, Set<ModInfo>> after = new LinkedHashMap<>();
        files.forEach(file -> file.mods.forEach(mod -> after.put(mod, new LinkedHashSet<>())));
        after.forEach((mod, earlier) -> mod.dependencies.forEach(dependency -> {
            ModInfo other = mods.get(dependency.modId());
            if (other == null || !after.containsKey(other)) {
                return;
            }
            if (dependency.ordering().equals("AFTER")) {
                earlier.add(other);
            } else if (dependency.ordering().equals("BEFORE")) {
                after.get(other).add(mod);
            }
        }));
        List<ModInfo> order = new ArrayList<>();
        while (order.size() < after.size()) {
            ModInfo next = after.entrySet().stream()
                    .filter(entry -> !order.contains(entry.getKey()) && order.containsAll(entry.getValue()))
                    .map(Map.Entry::getKey).findFirst().orElse(null);
            if (next == null) {
                errors.add("Mod ordering has a cycle among " + after.keySet().stream()
                        .filter(mod -> !order.contains(mod)).map(ModInfo::getModId).toList());
                break;
            }
            order.add(next);
        }
        return order;
    }

    private static boolean contains(String range, ArtifactVersion version) {
        if (range.isBlank() || range.equals("*")) {
            return true;
        }
        try {
            return VersionRange.createFromVersionSpec(range).containsVersion(version);
        } catch (InvalidVersionSpecificationException e) {
            return false;
        }
    }

    private static List<ModFileInfo> prepend(ModFileInfo first, List<ModFileInfo> rest) {
        List<ModFileInfo> all = new ArrayList<>();
        all.add(first);
        all.addAll(rest);
        return all;
    }

    private record Dependency(String modId, boolean mandatory, String versionRange, String ordering, String side) {
    }

    private static final class ModInfo implements IModInfo {
        private final ModFileInfo file;
        private final String modId;
        private final ArtifactVersion version;
        private final List<Dependency> dependencies;

        private ModInfo(ModFileInfo file, String modId, String version, List<Dependency> dependencies) {
            this.file = file;
            this.modId = modId;
            this.version = new DefaultArtifactVersion(version);
            this.dependencies = dependencies;
        }

        @Override
        public String getModId() {
            return modId;
        }

        @Override
        public ArtifactVersion getVersion() {
            return version;
        }
    }

    private static final class ModFileInfo implements IModFileInfo, IModFile {
        private final Path path;
        private final List<ModInfo> mods = new ArrayList<>();
        private final Map<String, String> modClasses = new LinkedHashMap<>();
        private final Map<String, Map<String, Mod.EventBusSubscriber.Bus>> subscribers = new LinkedHashMap<>();
        private final Set<String> namespaces = new LinkedHashSet<>();

        private ModFileInfo(Path path) {
            this.path = path.toAbsolutePath().normalize();
        }

        /** The game itself: minecraft and forge, from the host's own class path entry. */
        private static ModFileInfo host() {
            Path location;
            try {
                location = Path.of(ModLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            ModFileInfo host = new ModFileInfo(location);
            // The host's two mods get fixed version strings in this stub, while the real game
            // takes the minecraft and forge versions from its own installation.
            host.mods.add(new ModInfo(host, "minecraft", "1.20.1", List.of()));
            host.mods.add(new ModInfo(host, "forge", "47.4.23", List.of()));
            return host;
        }

        /** Null for a jar without META-INF/mods.toml. */
        private static ModFileInfo read(Path path) throws IOException {
            try (JarFile jar = new JarFile(path.toFile())) {
                JarEntry toml = jar.getJarEntry("META-INF/mods.toml");
                if (toml == null) {
                    return null;
                }
                ModFileInfo file = new ModFileInfo(path);
                UnmodifiableConfig config;
                try (InputStreamReader reader = new InputStreamReader(jar.getInputStream(toml), StandardCharsets.UTF_8)) {
                    config = new TomlParser().parse(reader);
                }
                Manifest manifest = jar.getManifest();
                String jarVersion = manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
                List<UnmodifiableConfig> mods = config.getOrElse("mods", List.of());
                for (UnmodifiableConfig mod : mods) {
                    String modId = mod.get("modId");
                    if (modId == null) {
                        throw new IllegalArgumentException("a [[mods]] entry has no modId");
                    }
                    List<Dependency> dependencies = new ArrayList<>();
                    List<UnmodifiableConfig> declared = config.getOrElse(List.of("dependencies", modId), List.of());
                    for (UnmodifiableConfig dependency : declared) {
                        dependencies.add(new Dependency(dependency.get("modId"), dependency.getOrElse("mandatory", false),
                                dependency.getOrElse("versionRange", ""), dependency.getOrElse("ordering", "NONE"),
                                dependency.getOrElse("side", "BOTH")));
                    }
                    String version = mod.<String>getOrElse("version", "1")
                            .replace("${file.jarVersion}", jarVersion == null ? "0.0NONE" : jarVersion);
                    file.mods.add(new ModInfo(file, modId, version, dependencies));
                }
                for (JarEntry entry : Collections.list(jar.entries())) {
                    String name = entry.getName();
                    if (name.startsWith("assets/") && name.indexOf('/', 7) > 7) {
                        file.namespaces.add(name.substring(7, name.indexOf('/', 7)));
                    } else if (name.endsWith(".class") && !name.startsWith("META-INF/")) {
                        file.scan(jar.getInputStream(entry).readAllBytes());
                    }
                }
                return file;
            }
        }

        /** Records the class's @Mod id and, for this side, its @Mod.EventBusSubscriber bus. */
        private void scan(byte[] bytes) {
            new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                private String className;

                @Override
                public void visit(int version, int access, String name, String signature, String superName,
                        String[] interfaces) {
                    className = name.replace('/', '.');
                }

                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (descriptor.equals("Lnet/minecraftforge/fml/common/Mod;")) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String name, Object value) {
                                modClasses.put((String) value, className);
                            }
                        };
                    }
                    if (descriptor.equals("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;")) {
                        return new SubscriberVisitor(className);
                    }
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        }

        @Override
        public IModFile getFile() {
            return this;
        }

        @Override
        public List<IModInfo> getMods() {
            return List.copyOf(mods);
        }

        @Override
        public Path getFilePath() {
            return path;
        }

        /** An empty modid means the file's first mod, as the loader assigns it. */
        private final class SubscriberVisitor extends AnnotationVisitor {
            private final String className;
            private final Set<Dist> dists = new LinkedHashSet<>(List.of(Dist.CLIENT, Dist.DEDICATED_SERVER));
            private String modId = "";
            private Mod.EventBusSubscriber.Bus bus = Mod.EventBusSubscriber.Bus.FORGE;

            private SubscriberVisitor(String className) {
                super(Opcodes.ASM9);
                this.className = className;
            }

            @Override
            public void visit(String name, Object value) {
                if (name.equals("modid")) {
                    modId = (String) value;
                }
            }

            @Override
            public void visitEnum(String name, String descriptor, String value) {
                if (name.equals("bus")) {
                    bus = Mod.EventBusSubscriber.Bus.valueOf(value);
                }
            }

            @Override
            public AnnotationVisitor visitArray(String name) {
                dists.clear();
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitEnum(String element, String descriptor, String value) {
                        dists.add(Dist.valueOf(value));
                    }
                };
            }

            @Override
            public void visitEnd() {
                if (dists.contains(FMLEnvironment.dist)) {
                    String owner = modId.isEmpty() && !mods.isEmpty() ? mods.get(0).getModId() : modId;
                    subscribers.computeIfAbsent(owner, key -> new LinkedHashMap<>()).put(className, bus);
                }
            }
        }
    }
}
