/*
 * Registers the saddleCleanMinecraftCache task, which deletes the cache directory that
 * MinecraftResolver downloads into, the directory itself included, so the next build fetches the
 * jars again.
 */
package dev.prisafen.strider.saddle.configuration;

import dev.prisafen.strider.saddle.SaddleExtension;
import dev.prisafen.strider.saddle.minecraft.MinecraftResolver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.Task;

public class SaddleTasks {

    private SaddleTasks() {}

    public static void configure(Project project, SaddleExtension extension) {
        // register is lazy: the task is only created and configured if the build asks for it.
        project.getTasks().register("saddleCleanMinecraftCache", (Task task) -> {
            task.setGroup("saddle");
            task.setDescription("Cleans the cached Minecraft versions used by Strider Saddle.");

            // The path is computed at execution time from the Gradle user home, so it matches
            // where MinecraftResolver writes.
            task.doLast(t -> {
                Path cache = MinecraftResolver.getMinecraftCacheDirectory(project);

                if (!Files.exists(cache)) {
                    project.getLogger().lifecycle("Minecraft cache is already clean.");
                    return;
                }

                // Reverse order deletes children before their parent directories
                try (Stream<Path> paths = Files.walk(cache)) {
                    paths.sorted(Comparator.reverseOrder())
                            .forEach(path -> {
                                try {
                                    // Deletion stops at the first failure, and paths deleted
                                    // before it stay deleted.
                                    Files.delete(path);
                                } catch (IOException e) {
                                    // Stream lambdas can't throw checked exceptions, so the
                                    // IOException is wrapped here and unwrapped below to keep the
                                    // real cause.
                                    throw new UncheckedIOException(e);
                                }
                            });

                    project.getLogger().lifecycle("Minecraft cache cleaned successfully.");
                } catch (IOException e) {
                    throw new GradleException("Failed to clean Minecraft cache.", e);
                } catch (UncheckedIOException e) {
                    throw new GradleException("Failed to clean Minecraft cache.", e.getCause());
                }
            });
        });
    }
}
