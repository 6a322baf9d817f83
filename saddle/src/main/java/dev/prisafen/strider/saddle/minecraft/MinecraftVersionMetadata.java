/*
 * Records that Jackson fills from a version's metadata JSON. MinecraftResolver reads the client
 * and server downloads and each library's name, and it checks whether a library has rules.
 */
package dev.prisafen.strider.saddle.minecraft;

import java.util.List;

public record MinecraftVersionMetadata(
        MinecraftVersionMetadata.Downloads downloads,
        List<MinecraftVersionMetadata.Library> libraries
) {

    public record Downloads(
            Download client,
            Download server
    ) {
    }

    /**
     * size is in bytes and sha1 is a hex digest; isValid compares a file against both.
     */
    public record Download(
            String sha1,
            long size,
            String url
    ) {
    }

    public record Library(
            Library.Downloads downloads,
            String name,
            List<Rule> rules
    ) {

        public record Downloads(
                Artifact artifact
        ) {
        }

        public record Artifact(
                String path,
                String sha1,
                long size,
                String url
        ) {
        }
    }

    public record Rule(
            String action,
            Os os
    ) {
    }

    public record Os(
            String name
    ) {
    }
}
