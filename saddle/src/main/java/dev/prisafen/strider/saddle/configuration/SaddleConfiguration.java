/*
 * Runs after the build script is evaluated. Reads the four extension values, turns the side into a
 * MinecraftSide, logs the settings and rejects versions that can't be read as versions, then
 * resolves Minecraft through MinecraftResolver. Bad input stops the build with a GradleException
 * before any network access.
 */
package dev.prisafen.strider.saddle.configuration;

import dev.prisafen.strider.saddle.SaddleExtension;
import dev.prisafen.strider.saddle.minecraft.MinecraftResolver;
import dev.prisafen.strider.saddle.minecraft.MinecraftSide;

import java.util.Locale;
import java.util.Objects;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.semver4j.Semver;

public final class SaddleConfiguration {

    private SaddleConfiguration() {}

    public static void configure(Project project, SaddleExtension extension) {
        // get() fails on a property with no value, so the script must set all four of these.
        String loaderVersion = extension.getLoaderVersion().get();
        String mcVersion = extension.getMinecraftVersion().get();
        String mcSideStr = extension.getMinecraftSide().get();
        int javaVersion = extension.getJavaVersion().get();

        MinecraftSide mcSide;
        try {
            // Case-insensitive: "client", "Client" and "CLIENT" all give CLIENT, and any other
            // text becomes a readable GradleException.
            mcSide = MinecraftSide.valueOf(mcSideStr.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new GradleException("Invalid Minecraft side: " + mcSideStr + ". Expected 'client', 'server', or 'common'");
        }

        project.getLogger().lifecycle("");
        project.getLogger().lifecycle("Strider Saddle configuration:");
        project.getLogger().lifecycle(" StriderLoader version: {}", loaderVersion);
        project.getLogger().lifecycle(" Minecraft version: {}", mcVersion);
        project.getLogger().lifecycle(" Minecraft side: {}", mcSide.name());
        project.getLogger().lifecycle(" Java version: {}", javaVersion);

        checkVersion("StriderLoader", loaderVersion);
        checkVersion("Minecraft", mcVersion);

        MinecraftResolver.resolve(project, mcVersion, mcSide);
    }

    /**
     * Wraps whatever the parse or the null check throws in a GradleException that keeps the cause.
     */
    private static void checkVersion(String component, String version) {
        try {
            // coerce returns null for text it can't read as a version.
            Objects.requireNonNull(Semver.coerce(version));
        } catch (Exception e) {
            throw new GradleException(
                    "Invalid " + component + " version '" + version + "'. " +
                    "Expected a valid semantic version.",
                    e
            );
        }
    }
}
