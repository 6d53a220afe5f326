/*
 * Parses a release manifest from raw bytes and accepts it only when every field passes strict
 * shape, size, checksum, path and download-address limits. read pulls each field through the Json
 * helpers, then builds one Archive and one Spec per managed file. path, url and hash do the
 * per-value checks and throw IllegalArgumentException on the first failure. Per-file checks share
 * a running size total and a lower-cased set of seen paths. The finished Release holds a sorted,
 * unmodifiable file list and the SHA-256 of the exact input bytes.
 */
package com.lorroren.update;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/* Parsed and bounded public release manifest. */
record Release(long generation, String version, String manifestHash, Archive archive, List<Spec> files) {
    static final int UPDATER_VERSION = 8, MAX_FILES = 1024;
    /**
     * 256L << 20 is 268,435,456 bytes (256 MiB) per file, and 1024L << 20 is 1 GiB across all
     * files.
     */
    static final long MAX_FILE = 256L << 20, MAX_TOTAL = 1024L << 20;
    static final String RESOURCES = "global_packs/required_resources/vora-language/";
    static final URI FEED = URI.create("https://releases.example/downloads/vora/client-release-8.json");

    record Archive(URI uri, long size, String sha256) {}

    static Release read(byte[] bytes) throws Exception {
        var root = Json.object(Json.parse(FilesSafe.utf8(bytes)));
        Json.keys(root, "schema", "generation", "version", "minecraft", "neoforge",
                "minimumUpdater", "archive", "files");
        var updater = Json.number(root, "minimumUpdater");
        // minimumUpdater must equal UPDATER_VERSION exactly, so a manifest asking for 7 or 9 is
        // rejected just like a wrong game or loader version.
        if (Json.number(root, "schema") != 1 || updater != UPDATER_VERSION
                || !(Json.string(root, "minecraft").equals("1.21.1")
                && Json.string(root, "neoforge").equals("21.1.253"))) {
            throw new IllegalArgumentException(
                    "This release needs a different game, loader or updater. "
                            + "Complete the new setup before playing.");
        }
        var generation = Json.number(root, "generation");
        var version = Json.string(root, "version");
        // The version is 1 to 80 characters and starts with a letter or digit.
        if (generation < 1 || !version.matches("[A-Za-z0-9][A-Za-z0-9.+_-]{0,79}")) {
            throw new IllegalArgumentException("Invalid release identity");
        }

        var archiveRaw = Json.object(root.get("archive"));
        Json.keys(archiveRaw, "url", "size", "sha256");
        var archiveUri = url(Json.string(archiveRaw, "url"), true);
        var archiveSize = Json.number(archiveRaw, "size");
        // 16L << 20 caps the archive at 16 MiB, and its path must end in .mrpack.
        if (archiveSize < 1 || archiveSize > (16L << 20)
                || !archiveUri.getPath().endsWith(".mrpack")) {
            throw new IllegalArgumentException("Invalid pack archive");
        }
        var archive = new Archive(archiveUri, archiveSize,
                hash(Json.string(archiveRaw, "sha256"), 64));

        var rawFiles = Json.list(root.get("files"));
        if (rawFiles.isEmpty() || rawFiles.size() > MAX_FILES) {
            throw new IllegalArgumentException("Invalid managed file count");
        }
        var files = new ArrayList<Spec>();
        var seen = new HashSet<String>();
        long total = 0;
        boolean hasWalker = false;
        for (var value : rawFiles) {
            var raw = Json.object(value);
            var direct = raw.containsKey("url");
            var external = raw.containsKey("manual");
            var path = path(Json.string(raw, "path"));
            var size = Json.number(raw, "size");
            var owned = OwnedClientMods.forPath(path);
            // Paths are compared lower-cased, so mods/A.jar and mods/a.jar count as duplicates.
            // Short-circuiting means total grows only after the duplicate and per-file size checks
            // pass.
            if (!seen.add(path.toLowerCase(Locale.ROOT))
                    || size < 1 || size > MAX_FILE || (total += size) > MAX_TOTAL) {
                throw new IllegalArgumentException("Duplicate path or excessive release size");
            }
            var sha512 = hash(Json.string(raw, "sha512"), 128);
            if (external) {
                // Manual entries take no url or entry. They are stored with null uri and entry and
                // count toward the walker requirement checked after the loop.
                Json.keys(raw, "path", "size", "sha512", "manual");
                ManualClientMod.require(path, size, sha512, Json.string(raw, "manual"));
                files.add(new Spec(path, size, sha512, null, null, true));
                hasWalker = true;
                continue;
            }
            if ("mods/let_it_walk-1.0.0.jar".equalsIgnoreCase(path)) {
                throw new IllegalArgumentException(
                        "Let It Walk requires its reviewed manual source");
            }
            // Entries that OwnedClientMods.forPath recognises must also carry a sha256 and url.
            // Other entries carry either url or entry, never both.
            if (owned != null) {
                Json.keys(raw, "path", "size", "sha512", "sha256", "url");
            } else {
                Json.keys(raw, "path", "size", "sha512", direct ? "url" : "entry");
            }
            URI uri;
            if (owned != null) {
                uri = OwnedClientMods.require(owned, path, Json.string(raw, "url"), size,
                        hash(Json.string(raw, "sha256"), 64), sha512);
            } else {
                uri = direct ? url(Json.string(raw, "url"), false) : null;
            }
            var entry = direct ? null : Json.string(raw, "entry");
            // Direct downloads are allowed only for mods/ paths, and every other path must come
            // from the archive entry at "overrides/" plus the same path. A resource with a url, or
            // a mod without one, is refused.
            if (direct != path.startsWith("mods/")
                    || (!direct && !entry.equals("overrides/" + path))) {
                throw new IllegalArgumentException("Unsupported managed file source");
            }
            // Archive-sourced files are capped at 2L << 20, which is 2 MiB.
            if (!direct && size > (2L << 20)) {
                throw new IllegalArgumentException("Resource file exceeds its limit");
            }
            files.add(new Spec(path, size, sha512, uri, entry, false));
        }
        if (ManualClientMod.requiresWalker(version) && !hasWalker) {
            throw new IllegalArgumentException(
                    "This release needs the reviewed Let It Walk client file");
        }
        if ("0.1.0-alpha.23".equals(version)
                && !seen.contains("mods/vora-mekanism-render-compat-0.1.1.jar")) {
            throw new IllegalArgumentException("Alpha 23 needs the reviewed Vora render fix");
        }
        // Sorting by path makes the file order independent of manifest order.
        files.sort(Comparator.comparing(Spec::path));
        return new Release(generation, version, FilesSafe.hash(bytes, "SHA-256"),
                archive, List.copyOf(files));
    }

