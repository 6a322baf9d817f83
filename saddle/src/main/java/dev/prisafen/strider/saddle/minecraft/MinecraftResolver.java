/*
 * Resolves the Minecraft jars and libraries that a build compiles against and registers them as
 * compileOnly dependencies. resolve fetches the version manifest, picks the entry whose id
 * matches, and fetches that entry's metadata. It then adds each library that has no rules by its
 * coordinate and adds the client and/or server jar as a local file. Jars are cached under the
 * Gradle user home; each is downloaded to a sibling temporary file, checked against the metadata's
 * size and SHA-1, and only then moved into place. The server jar is instead extracted from a
 * verified bundler archive. Failures surface as GradleExceptions.
 */
package dev.prisafen.strider.saddle.minecraft;

import dev.prisafen.strider.saddle.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.gradle.api.GradleException;
import org.gradle.api.Project;

import tools.jackson.databind.ObjectMapper;

public final class MinecraftResolver {

    private MinecraftResolver() {}

    /**
     * The manifest and metadata are fetched again on each call; only the jars are cached.
     */
    public static void resolve(Project project, String minecraftVersion, MinecraftSide side) {
        project.getLogger().lifecycle("");
        project.getLogger().lifecycle("Resolving Minecraft {}...", minecraftVersion);

        MinecraftVersionManifest manifest = fetchVersionManifest();
        // The first entry whose id equals the configured text exactly is used, so "1.21.0" would
        // not match an id of "1.21".
        MinecraftVersionManifest.Version version = manifest.versions().stream()
                .filter(v -> v.id().equals(minecraftVersion))
                .findFirst()
                .orElseThrow(() -> new GradleException("Unknown Minecraft version '" + minecraftVersion + "'."));

        MinecraftVersionMetadata metadata = fetchVersionMetadata(version);

        // Both steps add to compileOnly, so these artifacts sit on the compile classpath only.
        resolveLibraries(project, metadata);
        resolveMinecraftJar(project, minecraftVersion, metadata, side);

        project.getLogger().lifecycle("Minecraft {} resolved successfully.", minecraftVersion);
    }

    private static void resolveLibraries(Project project, MinecraftVersionMetadata metadata) {
        // Only libraries without platform rules are added
        List<MinecraftVersionMetadata.Library> libraries = metadata.libraries().stream()
                .filter(library -> library.rules() == null)
                .toList();

        libraries.forEach(library -> {
            // Gradle takes name as group:artifact:version notation, and it resolves from the
            // repositories that SaddleDependencies adds.
            project.getDependencies().add("compileOnly", library.name());
        });

        project.getLogger().lifecycle("  Libraries: {} resolved", libraries.size());
    }

