/*
 * Selects which jars are resolved; COMMON resolves both the client and the server jar.
 */
package dev.prisafen.strider.saddle.minecraft;

public enum MinecraftSide {
    CLIENT,
    SERVER,
    COMMON
}
