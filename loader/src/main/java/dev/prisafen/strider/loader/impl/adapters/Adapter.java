/*
 * Contract for version-specific adapters: selection by version string, the same two lifecycle
 * callbacks addons get, and the entry-point class name for each side.
 */
package dev.prisafen.strider.loader.impl.adapters;

import dev.prisafen.strider.loader.api.IStriderLoader;

import org.jetbrains.annotations.ApiStatus;

/**
 * Adapters handle Minecraft version-specific details that cannot be abstracted behind a unified interface.
 * An adapter is responsible for performing all of the necessary patches and interactions needed to ensure
 * the loader functions properly with the target Minecraft version.
 */
@ApiStatus.Internal
public interface Adapter {
    /**
     * Returns true if this adapter supports the given Minecraft version.
     *
     * @param minecraftVersion The Minecraft version string to check.
     * @return True if supported, false otherwise.
     */
    boolean supports(String minecraftVersion);

    void onInitialize(IStriderLoader loader);
    void onReady(IStriderLoader loader);

    /**
     * Implementations return a fully qualified class name; the 26.x adapters give
     * net.minecraft.client.main.Main here.
     */
    String getClientEntryPoint();
    String getServerEntryPoint();
}
