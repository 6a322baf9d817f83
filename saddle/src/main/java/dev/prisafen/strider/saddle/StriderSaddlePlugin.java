/*
 * Gradle entry point that applies the java plugin, creates the saddle extension and hands it to
 * each configuration class in turn. Validation and Minecraft resolution wait until the build
 * script has set the extension.
 */
package dev.prisafen.strider.saddle;

import dev.prisafen.strider.saddle.configuration.SaddleArchives;
import dev.prisafen.strider.saddle.configuration.SaddleConfiguration;
import dev.prisafen.strider.saddle.configuration.SaddleDependencies;
import dev.prisafen.strider.saddle.configuration.SaddleJava;
import dev.prisafen.strider.saddle.configuration.SaddleResources;
import dev.prisafen.strider.saddle.configuration.SaddleTasks;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class StriderSaddlePlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        project.getLogger().lifecycle("Loaded Strider Saddle v" + Constants.VERSION);

        // Applied first because the steps below rely on what it provides: the compileOnly
        // configuration, the jar archive task and the processResources task.
        project.getPluginManager().apply("java");

        SaddleExtension extension = project.getExtensions().create(
                "saddle",
                SaddleExtension.class
        );

        SaddleTasks.configure(project, extension);
        SaddleDependencies.configure(project, extension);
        SaddleJava.configure(project, extension);
        SaddleResources.configure(project, extension);
        SaddleArchives.configure(project, extension);

        // Extension values are only final once the build script has been evaluated
        project.afterEvaluate(p -> SaddleConfiguration.configure(project, extension));
    }
}
