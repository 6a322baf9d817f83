/*
 * Lifecycle contract for addons: two callbacks, each receiving the loader interface.
 */
package dev.prisafen.strider.loader.api;

public interface Addon {
    void onInitialize(IStriderLoader loader);
    void onReady(IStriderLoader loader);
}
