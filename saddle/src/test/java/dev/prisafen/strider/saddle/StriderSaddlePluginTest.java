package dev.prisafen.strider.saddle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipFile;

import org.gradle.api.Project;
import org.gradle.api.artifacts.FileCollectionDependency;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.bundling.Jar;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import stubs.MojangServers;

/**
 * The plugin in a ProjectBuilder project, as SaddleExample hosts it, against the stand-in for
 * Mojang's servers.
 */
class StriderSaddlePluginTest {
    /**
     * Shared by every test; started on a free port before the first and stopped after the last.
     */
    static HttpServer mojang;

    /**
     * A new folder per test, so the Gradle user home and its Minecraft cache start empty each
     * time.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startMojang() throws Exception {
        mojang = MojangServers.start(0);
    }

    @AfterAll
    static void stopMojang() {
        mojang.stop(0);
    }

    /**
     * Runs before each test because fetchFailuresEndTheBuild repoints the property, and the change
     * would otherwise carry over to later tests.
     */
    @BeforeEach
    void pointAtMojang() {
        pointAt(mojang, MojangServers.MANIFEST_PATH);
    }

    static void pointAt(HttpServer server, String path) {
        // A JVM-wide system property, so it holds for every project built afterwards in this JVM.
        System.setProperty("saddle.versionManifestUrl", MojangServers.baseUrl(server) + path);
    }

    Project project(String loaderVersion, String minecraftVersion, String side) throws Exception {
        // Java 21 everywhere except buildSettingsFollowTheSaddleBlock, which checks the toolchain
        // with 17.
        return SaddleExample.project(dir, loaderVersion, minecraftVersion, side, 21);
    }

    /**
     * Spells each dependency as the assertions do: a file dependency by its file's name, e.g.
     * minecraft-client-26.1.2.jar, any other as group:name:version. getSingleFile throws unless
     * the dependency has exactly one file.
     */
    static List<String> compileOnly(Project project) {
        return project.getConfigurations().getByName("compileOnly").getDependencies().stream()
                .map(dependency -> dependency instanceof FileCollectionDependency files
                        ? files.getFiles().getSingleFile().getName()
                        : dependency.getGroup() + ":" + dependency.getName() + ":" + dependency.getVersion())
                .toList();
    }

    /**
     * The version is fixed at 26.1.2: side client gives
     * gradle-home/caches/saddle/minecraft/client/minecraft-client-26.1.2.jar.
     */
    Path cached(String side) {
        return dir.resolve("gradle-home/caches/saddle/minecraft/" + side + "/minecraft-" + side + "-26.1.2.jar");
    }

