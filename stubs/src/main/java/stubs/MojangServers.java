/*
 * Stand-in for Mojang's version manifest, version metadata and download servers, which can't be
 * reached here: an HTTP server on 127.0.0.1 serving this module's Minecraft stand-in under the id
 * of its version.json, as a client jar and a server bundler that holds the server jar.
 *
 * Start: java -cp stubs/target/minecraft-stubs-1.3.0.jar stubs.MojangServers [port]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class MojangServers {
    public static final String MANIFEST_PATH = "/mc/game/version_manifest_v2.json";

    private static final String[] CLIENT_FILES = {"net/minecraft/client/main/Main.class", "net/minecraft/client/Minecraft.class",
            "net/minecraft/client/ClientBrandRetriever.class", "net/minecraft/core/registries/BuiltInRegistries.class", "version.json"};
    private static final String[] SERVER_FILES = {"net/minecraft/server/Main.class", "net/minecraft/server/MinecraftServer.class",
            "net/minecraft/core/registries/BuiltInRegistries.class", "version.json"};

    private MojangServers() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Version manifest: " + baseUrl(server) + MANIFEST_PATH);
    }

    /**
     * Serves the Minecraft stand-in; port 0 picks a free port.
     */
    public static HttpServer start(int port) throws IOException {
        Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"").matcher(new String(resource("version.json"), StandardCharsets.UTF_8));
        String version = id.find() ? id.group(1) : "unknown";
        Map<String, byte[]> serverJar = Map.of(
                "META-INF/versions/" + version + "/server-" + version + ".jar", zip(files(SERVER_FILES)));
        return start(port, version, zip(files(CLIENT_FILES)), zip(serverJar));
    }

    /**
     * Serves one version with the given client jar and server bundler.
     */
    public static HttpServer start(int port, String version, byte[] clientJar, byte[] serverBundler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = baseUrl(server);
        // Libraries here carry only a name, plus rules for the one with natives; Mojang's metadata
        // also gives each library its download artifact, with path, hash, size and URL.
        String metadata = """
                {
                  "id": "%s",
                  "downloads": {
                    "client": %s,
                    "server": %s
                  },
                  "libraries": [
                    {"name": "org.apache.logging.log4j:log4j-api:2.26.1"},
                    {"name": "org.apache.logging.log4j:log4j-core:2.26.1"},
                    {"name": "org.lwjgl:lwjgl:3.3.3:natives-linux", "rules": [{"action": "allow", "os": {"name": "linux"}}]}
                  ]
                }
                """.formatted(version, download(base + "/objects/client.jar", clientJar), download(base + "/objects/server.jar", serverBundler));
        // Lists only the one served version, and latest names only a release; Mojang's manifest
        // lists every release and snapshot, with release times and a hash for each entry.
        String manifest = """
                {
                  "latest": {"release": "%1$s"},
                  "versions": [{"id": "%1$s", "type": "release", "url": "%2$s/packages/%1$s.json"}]
                }
                """.formatted(version, base);

        serve(server, MANIFEST_PATH, manifest.getBytes(StandardCharsets.UTF_8));
        serve(server, "/packages/" + version + ".json", metadata.getBytes(StandardCharsets.UTF_8));
        serve(server, "/objects/client.jar", clientJar);
        serve(server, "/objects/server.jar", serverBundler);
        server.start();
        return server;
    }

    public static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void serve(HttpServer server, String path, byte[] body) {
        server.createContext(path, exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(path);
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(body);
                }
            }
        });
    }

    private static String download(String url, byte[] file) {
        try {
            String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(file));
            return "{\"sha1\": \"" + sha1 + "\", \"size\": " + file.length + ", \"url\": \"" + url + "\"}";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, byte[]> files(String[] names) {
        Map<String, byte[]> files = new TreeMap<>();
        for (String name : names) {
            files.put(name, resource(name));
        }
        return files;
    }

    private static byte[] resource(String name) {
        try (InputStream in = MojangServers.class.getClassLoader().getResourceAsStream(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Entries carry a fixed time, so that every start serves the same bytes.
     */
    public static byte[] zip(Map<String, byte[]> files) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey());
                entry.setTime(315532800000L);
                out.putNextEntry(entry);
                out.write(file.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