    record Spec(String path, long size, String sha512, URI uri, String entry, boolean manual) {
        /**
         * The map records only path, size and sha512, leaving out the source fields uri, entry and
         * manual.
         */
        Map<String, Object> state() { return Map.of("path", path, "size", size, "sha512", sha512); }
    }

    static String hash(String value, int length) {
        // Only lowercase hex of exactly the given length passes. Uppercase digits are rejected.
        if (!value.matches("[0-9a-f]{" + length + "}")) {
            throw new IllegalArgumentException("Invalid release checksum");
        }
        return value;
    }

    static String path(String value) {
        if (value.isEmpty() || value.length() > 240
                || !value.matches("[A-Za-z0-9_+(). /-]+")
                || value.startsWith("/") || value.endsWith("/")) {
            throw new IllegalArgumentException("Unsafe managed path");
        }
        var parts = value.split("/", -1);
        for (var part : parts) {
            // The stem is the text before the first dot, upper-cased, so "con.txt" and "Aux.log"
            // are rejected as reserved Windows device names.
            var stem = part.split("\\.", -1)[0].toUpperCase(Locale.ROOT);
            if (part.isEmpty() || part.equals(".") || part.equals("..")
                    || part.endsWith(".") || part.endsWith(" ")
                    || stem.matches("CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]")) {
                throw new IllegalArgumentException("Unsafe managed path component");
            }
        }
        // A mod is exactly two components, mods/name.jar. Deeper paths under mods/ are refused.
        var mod = parts.length == 2 && parts[0].equals("mods") && value.endsWith(".jar");
        var resource = value.startsWith(RESOURCES);
        if (!mod && !resource) {
            throw new IllegalArgumentException("This path belongs to personal or unsupported files");
        }
        // The RESOURCES prefix already splits into three components, so four or more parts means
        // at least one name follows it.
        if (resource && parts.length < 4) {
            throw new IllegalArgumentException("Invalid resource path");
        }
        return value;
    }

    static URI url(String raw, boolean archive) {
        var uri = URI.create(raw);
        var host = uri.getHost();
        var allowed = archive ? Set.of("releases.example")
                : Set.of("cdn.modrinth.com", "mediafilez.forgecdn.net");
        // Besides the HTTPS scheme, host allow-list and port 443 or default, the normalize
        // comparison rejects paths that still contain "." or ".." segments. Archive URLs must also
        // sit under /downloads/vora/.
        if (!"https".equals(uri.getScheme()) || host == null || !allowed.contains(host)
                || uri.getUserInfo() != null || uri.getFragment() != null
                || uri.getQuery() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || !uri.normalize().equals(uri)
                || !uri.getPath().startsWith(archive ? "/downloads/vora/" : "/")) {
            throw new IllegalArgumentException("Untrusted release download address");
        }
        return uri;
    }
}