    static boolean holds(Path jar, String entry) throws Exception {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            return zip.getEntry(entry) != null;
        }
    }

    /** The messages of the failure and all its causes. */
    static String failure(Executable executable) {
        StringBuilder messages = new StringBuilder();
        // assertThrows fails the test if nothing is thrown; otherwise the exception and each cause
        // go in one per line, so a message is found however deeply it was wrapped.
        for (Throwable cause = assertThrows(Exception.class, executable); cause != null; cause = cause.getCause()) {
            messages.append(cause).append('\n');
        }
        return messages.toString();
    }

    @Test
    void clientJarIsDownloadedCachedAndDownloadedAgainWhenCorrupt() throws Exception {
        Project project = project("1.3.0", "26.1.2", "client");

        // The library with OS rules stays out.
        assertEquals(List.of("dev.example.strider:striderloader:1.3.0", "org.apache.logging.log4j:log4j-api:2.26.1",
                "org.apache.logging.log4j:log4j-core:2.26.1", "minecraft-client-26.1.2.jar"), compileOnly(project));
        Path jar = cached("client");
        assertTrue(holds(jar, "net/minecraft/client/Minecraft.class"));

        // Setting the time to the epoch marks the file: reusing the cached jar keeps the mark,
        // while a new download would replace it.
        FileTime marked = FileTime.fromMillis(0);
        Files.setLastModifiedTime(jar, marked);
        project("1.3.0", "26.1.2", "client");
        assertEquals(marked, Files.getLastModifiedTime(jar));

        // Text that is no zip stands for a corrupt cache, which the next project has to download
        // again.
        Files.writeString(jar, "corrupted");
        project("1.3.0", "26.1.2", "client");
        assertTrue(holds(jar, "net/minecraft/client/Minecraft.class"));
    }

    @Test
    void commonTakesTheClientJarAndTheServerJarFromTheBundler() throws Exception {
        // The side is given in upper case here, so it is also read without regard to case.
        Project project = project("1.3.0", "26.1.2", "COMMON");

        List<String> dependencies = compileOnly(project);
        assertTrue(dependencies.containsAll(List.of("minecraft-client-26.1.2.jar", "minecraft-server-26.1.2.jar")), dependencies.toString());
        // The bundler holds the game only under META-INF/versions, so finding
        // MinecraftServer.class at the top of the cached jar shows the server jar was taken out of
        // it.
        assertTrue(holds(cached("server"), "net/minecraft/server/MinecraftServer.class"));
    }

    @Test
    void buildSettingsFollowTheSaddleBlock() throws Exception {
        // Java 17 and the mixed-case side Server check that the toolchain and the resource follow
        // the block.
        Project project = SaddleExample.project(dir, "1.3.0", "26.1.2", "Server", 17);
        SaddleExample.processResources(project);

        // The Minecraft version follows the project version after +mc.
        assertEquals("example-addon-1.0.0+mc26.1.2.jar", project.getTasks().named("jar", Jar.class).get().getArchiveFileName().get());
        assertEquals(17, project.getExtensions().getByType(JavaPluginExtension.class).getToolchain().getLanguageVersion().get().asInt());
        String resource = Files.readString(dir.resolve("build/resources/main/strideraddon.json"));
        assertTrue(resource.contains("\"id\": \"example-addon\", \"version\": \"1.0.0\""), resource);
        assertTrue(resource.contains("\"loaderVersion\": \"1.3.0\", \"minecraftVersion\": \"26.1.2\""), resource);
        // The side comes out lower case although the block said Server.
        assertTrue(resource.contains("\"side\": \"server\", \"javaVersion\": 17"), resource);
    }

    @Test
    void cleanTaskEmptiesTheCache() throws Exception {
        Project project = project("1.3.0", "26.1.2", "client");
        Path cache = dir.resolve("gradle-home/caches/saddle/minecraft");
        assertTrue(Files.exists(cache));

        SaddleExample.run(project, "saddleCleanMinecraftCache");
        assertFalse(Files.exists(cache));
        // A second run, with the cache already gone, must not fail.
        SaddleExample.run(project, "saddleCleanMinecraftCache");
    }

    @Test
    void sideIsReadTheSameUnderATurkishLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Under tr-TR, upper-casing i gives a dotted capital İ, so matching client through a
        // locale-dependent case change would fail.
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            project("1.3.0", "26.1.2", "client");
        } finally {
            // Restored in finally so a failing project doesn't leave the Turkish locale for other
            // tests.
            Locale.setDefault(locale);
        }
        assertTrue(holds(cached("client"), "net/minecraft/client/Minecraft.class"));
    }

    @Test
    void invalidSettingsFailWithTheirReason() {
        assertTrue(failure(() -> project("1.3.0", "26.9.9", "client")).contains("Unknown Minecraft version '26.9.9'"));
        assertTrue(failure(() -> project("1.3.0", "26.1.2", "sideways")).contains("Invalid Minecraft side: sideways"));
        assertTrue(failure(() -> project("abc", "26.1.2", "client")).contains("Invalid StriderLoader version 'abc'"));
    }

    @Test
    void fetchFailuresEndTheBuild() throws Exception {
        pointAt(mojang, "/missing.json");
        assertTrue(failure(() -> project("1.3.0", "26.1.2", "client")).contains("Failed to fetch Minecraft version manifest: HTTP 404"));

        // A jar holding only version.json serves as both client jar and server bundler, so the
        // bundler lacks the versions entry.
        byte[] jar = MojangServers.zip(Map.of("version.json", new byte[0]));
        HttpServer noServerJar = MojangServers.start(0, "26.1.2", jar, jar);
        pointAt(noServerJar, MojangServers.MANIFEST_PATH);
        assertTrue(failure(() -> project("1.3.0", "26.1.2", "server"))
                .contains("Minecraft server bundler does not contain META-INF/versions/26.1.2/server-26.1.2.jar"));

        noServerJar.stop(0);
        // With the server stopped the connection itself fails, so the message has no HTTP status.
        assertTrue(failure(() -> project("1.3.0", "26.1.2", "client")).contains("Failed to fetch Minecraft version manifest."));
    }
}
