/*
 * Sets the Java plugin's toolchain language version from the extension's javaVersion, so
 * compilation targets that release rather than the JDK running Gradle. The Java plugin must
 * already be applied, because getByType fails when JavaPluginExtension is absent.
 */
package dev.prisafen.strider.saddle.configuration;

import dev.prisafen.strider.saddle.SaddleExtension;

import org.gradle.api.Project;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.jvm.toolchain.JavaLanguageVersion;
import org.gradle.jvm.toolchain.JavaToolchainSpec;

public final class SaddleJava {

    private SaddleJava() {}

    public static void configure(Project project, SaddleExtension extension) {
        // The toolchain follows javaVersion lazily. For example, 21 selects a Java 21 compiler,
        // whatever JDK runs Gradle.
        project.getExtensions().getByType(JavaPluginExtension.class).toolchain((JavaToolchainSpec toolchain) ->
                toolchain.getLanguageVersion().set(
                        extension.getJavaVersion().map(version -> JavaLanguageVersion.of(version))
                )
        );
    }
}
