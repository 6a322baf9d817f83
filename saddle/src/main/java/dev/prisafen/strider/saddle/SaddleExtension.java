/*
 * Settings that build scripts give in the "saddle" block; other classes read them lazily or once
 * the script is evaluated.
 */
package dev.prisafen.strider.saddle;

import org.gradle.api.provider.Property;

public abstract class SaddleExtension {

    public abstract Property<String> getLoaderVersion();
    public abstract Property<String> getMinecraftVersion();
    public abstract Property<String> getMinecraftSide();
    public abstract Property<Integer> getJavaVersion();
}
