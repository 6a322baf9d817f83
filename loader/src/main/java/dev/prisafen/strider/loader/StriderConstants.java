/*
 * Holds the loader's version string, which the adapters append to the game title.
 */
package dev.prisafen.strider.loader;

public final class StriderConstants {
    public static final String VERSION = "1.3.0";

    private StriderConstants() {
        // private constructor to prevent instantiation
    }
}
