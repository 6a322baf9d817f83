/*
 * The class loader handed to addons: it loads the addon jars, and keeps the transformations
 * registered for game classes until those classes are loaded.
 */
package dev.prisafen.strider.loader.api;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;

public final class StriderClassLoader extends ClassLoader {
    private final Instrumentation instrumentation;
    private final Map<String, List<ClassTransformer>> transformers = new ConcurrentHashMap<>();

    @StriderLoaderInternal
    public StriderClassLoader(Instrumentation instrumentation) {
        super("strider", ClassLoader.getSystemClassLoader());
        this.instrumentation = instrumentation;
    }

    /**
     * The jar joins the system class path, beside the game's classes, so that code injected into a
     * game class can call into it; this loader reaches it through its parent.
     */
    @StriderLoaderInternal
    public void addAddonJar(Path jarPath) throws IOException {
        instrumentation.appendToSystemClassLoaderSearch(new JarFile(jarPath.toFile()));
    }

    void addTransformer(String className, ClassTransformer transformer) {
        transformers.computeIfAbsent(className, name -> new CopyOnWriteArrayList<>()).add(transformer);
    }

    /**
     * Applies the transformations registered for a class, in registration order.
     *
     * @param className The class name in internal form, e.g. net/minecraft/client/Minecraft
     * @return The new bytes, or null when nothing is registered for the class
     */
    @StriderLoaderInternal
    public byte[] transform(String className, byte[] classBytes) {
        String name = className.replace('/', '.');
        List<ClassTransformer> registered = transformers.get(name);

        if (registered == null) {
            return null;
        }

        byte[] result = classBytes;
        for (ClassTransformer transformer : registered) {
            result = transformer.transform(name, result);
        }
        return result;
    }
}
