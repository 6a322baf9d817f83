/*
 * Single-method hook that takes a class name and its bytecode and returns replacement bytes.
 */
package dev.prisafen.strider.loader.api;

@FunctionalInterface
public interface ClassTransformer {
    /**
     * Transforms the given class.
     *
     * @param className The name of the class being modified.
     * @param classBytes The raw byte array of the class.
     * @return The modified byte array.
     */
    byte[] transform(String className, byte[] classBytes);
}
