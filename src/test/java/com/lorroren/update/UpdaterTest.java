package com.lorroren.update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {
    static final String OLD_MOD = "mods/old-1.0.jar", MOD = "mods/new-1.0.jar",
            RESOURCE = Release.RESOURCES + "lang.json", WALKER = "mods/let_it_walk-1.0.0.jar",
            ALPHA_24 = "0.1.0-alpha.24";
    static final UpdateEngine.Checkpoint NONE = step -> {};

    @TempDir Path temp;
    final Map<URI, byte[]> served = new HashMap<>();
    /* The network's place: serves the bytes each test put up, by address. */
    final Fetcher network = new Fetcher() {
        @Override byte[] small(URI uri, int limit) throws IOException { return bytes(uri); }

        @Override void file(URI uri, Path target, long size, String sha512, Check check) throws IOException {
            check.run();
            FilesSafe.writeNew(target, bytes(uri));
        }

        private byte[] bytes(URI uri) throws IOException {
            if (!served.containsKey(uri)) throw new IOException("not served: " + uri);
            return served.get(uri);
        }
    };

    Path instance() throws IOException { return Files.createDirectories(temp.resolve("minecraft")); }

    Path installed() throws IOException { return instance().resolve(".vora-update/installed.json"); }

    UpdateEngine engine(UpdateEngine.Checkpoint checkpoint) throws Exception {
        return new UpdateEngine(instance(), network, checkpoint, temp.resolve("Downloads"));
    }

    void place(Path folder, String relative, String content) throws IOException {
        Files.createDirectories(folder.resolve(relative).getParent());
        Files.writeString(folder.resolve(relative), content);
    }

    String read(String relative) throws IOException { return Files.readString(instance().resolve(relative)); }

    /* A manifest of path and content pairs: the walker is manual, other mods come from the CDN and the rest from the archive. */
    byte[] release(long generation, String version, String... files) throws Exception {
        var zip = new ByteArrayOutputStream();
        var entries = new ArrayList<Object>();
        try (var archive = new ZipOutputStream(zip)) {
            for (int index = 0; index < files.length; index += 2) {
                var path = files[index];
                var bytes = files[index + 1].getBytes(UTF_8);
                var entry = new LinkedHashMap<String, Object>(
                        Map.of("path", path, "size", (long) bytes.length, "sha512", FilesSafe.hash(bytes, "SHA-512")));
                if (path.equals(WALKER)) {
                    entry.put("manual", ManualClientMod.PAGE);
                } else if (path.startsWith("mods/")) {
                    var url = "https://cdn.modrinth.com/data/test/" + path.substring(5);
                    entry.put("url", url);
                    served.put(URI.create(url), bytes);
                } else {
                    entry.put("entry", "overrides/" + path);
                    archive.putNextEntry(new ZipEntry("overrides/" + path));
                    archive.write(bytes);
                }
                entries.add(entry);
            }
        }
        var pack = URI.create("https://releases.example/downloads/vora/pack-" + generation + ".mrpack");
        served.put(pack, zip.toByteArray());
        return Json.write(Map.of("schema", 1, "generation", generation, "version", version,
                "minecraft", "1.21.1", "neoforge", "21.1.253", "minimumUpdater", 8,
                "archive", Map.of("url", pack.toString(), "size", zip.size(),
                        "sha256", FilesSafe.hash(zip.toByteArray(), "SHA-256")),
                "files", entries)).getBytes(UTF_8);
    }

    byte[] registered() throws Exception {
        place(instance(), OLD_MOD, "old mod");
        place(instance(), RESOURCE, "words v1");
        var first = release(1, "0.1.0-alpha.22", OLD_MOD, "old mod", RESOURCE, "words v1");
        engine(NONE).initialize(first);
        return first;
    }

    byte[] second() throws Exception {
        return release(2, ALPHA_24, MOD, "new mod", RESOURCE, "words v2", WALKER, "walker");
    }

    void assertUpdated() throws Exception {
        assertEquals("new mod", read(MOD));
        assertEquals("words v2", read(RESOURCE));
        assertEquals("walker", read(WALKER));
        assertFalse(Files.exists(instance().resolve(OLD_MOD)));
        assertEquals(2, Installed.read(Json.parse(Files.readString(installed()))).generation());
        try (var control = Files.list(installed().getParent())) {
            assertEquals(List.of(installed()), control.toList());
        }
    }

    @Test
    void initializeRegistersMatchingFilesOnly() throws Exception {
        place(instance(), OLD_MOD, "old mod");
        place(instance(), RESOURCE, "words changed");
        var release = release(1, "0.1.0-alpha.22", OLD_MOD, "old mod", RESOURCE, "words v1");
        assertThrows(IOException.class, () -> engine(NONE).initialize(release));
        assertFalse(Files.exists(installed()));

        place(instance(), RESOURCE, "words v1");
        engine(NONE).initialize(release);
        assertEquals(1, Installed.read(Json.parse(Files.readString(installed()))).generation());
        assertThrows(IOException.class, () -> engine(NONE).initialize(release));
    }

    @Test
    void updateAppliesTheReleaseOnce() throws Exception {
        registered();
        place(temp.resolve("Downloads"), "let_it_walk-1.0.0.jar", "walker");
        var release = second();
        assertEquals(ALPHA_24, engine(NONE).update(release));
        assertUpdated();
        var history = Installed.read(Json.parse(Files.readString(installed()))).history();
        assertEquals(List.of(RESOURCE, OLD_MOD), history.stream().map(Installed.Owned::path).sorted().toList());

        var record = Files.readAllBytes(installed());
        served.clear();
        assertEquals(ALPHA_24, engine(NONE).update(release));
        assertArrayEquals(record, Files.readAllBytes(installed()));
        assertUpdated();
    }

    @Test
    void interruptedUpdateIsFinishedByTheNextRun() throws Exception {
        registered();
        place(temp.resolve("Downloads"), "let_it_walk-1.0.0.jar", "walker");
        var release = second();
        var stop = new IOException("stopped");
        var stopping = engine(step -> {
            if (step.equals("published-0")) throw stop;
        });
        assertSame(stop, assertThrows(IOException.class, () -> stopping.update(release)));
        assertTrue(Files.exists(installed().resolveSibling("pending.json")));

        assertEquals(ALPHA_24, engine(NONE).update(release));
        assertUpdated();
    }

    @Test
    void unsafeUpdatesAreRefused() throws Exception {
        var first = registered();
        var release = second();
        place(instance(), MOD, "a player's own file");
        assertTrue(assertThrows(IOException.class, () -> engine(NONE).update(release)).getMessage().contains("unknown"));
        assertEquals("a player's own file", read(MOD));
        Files.delete(instance().resolve(MOD));

        assertThrows(ManualClientMod.Unavailable.class, () -> engine(NONE).update(release));
        var leftover = Files.createDirectory(installed().resolveSibling("txn-left"));
        assertThrows(IOException.class, () -> engine(NONE).update(release));
        Files.delete(leftover);

        place(temp.resolve("Downloads"), "let_it_walk-1.0.0.jar", "walker");
        engine(NONE).update(release);
        assertTrue(assertThrows(IOException.class, () -> engine(NONE).update(first)).getMessage().contains("older"));

        var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        var usage = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Main.class.getName(), "update");
        assertEquals(2, usage.start().waitFor());
    }

    @Test
    void releaseRulesRefuseUnsafeManifests() throws Exception {
        var valid = new String(second(), UTF_8);
        var sha512 = FilesSafe.hash("new mod".getBytes(UTF_8), "SHA-512");
        Map<String, Consumer<Map<String, Object>>> cases = new LinkedHashMap<>();
        cases.put("Unsafe managed path", root -> file(root, 0).put("path", "mods/../new-1.0.jar"));
        cases.put("Untrusted", root -> file(root, 0).put("url", "https://cdn.example.net/new-1.0.jar"));
        cases.put("Invalid release checksum", root -> file(root, 0).put("sha512", sha512.toUpperCase()));
        cases.put("Duplicate path", root -> file(root, 2).put("path", "mods/NEW-1.0.jar"));
        cases.put("excessive release size", root -> file(root, 0).put("size", Release.MAX_FILE + 1));
        cases.put("reviewed manual source", root -> {
            file(root, 2).remove("manual");
            file(root, 2).put("url", "https://cdn.modrinth.com/data/test/let_it_walk-1.0.0.jar");
        });
        cases.put("Let It Walk client file", root -> Json.list(root.get("files")).remove(2));
        cases.put("render fix", root -> root.put("version", "0.1.0-alpha.23"));
        cases.put("updater", root -> root.put("minimumUpdater", 9L));
        cases.put("Untrusted release", root -> {
            file(root, 0).put("path", "mods/vora-new-1.0.jar");
            file(root, 0).put("sha256", "0".repeat(64));
            file(root, 0).put("url", "https://cdn.modrinth.com/data/test/vora-new-1.0.jar");
        });
        Release.read(valid.getBytes(UTF_8));
        cases.forEach((message, change) -> {
            var root = Json.object(Json.parse(valid));
            change.accept(root);
            var refused = assertThrows(IllegalArgumentException.class, () -> Release.read(Json.write(root).getBytes(UTF_8)));
            assertTrue(refused.getMessage().contains(message), message + ": " + refused.getMessage());
        });
    }

    static Map<String, Object> file(Map<String, Object> root, int index) {
        return Json.object(Json.list(root.get("files")).get(index));
    }

    @Test
    void jsonIsStrictAndWritesStableBytes() {
        for (var text : List.of("{\"a\":1,\"a\":2}", "1.5", "{} x")) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(text), text);
        }
        var value = Map.of("b", 1L, "a", List.of("q\"\n", true), "c", Map.of("z", 2, "y", 3));
        assertEquals("{\"a\":[\"q\\\"\\u000a\",true],\"b\":1,\"c\":{\"y\":3,\"z\":2}}", Json.write(value));
        assertEquals(Json.write(value), Json.write(Json.parse(Json.write(value))));
    }

    @Test
    void fetcherKeepsNoFileThatFailsItsEntry() throws Exception {
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            try (var body = exchange.getResponseBody()) {
                body.write("abcdef".getBytes(UTF_8));
            }
        });
        server.start();
        try {
            var uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/mod.jar");
            var target = temp.resolve("mod.jar");
            var sha512 = FilesSafe.hash("abcdef".getBytes(UTF_8), "SHA-512");
            assertThrows(IOException.class, () -> new Fetcher().file(uri, target, 5, sha512, () -> {}));
            assertFalse(Files.exists(target));
            assertThrows(IOException.class, () -> new Fetcher().file(uri, target, 6, "0".repeat(128), () -> {}));
            assertFalse(Files.exists(target));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void targetRefusesALinkedFolder() throws Exception {
        var root = instance();
        Files.createSymbolicLink(root.resolve("mods"), Files.createDirectory(temp.resolve("elsewhere")));
        assertThrows(IOException.class, () -> FilesSafe.target(root, "mods/new-1.0.jar", false));
    }
}
