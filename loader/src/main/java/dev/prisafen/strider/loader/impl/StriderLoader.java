/*
 * The loader itself: finds the game's version and side, picks the adapter, loads the addons from
 * the addons folder and runs their lifecycle callbacks.
 */
package dev.prisafen.strider.loader.impl;

import dev.prisafen.strider.loader.StriderConstants;
import dev.prisafen.strider.loader.api.Addon;
import dev.prisafen.strider.loader.api.AddonInfo;
import dev.prisafen.strider.loader.api.ClassTransformer;
import dev.prisafen.strider.loader.api.IStriderLoader;
import dev.prisafen.strider.loader.api.MinecraftSide;
import dev.prisafen.strider.loader.api.ModContainer;
import dev.prisafen.strider.loader.api.StriderClassLoader;
import dev.prisafen.strider.loader.impl.adapters.Adapter;
import dev.prisafen.strider.loader.impl.adapters.Adapters;
import dev.prisafen.strider.loader.impl.exceptions.DependencyException;
import dev.prisafen.strider.loader.impl.exceptions.DuplicateAddonIdException;
import dev.prisafen.strider.loader.impl.exceptions.ReservedAddonIdException;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.ApiStatus;
import org.semver4j.Semver;

import tools.jackson.databind.ObjectMapper;

@ApiStatus.Internal
public final class StriderLoader implements IStriderLoader {
    /**
     * checkAddon rejects these IDs. For example, an addon with id "minecraft" fails with
     * "minecraft is a reserved addon ID".
     */
    private static final Set<String> RESERVED_IDS = Set.of("strider", "minecraft", "java");
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The ready hook is static and reaches the loader through this field. It stays null until a
     * constructor runs, and handleReadyEvent does nothing before that.
     */
    private static StriderLoader instance;

    private final Logger logger = LogManager.getLogger("StriderLoader");
    private final StriderClassLoader classLoader;
    /**
     * Insertion order follows the sorted jar names, so getAddons lists first before second.
     */
    private final Map<String, ModContainer> addons = new LinkedHashMap<>();
    /**
     * Filled in the same order as addons, which sets the order of the onInitialize and onReady
     * calls.
     */
    private final List<Addon> entrypoints = new ArrayList<>();
    private String minecraftVersion;
    private MinecraftSide minecraftSide;
    private Adapter adapter;
    /**
     * Set by the first ready event so that later events skip the callbacks.
     */
    private boolean ready;

    /**
     * @param options The agent's argument: the addons folder, "addons" in the working directory
     *                when empty
     */
    public StriderLoader(String options, Instrumentation inst) {
        // Set first so that handleReadyEvent can reach the loader as early as possible.
        instance = this;
        classLoader = new StriderClassLoader(inst);
        // Transformations by class name apply once, at load; those on loaded classes at every
        // retransformation, on top of the former.
        inst.addTransformer(installed(classLoader::transform), false);
        // Registered as retransformation-capable, so the JVM also calls it from
        // retransformClasses. The transformer above runs only when a class is first loaded.
        inst.addTransformer(installed(classLoader::retransform), true);

        try (InputStream versionJson = ClassLoader.getSystemResourceAsStream("version.json")) {
            // The game's version.json is read from the system class path. A missing id makes get
            // return null, and the resulting runtime exception lands in the catch and crashes the
            // loader.
            minecraftVersion = JSON.readTree(versionJson).get("id").asString();
        } catch (IOException | RuntimeException e) {
            crash("Could not read the Minecraft version from version.json", e);
        }

        // A null adapter means no adapter supports the version. For example, "26.4" crashes with
        // "Unsupported Minecraft version 26.4".
        adapter = Adapters.findAdapter(minecraftVersion);
        if (adapter == null) {
            crash("Unsupported Minecraft version " + minecraftVersion);
        }

        // The first word of the launch command is the main class the game was started with.
        String mainClass = System.getProperty("sun.java.command", "").split(" ")[0];
        // For example, net.minecraft.client.main.Main selects CLIENT. A main class matching
        // neither entry point ends the run.
        if (mainClass.equals(adapter.getClientEntryPoint())) {
            minecraftSide = MinecraftSide.CLIENT;
        } else if (mainClass.equals(adapter.getServerEntryPoint())) {
            minecraftSide = MinecraftSide.SERVER;
        } else {
            crash("Unknown Minecraft entry point " + mainClass);
        }

        // The agent argument follows "=" in -javaagent. A null or empty argument falls back to
        // "addons" relative to the working directory.
        loadAddons(Path.of(options == null || options.isEmpty() ? "addons" : options));
        logger.info("StriderLoader v{} on Minecraft {} ({}) through {}, {} addon(s)", getLoaderVersion(),
                minecraftVersion, minecraftSide, adapter.getClass().getSimpleName(), addons.size());

        // Version, side and adapter are all set by this point. The adapter's onInitialize runs
        // before any addon's, which lets addons query them.
        adapter.onInitialize(this);
        entrypoints.forEach(addon -> addon.onInitialize(this));
    }

