/*
 * Renames every archive task's output after the project, its version and the Minecraft version.
 * For project "addon", version 1.0.0, Minecraft 1.21 and a jar task, the file is
 * addon-1.0.0+mc1.21.jar.
 */
package dev.prisafen.strider.saddle.configuration;

import dev.prisafen.strider.saddle.SaddleExtension;

import org.gradle.api.Project;
import org.gradle.api.tasks.bundling.AbstractArchiveTask;

public final class SaddleArchives {

    private SaddleArchives() {}

    public static void configure(Project project, SaddleExtension extension) {
        project.getTasks().withType(AbstractArchiveTask.class).configureEach(task -> {
            // The values are read when each task is configured, not at apply time, so the saddle
            // block must be set by then.
            task.getArchiveFileName().set(
                    project.getName() +
                    "-" +
                    project.getVersion() +
                    "+mc" +
                    extension.getMinecraftVersion().get() +
                    "." +
                    task.getArchiveExtension().get()
            );
        });
    }
}
