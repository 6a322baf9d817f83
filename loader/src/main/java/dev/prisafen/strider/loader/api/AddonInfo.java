/*
 * An addon's strideraddon.json, read with Jackson. entrypoint names the class implementing Addon,
 * loaderVersion is a semver range of the loader versions the addon runs on.
 */
package dev.prisafen.strider.loader.api;

public record AddonInfo(
        String id,
        String version,
        String entrypoint,
        String loaderVersion,
        String minecraftVersion,
        MinecraftSide side
) {
}