    private static void resolveMinecraftJar(Project project, String minecraftVersion, MinecraftVersionMetadata metadata, MinecraftSide side) {
        // COMMON recurses once for each of the other two sides, so it resolves and adds both jars
        // and never reaches the switch below.
        if (side == MinecraftSide.COMMON) {
            resolveMinecraftJar(project, minecraftVersion, metadata, MinecraftSide.CLIENT);
            resolveMinecraftJar(project, minecraftVersion, metadata, MinecraftSide.SERVER);
            return;
        }

        MinecraftVersionMetadata.Download download = switch (side) {
            case CLIENT -> metadata.downloads().client();
            case SERVER -> metadata.downloads().server();
            case COMMON -> throw new IllegalStateException();
        };

        // A metadata entry without this side's download stops the build instead of compiling
        // without that jar.
        if (download == null) {
            throw new GradleException("Minecraft " + side.name().toLowerCase(Locale.ROOT) + " download is not available.");
        }

        String sideName = side.name().toLowerCase(Locale.ROOT);
        // For the client side and version 1.21 the jar is the cache directory's
        // client/minecraft-client-1.21.jar.
        Path directory = getMinecraftCacheDirectory(project).resolve(sideName);
        Path file = directory.resolve("minecraft-" + sideName + "-" + minecraftVersion + ".jar");

        try {
            Files.createDirectories(directory);

            // The server side never takes the cached-file path below: its jar comes out of the
            // bundler archive, which is what download describes.
            if (side == MinecraftSide.SERVER) {
                resolveBundledServerJar(project, minecraftVersion, download, directory, file);
                addMinecraftDependency(project, file);
                return;
            }

            // A cached client jar is reused only if its size and SHA-1 still match the metadata;
            // otherwise it is deleted and fetched again.
            if (Files.exists(file)) {
                if (isValid(file, download)) {
                    project.getLogger().lifecycle("  Minecraft {} JAR: cached", sideName);
                    addMinecraftDependency(project, file);
                    return;
                }

                project.getLogger().warn("Cached Minecraft {} JAR is invalid. Re-downloading.", sideName);
                Files.delete(file);
            }

            project.getLogger().lifecycle("  Downloading Minecraft {} JAR...", sideName);

            // Downloading to a sibling such as minecraft-client-1.21.jar.download means a partial
            // or failed transfer never sits at the final path that the cache check reads.
            Path temporaryFile = file.resolveSibling(file.getFileName() + ".download");

            // Clears a temporary file left over from an earlier run.
            Files.deleteIfExists(temporaryFile);
            downloadFile(download.url(), temporaryFile, "Minecraft " + sideName + " JAR");

            if (!isValid(temporaryFile, download)) {
                Files.deleteIfExists(temporaryFile);
                throw new GradleException("Downloaded Minecraft " + sideName + " JAR failed integrity verification.");
            }

            // The move comes only after verification, so a file this branch writes to the final
            // path has passed the hash check.
            Files.move(temporaryFile, file, StandardCopyOption.REPLACE_EXISTING);

            addMinecraftDependency(project, file);

            project.getLogger().lifecycle("  Minecraft {} JAR: downloaded", sideName);
        } catch (IOException | InterruptedException e) {
            throw new GradleException("Failed to resolve Minecraft " + sideName + " JAR.", e);
        }
    }

    /**
     * Keeps the bundler jar in the server folder, verified against the server download's size and
     * SHA-1, and extracts the real server jar from it once.
     */
    private static void resolveBundledServerJar(Project project, String minecraftVersion, MinecraftVersionMetadata.Download download, Path directory, Path outputFile) throws IOException, InterruptedException {
        Path bundlerFile = directory.resolve("minecraft-server-bundler-" + minecraftVersion + ".jar");

        // A bundler that is missing or fails verification is downloaded again, with the same
        // temporary-file and verify-then-move steps as the client jar.
        if (Files.exists(bundlerFile) && isValid(bundlerFile, download)) {
            project.getLogger().lifecycle("  Minecraft server bundler: cached");
        } else {
            project.getLogger().lifecycle("  Downloading Minecraft server bundler...");

            Path temporaryFile = bundlerFile.resolveSibling(bundlerFile.getFileName() + ".download");

            Files.deleteIfExists(temporaryFile);
            downloadFile(download.url(), temporaryFile, "Minecraft server bundler");

            if (!isValid(temporaryFile, download)) {
                Files.deleteIfExists(temporaryFile);
                throw new GradleException("Downloaded Minecraft server bundler failed integrity verification.");
            }

            Files.move(temporaryFile, bundlerFile, StandardCopyOption.REPLACE_EXISTING);
        }

        // The extracted jar is reused if it exists; only the bundler is checked against the
        // metadata.
        if (Files.exists(outputFile)) {
            project.getLogger().lifecycle("  Minecraft server JAR: cached");
            return;
        }

        // The actual server JAR is nested inside the bundler archive
        String entryName = "META-INF/versions/" + minecraftVersion + "/server-" + minecraftVersion + ".jar";

        project.getLogger().lifecycle("  Extracting Minecraft server JAR...");

        // For version 1.21 the entry read is META-INF/versions/1.21/server-1.21.jar.
        extractEntry(bundlerFile, entryName, outputFile);

        project.getLogger().lifecycle("  Minecraft server JAR: extracted");
    }

