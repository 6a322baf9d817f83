/*
 * Adds Maven Central and two fixed Maven repositories, then a compileOnly dependency on the loader
 * artifact, with the version taken from the extension.
 */
package dev.prisafen.strider.saddle.configuration;

import dev.prisafen.strider.saddle.Constants;
import dev.prisafen.strider.saddle.SaddleExtension;

import org.gradle.api.Project;
import org.gradle.api.artifacts.repositories.MavenArtifactRepository;

public final class SaddleDependencies {

    private SaddleDependencies() {}

    public static void configure(Project project, SaddleExtension extension) {
        project.getRepositories().mavenCentral();

        project.getRepositories().maven(repo -> repo.setUrl(Constants.MAVEN_URL));
        project.getRepositories().maven(repo -> repo.setUrl(Constants.LIBRARIES_MAVEN_URL));

        // A provider keeps the version lazy, since the build script sets it after this runs;
        // version 1.2.0 gives Constants.GROUP followed by ":striderloader:1.2.0".
        project.getDependencies().addProvider(
                "compileOnly", extension.getLoaderVersion().map(version -> Constants.GROUP + ":striderloader:" + version)
        );
    }
}
