/*
 * Registers Byte Buddy transformations of game classes: by name, applied when the class is loaded,
 * or on a class already loaded, applied through retransformation.
 */
package dev.prisafen.strider.loader.api;

import java.util.function.UnaryOperator;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.pool.TypePool;

public final class TransformationUtils {

    private TransformationUtils() {}

    /**
     * Rebases the named class when it is loaded: the function edits the builder, and the result
     * replaces the class. The class's other types are looked up through the given class loader.
     */
    public static void transformClass(StriderClassLoader classLoader, String className, UnaryOperator<DynamicType.Builder<?>> transformation) {
        classLoader.addTransformer(className, (name, classBytes) -> {
            ClassFileLocator locator = locator(classLoader, name, classBytes);
            return transformation.apply(new ByteBuddy().rebase(describe(locator, name), locator)).make().getBytes();
        });
    }

    /**
     * Redefines a class that is already loaded: a retransformation may change method bodies only,
     * so the class is redefined in place rather than rebased.
     */
    public static void transformClass(StriderClassLoader classLoader, Class<?> clazz, UnaryOperator<DynamicType.Builder<?>> transformation) {
        classLoader.addRetransformer(clazz, (name, classBytes) -> {
            ClassFileLocator locator = locator(classLoader, name, classBytes);
            return transformation.apply(new ByteBuddy().redefine(describe(locator, name), locator)).make().getBytes();
        });
    }

    private static ClassFileLocator locator(StriderClassLoader classLoader, String className, byte[] classBytes) {
        return new ClassFileLocator.Compound(
                ClassFileLocator.Simple.of(className, classBytes),
                ClassFileLocator.ForClassLoader.of(classLoader)
        );
    }

    private static TypeDescription describe(ClassFileLocator locator, String className) {
        return TypePool.Default.of(locator).describe(className).resolve();
    }
}
