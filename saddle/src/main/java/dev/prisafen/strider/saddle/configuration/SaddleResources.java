/*
 * Fills the placeholders in any strideraddon.json resource when processResources copies it, using
 * the project name and version and the four extension values.
 */
package dev.prisafen.strider.saddle.configuration;

import dev.prisafen.strider.saddle.SaddleExtension;

import java.util.Locale;
import java.util.Map;

import org.gradle.api.Project;
import org.gradle.language.jvm.tasks.ProcessResources;

public final class SaddleResources {

    private SaddleResources() {}

    public static void configure(Project project, SaddleExtension extension) {
        project.getTasks().withType(ProcessResources.class).configureEach(task -> {
            // Values are read when the copy runs. The side is lower-cased, so "CLIENT" is written
            // as "client", and the loader version goes in unchanged as the range.
            task.filesMatching("strideraddon.json", file -> {
                file.expand(Map.of(
                        "id", project.getName(),
                        "version", project.getVersion().toString(),
                        "loader_version_range", extension.getLoaderVersion().get(),
                        "mc_version", extension.getMinecraftVersion().get(),
                        "mc_side", extension.getMinecraftSide().get().toLowerCase(Locale.ROOT),
                        "java_version", extension.getJavaVersion().get()
                ));
            });
        });
    }
}
