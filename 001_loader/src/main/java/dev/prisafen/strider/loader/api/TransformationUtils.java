/*
 * Registers Byte Buddy transformations of game classes, applied when the named class is loaded.
 */
package dev.prisafen.strider.loader.api;

import java.util.function.UnaryOperator;

import net.bytebuddy.ByteBuddy;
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
            ClassFileLocator locator = new ClassFileLocator.Compound(
                    ClassFileLocator.Simple.of(name, classBytes),
                    ClassFileLocator.ForClassLoader.of(classLoader)
            );
            DynamicType.Builder<?> builder = new ByteBuddy().rebase(TypePool.Default.of(locator).describe(name).resolve(), locator);
            return transformation.apply(builder).make().getBytes();
        });
    }
}
