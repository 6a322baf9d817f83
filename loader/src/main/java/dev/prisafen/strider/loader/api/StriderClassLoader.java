/*
 * The class loader handed to addons: it loads the addon jars, keeps the transformations registered
 * for game classes, and takes the addons' changes to game classes (IGameTransformer).
 */
package dev.prisafen.strider.loader.api;

import static net.bytebuddy.matcher.ElementMatchers.hasDescriptor;
import static net.bytebuddy.matcher.ElementMatchers.named;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;
import java.util.jar.JarFile;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.asm.AsmVisitorWrapper;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.matcher.ElementMatcher;

/**
 * Holds two tables of transformations keyed by class name. One is filled by the by-name
 * registrations and applied when a class first loads. The other is filled by the Class-based
 * registrations and applied on retransformation. Each register method goes through
 * TransformationUtils, which wraps a Byte Buddy builder edit into a ClassTransformer and hands it
 * back to addTransformer or addRetransformer. The loader's ClassFileTransformers then call
 * transform and retransform.
 */
public final class StriderClassLoader extends ClassLoader implements IGameTransformer {
    private final Instrumentation instrumentation;
    /**
     * Keys are dotted names such as net.minecraft.server.MinecraftServer, because apply converts
     * the JVM's slashed name before the lookup. A by-name registration written with slashes would
     * never match. The concurrent map and copy-on-write lists let registrations and class loads on
     * other threads overlap, and apply iterates a snapshot of each list.
     */
    private final Map<String, List<ClassTransformer>> transformers = new ConcurrentHashMap<>();
    /**
     * Only addRetransformer fills this table, so each key names a class that was already loaded
     * when its transformation was registered.
     */
    private final Map<String, List<ClassTransformer>> retransformers = new ConcurrentHashMap<>();

    @StriderLoaderInternal
    public StriderClassLoader(Instrumentation instrumentation) {
        // With the system class loader as parent, every lookup through this loader goes there
        // first, which is where addAddonJar places the addon jars.
        super("strider", ClassLoader.getSystemClassLoader());
        this.instrumentation = instrumentation;
    }

    /**
     * The jar joins the system class path, beside the game's classes, so that code injected into a
     * game class can call into it; this loader reaches it through its parent.
     */
    @StriderLoaderInternal
    public void addAddonJar(Path jarPath) throws IOException {
        // The jar stays on the system class path for the rest of the process; nothing here removes
        // it.
        instrumentation.appendToSystemClassLoaderSearch(new JarFile(jarPath.toFile()));
    }

    void addTransformer(String className, ClassTransformer transformer) {
        // Nothing is retransformed here. A by-name transformation only takes effect for a class
        // loaded after this call; a class already loaded keeps its bytes.
        transformers.computeIfAbsent(className, name -> new CopyOnWriteArrayList<>()).add(transformer);
    }

    /**
     * Every retransformation starts again from the class as it was loaded, so each one applies all
     * the transformations registered for the class so far.
     */
    void addRetransformer(Class<?> clazz, ClassTransformer transformer) {
        // The transformer is added before retransformClasses so that retransform, which the JVM
        // calls during that call, finds it in the table.
        retransformers.computeIfAbsent(clazz.getName(), name -> new CopyOnWriteArrayList<>()).add(transformer);
        try {
            instrumentation.retransformClasses(clazz);
        } catch (UnmodifiableClassException e) {
            // The checked exception becomes an unchecked one naming the class, e.g.
            // "java.lang.Integer can't be changed".
            throw new IllegalArgumentException(clazz.getName() + " can't be changed", e);
        }
    }

    /**
     * Applies the transformations registered by class name, in registration order.
     *
     * @param className The class name in internal form, e.g. net/minecraft/client/Minecraft
     * @return The new bytes, or null when nothing is registered for the class
     */
    @StriderLoaderInternal
    public byte[] transform(String className, byte[] classBytes) {
        return apply(transformers, className, classBytes);
    }

    /**
     * Applies the transformations registered on already loaded classes, in registration order.
     */
    @StriderLoaderInternal
    public byte[] retransform(String className, byte[] classBytes) {
        return apply(retransformers, className, classBytes);
    }

    private static byte[] apply(Map<String, List<ClassTransformer>> transformations, String className, byte[] classBytes) {
        // The JVM passes internal names, so "net/minecraft/client/Minecraft" is looked up as
        // "net.minecraft.client.Minecraft".
        String name = className.replace('/', '.');
        List<ClassTransformer> registered = transformations.get(name);

        if (registered == null) {
            // For a ClassFileTransformer, null means the class bytes stay as they are.
            return null;
        }

        byte[] result = classBytes;
        for (ClassTransformer transformer : registered) {
            // Each transformer gets the previous one's output. With A registered before B, B
            // rewrites the bytes A produced, and the last result is what the JVM defines.
            result = transformer.transform(name, result);
        }
        return result;
    }

    @Override
    public void registerMethodInjection(String className, String methodName, String methodDesc, Class<?> injectionClass) {
        // The injection is built right away, so a bad injection class throws from this call rather
        // than when the class loads.
        TransformationUtils.transformClass(this, className, injection(methodName, methodDesc, injectionClass));
    }

    @Override
    public void registerMethodInjection(String className, String methodName, Class<?> injectionClass) {
        // A null descriptor makes the injection apply to every overload named methodName.
        registerMethodInjection(className, methodName, null, injectionClass);
    }