    /**
     * Copies one zip entry to outputFile through a .extract sibling, so an interrupted copy never
     * leaves a partial jar at the path that the existence check trusts.
     */
    private static void extractEntry(Path archive, String entryName, Path outputFile) throws IOException {
        Path temporaryFile = outputFile.resolveSibling(outputFile.getFileName() + ".extract");

        Files.deleteIfExists(temporaryFile);

        try (ZipFile zipFile = new ZipFile(archive.toFile())) {
            ZipEntry entry = zipFile.getEntry(entryName);

            // A missing entry stops the build; the temporary file has not been created yet at this
            // point.
            if (entry == null) {
                throw new GradleException("Minecraft server bundler does not contain " + entryName + ".");
            }

            try (InputStream input = zipFile.getInputStream(entry)) {
                Files.copy(input, temporaryFile, StandardCopyOption.REPLACE_EXISTING);
            }
        }

        Files.move(temporaryFile, outputFile, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void downloadFile(String url, Path destination, String description) throws IOException, InterruptedException {
        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .GET()
                    .build();

            // ofFile writes the body to destination whatever the status, so the file exists even
            // for an error response.
            HttpResponse<Path> response = client.send(request, HttpResponse.BodyHandlers.ofFile(destination));

            // Any status other than 200 counts as a failure, and the error body that was written
            // is removed.
            if (response.statusCode() != 200) {
                Files.deleteIfExists(destination);
                throw new GradleException("Failed to download " + description + ": HTTP " + response.statusCode());
            }
        }
    }

    private static void addMinecraftDependency(Project project, Path file) {
        // Adds the jar as a file dependency, so Gradle uses it directly, without a repository.
        project.getDependencies().add("compileOnly", project.files(file));
    }

    /**
     * Returns false instead of throwing on any read or digest failure, so callers treat an
     * unreadable file like a mismatched one and download again or fail.
     */
    private static boolean isValid(Path file, MinecraftVersionMetadata.Download download) {
        try {
            if (!Files.exists(file)) {
                return false;
            }

            // Checking the size first avoids hashing a file that can't match.
            if (Files.size(file) != download.size()) {
                return false;
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-1");

            try (InputStream input = Files.newInputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;

                // Reads in 8 KiB chunks, so large jars are hashed without being loaded whole.
                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }

            String sha1 = HexFormat.of().formatHex(digest.digest());

            // The comparison ignores case, so the metadata's hex matches whether it is upper- or
            // lower-case.
            return sha1.equalsIgnoreCase(download.sha1());
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * Shared by every project that uses the same Gradle user home; SaddleTasks deletes this same
     * directory.
     */
    public static Path getMinecraftCacheDirectory(Project project) {
        return project.getGradle()
                .getGradleUserHomeDir()
                .toPath()
                .resolve("caches")
                .resolve("saddle")
                .resolve("minecraft");
    }

    /**
     * Fetches and parses the JSON that version.url points to; on an interrupt it sets the thread's
     * flag again before failing the build.
     */
    private static MinecraftVersionMetadata fetchVersionMetadata(MinecraftVersionManifest.Version version) {
        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(version.url()))
                    .GET()
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                throw new GradleException("Failed to fetch Minecraft version metadata: HTTP " + response.statusCode());
            }

            return new ObjectMapper().readValue(response.body(), MinecraftVersionMetadata.class);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new GradleException("Interrupted while fetching Minecraft version metadata.", e);
        } catch (IOException e) {
            throw new GradleException("Failed to fetch Minecraft version metadata.", e);
        }
    }

    /**
     * Same steps as fetchVersionMetadata, applied to the manifest.
     */
    private static MinecraftVersionManifest fetchVersionManifest() {
        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(System.getProperty("saddle.versionManifestUrl", Constants.VERSION_MANIFEST_URL)))
                    .GET()
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                throw new GradleException("Failed to fetch Minecraft version manifest: HTTP " + response.statusCode());
            }

            return new ObjectMapper().readValue(response.body(), MinecraftVersionManifest.class);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new GradleException("Interrupted while fetching Minecraft version manifest.", e);
        } catch (IOException e) {
            throw new GradleException("Failed to fetch Minecraft version manifest.", e);
        }
    }
}
