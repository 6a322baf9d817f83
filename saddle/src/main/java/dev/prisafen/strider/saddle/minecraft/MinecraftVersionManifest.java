package dev.prisafen.strider.saddle.minecraft;

import java.util.List;

/**
 * Mirrors only the fields read from the version manifest: each version's id and metadata URL.
 */
public record MinecraftVersionManifest(
        List<MinecraftVersionManifest.Version> versions
) {

    public record Version(
            String id,
            String url
    ) {
    }
}