    @Override
    public void registerMethodReplacement(String className, String methodName, String methodDesc, Class<?> replacementClass) {
        // The delegation is built at registration, like the injection above.
        TransformationUtils.transformClass(this, className, replacement(methodName, methodDesc, replacementClass));
    }

    @Override
    public void registerMethodReplacement(String className, String methodName, Class<?> replacementClass) {
        registerMethodReplacement(className, methodName, null, replacementClass);
    }

    @Override
    public void registerFieldReplacement(String className, String fieldName, String newValue) {
        // The field overloads differ only in the value type. Each matches the field by name alone
        // and sets it through Byte Buddy's field(...).value(...).
        TransformationUtils.transformClass(this, className, builder -> builder.field(named(fieldName)).value(newValue));
    }

    @Override
    public void registerFieldReplacement(String className, String fieldName, boolean newValue) {
        TransformationUtils.transformClass(this, className, builder -> builder.field(named(fieldName)).value(newValue));
    }

    @Override
    public void registerFieldReplacement(String className, String fieldName, int newValue) {
        TransformationUtils.transformClass(this, className, builder -> builder.field(named(fieldName)).value(newValue));
    }

    @Override
    public void registerFieldReplacement(String className, String fieldName, long newValue) {
        TransformationUtils.transformClass(this, className, builder -> builder.field(named(fieldName)).value(newValue));
    }

    @Override
    public void registerFieldReplacement(String className, String fieldName, float newValue) {
        TransformationUtils.transformClass(this, className, builder -> builder.field(named(fieldName)).value(newValue));
    }

    @Override
    public void registerFieldReplacement(String className, String fieldName, double newValue) {
        TransformationUtils.transformClass(this, className, builder -> builder.field(named(fieldName)).value(newValue));
    }

    @Override
    public void registerMethodInjection(Class<?> clazz, String methodName, String methodDesc, Class<?> injectionClass) {
        // The Class-based overloads retransform immediately: the change is in place before the
        // call returns, or it fails here with IllegalArgumentException when the JVM refuses to
        // modify the class.
        TransformationUtils.transformClass(this, clazz, injection(methodName, methodDesc, injectionClass));
    }

    @Override
    public void registerMethodInjection(Class<?> clazz, String methodName, Class<?> injectionClass) {
        registerMethodInjection(clazz, methodName, null, injectionClass);
    }

    @Override
    public void registerMethodReplacement(Class<?> clazz, String methodName, String methodDesc, Class<?> replacementClass) {
        TransformationUtils.transformClass(this, clazz, replacement(methodName, methodDesc, replacementClass));
    }

    @Override
    public void registerMethodReplacement(Class<?> clazz, String methodName, Class<?> replacementClass) {
        registerMethodReplacement(clazz, methodName, null, replacementClass);
    }

    @Override
    public void registerFieldReplacement(Class<?> clazz, String fieldName, String newValue) {
        TransformationUtils.transformClass(this, clazz, builder -> builder.field(named(fieldName)).value(newValue));
    }

    @Override
    public void registerFieldReplacement(Class<?> clazz, String fieldName, boolean newValue) {
        TransformationUtils.transformClass(this, clazz, builder -> builder.field(named(fieldName)).value(newValue));
    }

    @Override
    public void registerFieldReplacement(Class<?> clazz, String fieldName, int newValue) {
        TransformationUtils.transformClass(this, clazz, builder -> builder.field(named(fieldName)).value(newValue));
    }

    @Override
    public void registerFieldReplacement(Class<?> clazz, String fieldName, long newValue) {
        TransformationUtils.transformClass(this, clazz, builder -> builder.field(named(fieldName)).value(newValue));
    }

    @Override
    public void registerFieldReplacement(Class<?> clazz, String fieldName, float newValue) {
        TransformationUtils.transformClass(this, clazz, builder -> builder.field(named(fieldName)).value(newValue));
    }

    @Override
    public void registerFieldReplacement(Class<?> clazz, String fieldName, double newValue) {
        TransformationUtils.transformClass(this, clazz, builder -> builder.field(named(fieldName)).value(newValue));
    }

    /**
     * A null descriptor matches every method with the name.
     */
    private static ElementMatcher<MethodDescription> method(String methodName, String methodDesc) {
        // The descriptor is in JVM form. For example, "(I)V" matches only the overload taking an
        // int and returning void.
        return methodDesc == null ? named(methodName) : named(methodName).and(hasDescriptor(methodDesc));
    }

    /**
     * The advice is read at registration, so an injection class without advice fails there.
     */
    private static UnaryOperator<DynamicType.Builder<?>> injection(String methodName, String methodDesc, Class<?> injectionClass) {
        // Advice works as a visitor that wraps the matched methods' existing code instead of
        // replacing it.
        AsmVisitorWrapper advice = Advice.to(injectionClass).on(method(methodName, methodDesc));
        return builder -> builder.visit(advice);
    }

    private static UnaryOperator<DynamicType.Builder<?>> replacement(String methodName, String methodDesc, Class<?> replacementClass) {
        // Passing a Class makes Byte Buddy delegate to static methods of replacementClass. The
        // matched methods' bodies are replaced by that call.
        MethodDelegation delegation = MethodDelegation.to(replacementClass);
        return builder -> builder.method(method(methodName, methodDesc)).intercept(delegation);
    }
}
