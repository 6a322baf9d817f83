/*
 * Runs the packaged agent in a separate JVM against the game classes named by the strider.game
 * property. Each test builds addon jars on the fly from JSON and test classes, then checks the
 * exit code and the merged console output. Client runs check the hook order and the single onReady
 * call. Server runs check that addons change game classes. Crash cases check the exit code of 1
 * and a message naming the cause.
 */
package dev.prisafen.strider.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prisafen.strider.loader.testaddon.FirstAddon;
import dev.prisafen.strider.loader.testaddon.GameChangesAddon;
import dev.prisafen.strider.loader.testaddon.SecondAddon;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the Minecraft stand-in with the packaged agent, as the README does.
 */
class StriderLoaderIT {
    /**
     * Both must equal the adapter's entry points, which is how the loader picks the side.
     */
    static final String CLIENT = "net.minecraft.client.main.Main";
    static final String SERVER = "net.minecraft.server.Main";

    @TempDir
    Path temp;

    record Run(int exitCode, String output) {}

    /**
     * The strider.game and strider.agent system properties must be set for the test JVM.
     * extraClassPath goes first, so its resources shadow the game's, e.g. a replacement
     * version.json.
     */
    static Run run(String mainClass, Path addons, Path extraClassPath) throws Exception {
        String classPath = System.getProperty("strider.game");
        if (extraClassPath != null) {
            classPath = extraClassPath + java.io.File.pathSeparator + classPath;
        }
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + System.getProperty("strider.agent") + "=" + addons,
                "-cp", classPath, mainClass)
                .redirectErrorStream(true)
                .start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe. Merged
        // stderr makes fatal log lines part of the output.
        String output = new String(process.getInputStream().readAllBytes());
        return new Run(process.waitFor(), output);
    }

    /**
     * Values are joined without escaping, so none may contain a double quote.
     */
    static String json(String id, String entrypoint, String loaderVersion, String minecraftVersion, String side) {
        return "{\"id\":\"" + id + "\",\"version\":\"1.0.0\",\"entrypoint\":\"" + entrypoint
                + "\",\"loaderVersion\":\"" + loaderVersion + "\",\"minecraftVersion\":\"" + minecraftVersion
                + "\",\"side\":\"" + side + "\"}";
    }

    /** Packs an addon jar from strideraddon.json and the test addon classes, with their nested ones. */
    static void addon(Path jar, String json, Class<?>... classes) throws IOException {
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("strideraddon.json"));
            out.write(json.getBytes());
            // With no classes given, FirstAddon and SecondAddon are packed. Only direct member
            // classes are added, which brings GameChangesAddon.BrokenChange along with
            // GameChangesAddon.
            for (Class<?> type : Stream.of(classes.length > 0 ? classes : new Class<?>[] {FirstAddon.class, SecondAddon.class})
                    .flatMap(type -> Stream.concat(Stream.of(type), Stream.of(type.getDeclaredClasses()))).toList()) {
                String entry = type.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(entry));
                try (var in = type.getClassLoader().getResourceAsStream(entry)) {
                    in.transferTo(out);
                }
            }
        }
    }

    @Test
    void clientRunsHooksAndTwoAddons() throws Exception {
        // Left in target for the README's client command.
        Path addons = Path.of("target", "example-addons");
        // Both ranges accept loader 1.3.0, and the common side lets the second addon run on the
        // client.
        addon(addons.resolve("first.jar"), json("first", FirstAddon.class.getName(), ">=1.0.0 <2.0.0", "26.1.2", "client"));
        addon(addons.resolve("second.jar"), json("second", SecondAddon.class.getName(), "^1.3.0", "26.1.2", "common"));

        Run run = run(CLIENT, addons.toAbsolutePath(), null);
        String out = run.output();

        assertEquals(0, run.exitCode(), out);
        assertTrue(out.contains("Window title: Minecraft* (StriderLoader v1.3.0)"), out);
        assertTrue(out.contains("Client brand: strider"), out);
        assertTrue(out.contains("FirstAddon onInitialize, addons [first, second]"), out);
        int lastInit = out.indexOf("SecondAddon onInitialize");
        int firstReady = out.indexOf("FirstAddon onReady, jar extracted: true");
        // All onInitialize calls come before the first onReady.
        assertTrue(lastInit >= 0 && firstReady > lastInit, out);
        // The last occurrence equals the first only if FirstAddon's onReady printed once.
        assertEquals(firstReady, out.lastIndexOf("FirstAddon onReady"), out);
        // Splitting with limit -1 keeps empty pieces, so one match gives two pieces, counted as 1.
        assertEquals(1, out.split("SecondAddon onReady, jar extracted: true", -1).length - 1, out);
    }

    @Test
    void serverHooksTheBrandOnly() throws Exception {
        // The folder does not exist, so the server starts with no addons.
        Run run = run(SERVER, temp.resolve("none"), null);

        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("Server brand: strider"), run.output());
        assertFalse(run.output().contains("Window title"), run.output());
    }

    @Test
    void addonChangesGameClasses() throws Exception {
        addon(temp.resolve("addons/changes.jar"), json("changes", GameChangesAddon.class.getName(), "*", "26.1.2", "server"), GameChangesAddon.class);

        Run run = run(SERVER, temp.resolve("addons"), null);
        String out = run.output();

        assertEquals(0, run.exitCode(), out);
        assertTrue(out.contains("Server brand: strider"), out);
        assertTrue(out.contains("MOTD: Changed by an addon, max players: 42"), out);
        assertTrue(out.contains("Difficulty: peaceful, players: 7, hardcore: true"), out);
        assertTrue(out.contains("Addon saw tick 1\nServer tick 1\nSaving worlds\nAddon saw the save\nAddon saw the stop\nStopping server"), out);

        // The entrypoint is the nested BrokenChange class, packed along with GameChangesAddon. Its
        // change fails when MinecraftServer loads.
        addon(temp.resolve("broken/changes.jar"), json("broken", GameChangesAddon.BrokenChange.class.getName(), "*", "26.1.2", "server"), GameChangesAddon.class);

        Run broken = run(SERVER, temp.resolve("broken"), null);

        assertEquals(1, broken.exitCode(), broken.output());
        assertTrue(broken.output().contains("Could not transform net/minecraft/server/MinecraftServer"), broken.output());
    }

    @Test
    void unsupportedVersionCrashes() throws Exception {
        // Prepended to the class path, this version.json replaces the game's one.
        Files.writeString(temp.resolve("version.json"), "{\"id\":\"26.4\"}");

        Run run = run(CLIENT, temp.resolve("none"), temp);

        assertEquals(1, run.exitCode(), run.output());
        assertTrue(run.output().contains("Unsupported Minecraft version 26.4"), run.output());
    }

    @Test
    void addonRuleBreakersCrashNamingTheAddon() throws Exception {
        String entry = FirstAddon.class.getName();
        String[][] cases = {
                {json("minecraft", entry, "*", "26.1.2", "client"), "minecraft is a reserved addon ID"},
                {json("twice", entry, "*", "26.1.2", "client"), "Duplicate addon ID detected: twice"},
                {json("old", entry, "<1.0.0", "26.1.2", "client"), "Addon old needs StriderLoader <1.0.0"},
                {json("other", entry, "*", "26.2.0", "client"), "Addon other needs Minecraft 26.2.0"},
                {json("serverside", entry, "*", "26.1.2", "server"), "Addon serverside runs on the SERVER side"},
        };
        for (int i = 0; i < cases.length; i++) {
            Path addons = temp.resolve("case" + i);
            addon(addons.resolve("a.jar"), cases[i][0]);
            // Case 1 writes the same ID into a.jar and b.jar, and sorting makes b.jar the one
            // rejected.
            if (i == 1) {
                addon(addons.resolve("b.jar"), cases[i][0]);
            }

            Run run = run(CLIENT, addons, null);

            assertEquals(1, run.exitCode(), run.output());
            assertTrue(run.output().contains("Could not load addon"), run.output());
            assertTrue(run.output().contains(cases[i][1]), run.output());
        }
    }
}
