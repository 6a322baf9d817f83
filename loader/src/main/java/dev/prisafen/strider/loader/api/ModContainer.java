package dev.prisafen.strider.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A helper class for getting mod information and allowing for extracting the mod jar file.
 */
public final class ModContainer {
    private final AddonInfo info;
    private final Path jarPath;

    /**
     * Creates a new ModContainer from AddonInfo and a mod jar file path.
     * Used internally by Strider Loader.
     *
     * @param info The AddonInfo for the mod
     * @param jarPath The path to the mod jar file
     */
    @StriderLoaderInternal
    public ModContainer(AddonInfo info, Path jarPath) {
        this.info = info;
        this.jarPath = jarPath;
    }

    /**
     * Extracts the mod jar to a temporary directory and returns the path of it.
     *
     * @return The temporary directory that the jar was extracted to
     * @throws IOException If the temporary directory can't be created, the path to its jar is invalid or the jar can't be extracted
     */
    public Path openJar() throws IOException {
        Path tempDir = Files.createTempDirectory("extractedJar_");
        // Output paths are normalized before the prefix check, so the base must be normalized too,
        // or the startsWith comparison would not line up.
        Path normalizedTempDir = tempDir.normalize();

        try (JarFile jar = new JarFile(jarPath.toFile())) {
            Enumeration<JarEntry> entries = jar.entries();

            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Normalizing collapses ".." segments, so an entry named "../x" resolves to a path
                // beside tempDir rather than inside it, and the check below catches it.
                Path outputPath = tempDir.resolve(entry.getName()).normalize();

                // Skip entries that would be written outside the extraction directory
                if (!outputPath.startsWith(normalizedTempDir)) {
                    continue;
                }

                // Directory entries only create the folder. They carry no content to copy.
                if (entry.isDirectory()) {
                    Files.createDirectories(outputPath);
                } else {
                    // Jars need not list a directory entry before its files, so parents are
                    // created here for every file.
                    Files.createDirectories(outputPath.getParent());
                    try (InputStream is = jar.getInputStream(entry);
                         OutputStream os = Files.newOutputStream(outputPath)) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        // read returns -1 at end of stream, and only bytesRead bytes of the buffer
                        // are valid on each pass. A later entry with the same name overwrites the
                        // earlier file.
                        while ((bytesRead = is.read(buffer)) != -1) {
                            os.write(buffer, 0, bytesRead);
                        }
                    }
                }
            }
        }

        // The caller owns the returned directory. Nothing here deletes it, and each call makes a
        // new one.
        return tempDir;
    }

    /**
     * Gets the AddonInfo instance of this container.
     *
     * @return This container's AddonInfo
     */
    public AddonInfo getInfo() {
        return info;
    }

    /**
     * Gets the path of the mod jar used to create this container.
     *
     * @return The path of the mod jar
     */
    public Path getJarPath() {
        return jarPath;
    }
}