    private ClassFileTransformer installed(ClassTransformer transformations) {
        return new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain domain, byte[] classBytes) {
                try {
                    // The JVM can pass a null class name. Returning null then leaves the bytes
                    // unchanged.
                    return className == null ? null : transformations.transform(className, classBytes);
                } catch (RuntimeException e) {
                    // Any runtime failure in a transformation ends the process. The name is in
                    // internal form, as in "Could not transform
                    // net/minecraft/server/MinecraftServer".
                    crash("Could not transform " + className, e);
                    return null;
                }
            }
        };
    }

    private void loadAddons(Path directory) {
        // A missing folder means no addons, not a crash.
        if (!Files.isDirectory(directory)) {
            return;
        }

        List<Path> jars;
        try (Stream<Path> files = Files.list(directory)) {
            // Sorting gives a fixed load order: a.jar before b.jar, first.jar before second.jar.
            jars = files.filter(file -> file.getFileName().toString().endsWith(".jar")).sorted().toList();
        } catch (IOException e) {
            crash("Could not list the addons folder " + directory, e);
            return;
        }

        // The checks run before the jar joins the class path, so a rejected jar is never added. An
        // addon is put into the map before the next jar is checked, which is how a repeated ID is
        // caught on the later jar. Any failure crashes and names the jar.
        for (Path jar : jars) {
            try {
                AddonInfo info = readAddonInfo(jar);
                checkAddon(info);
                classLoader.addAddonJar(jar);
                addons.put(info.id(), new ModContainer(info, jar));
                // initialize=true runs the entrypoint's static initializers here. asSubclass
                // throws if the class does not implement Addon, and a no-argument constructor the
                // loader can call is required.
                entrypoints.add(Class.forName(info.entrypoint(), true, classLoader)
                        .asSubclass(Addon.class)
                        .getDeclaredConstructor()
                        .newInstance());
            } catch (Exception e) {
                crash("Could not load addon " + jar.getFileName(), e);
            }
        }
    }

    private static AddonInfo readAddonInfo(Path jar) throws IOException {
        try (JarFile jarFile = new JarFile(jar.toFile())) {
            JarEntry entry = jarFile.getJarEntry("strideraddon.json");
            if (entry == null) {
                // The exception reaches loadAddons, which reports "Could not load addon <jar>".
                throw new IOException("strideraddon.json is missing");
            }
            try (InputStream input = jarFile.getInputStream(entry)) {
                return JSON.readValue(input, AddonInfo.class);
            }
        }
    }

    private void checkAddon(AddonInfo info) {
        String id = info.id();
        if (RESERVED_IDS.contains(id)) {
            throw new ReservedAddonIdException(id);
        }
        if (addons.containsKey(id)) {
            throw new DuplicateAddonIdException(id);
        }
        // The range uses semver syntax. With loader 1.3.0, as the client test expects, ">=1.0.0
        // <2.0.0" and "^1.3.0" pass but "<1.0.0" fails.
        if (!new Semver(getLoaderVersion()).satisfies(info.loaderVersion())) {
            throw new DependencyException("Addon " + id + " needs StriderLoader " + info.loaderVersion() + ", found " + getLoaderVersion());
        }
        // This is an exact string match with no ranges: "26.2.0" is rejected on 26.1.2.
        if (!minecraftVersion.equals(info.minecraftVersion())) {
            throw new DependencyException("Addon " + id + " needs Minecraft " + info.minecraftVersion() + ", found " + minecraftVersion);
        }
        // COMMON runs on either side. A SERVER addon on the client fails with "runs on the SERVER
        // side, not on CLIENT".
        if (info.side() != MinecraftSide.COMMON && info.side() != minecraftSide) {
            throw new DependencyException("Addon " + id + " runs on the " + info.side() + " side, not on " + minecraftSide);
        }
    }

    /**
     * Called by the adapters' ready hook each time the registries freeze; only the first call runs
     * the adapter's and the addons' onReady.
     */
    public static synchronized void handleReadyEvent() {
        // Returns early before a loader exists and after the first ready event.
        if (instance == null || instance.ready) {
            return;
        }
        instance.ready = true;
        // The adapter's onReady runs before the addons', in load order.
        instance.adapter.onReady(instance);
        instance.entrypoints.forEach(addon -> addon.onReady(instance));
    }

    @Override
    public void crash(String reason) {
        crash(reason, null);
    }

    @Override
    public void crash(Throwable t) {
        crash("StriderLoader crashed", t);
    }

    @Override
    public void crash(String reason, Throwable t) {
        // The cause may be null. Exit code 1 is what the tests check for every crash.
        logger.fatal(reason, t);
        System.exit(1);
    }

    @Override
    public String getLoaderVersion() {
        return StriderConstants.VERSION;
    }

    @Override
    public String getMinecraftVersion() {
        return minecraftVersion;
    }

    @Override
    public MinecraftSide getMinecraftSide() {
        return minecraftSide;
    }

    @Override
    public boolean isUiEnabled() {
        // Requires both the client side and a display.
        return minecraftSide == MinecraftSide.CLIENT && !GraphicsEnvironment.isHeadless();
    }

    @Override
    public StriderClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public Map<String, ModContainer> getAddons() {
        // Gives a read-only view of the live map.
        return Collections.unmodifiableMap(addons);
    }

    @Override
    public Logger getLogger(String name) {
        return LogManager.getLogger(name);
    }
}
