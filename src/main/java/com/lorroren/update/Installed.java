/*
 * The registered state of an instance, as stored in .vora-update/installed.json and as the next
 * state inside pending.json. files are the release files the engine placed; history is every
 * earlier version it owned, which plan uses to recognise its own old files on disk.
 */
package com.lorroren.update;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

record Installed(long generation, String manifestHash, List<Owned> files, List<Owned> history) {
    record Owned(String path, long size, String sha512) {
        Map<String, Object> json() { return Map.of("path", path, "size", size, "sha512", sha512); }

        static Owned read(Object value) {
            var map = Json.object(value);
            Json.keys(map, "path", "size", "sha512");
            var size = Json.number(map, "size");
            if (size < 1 || size > Release.MAX_FILE) {
                throw new IllegalArgumentException("Invalid registered file size");
            }
            return new Owned(Release.path(Json.string(map, "path")), size,
                    Release.hash(Json.string(map, "sha512"), 128));
        }
    }

    static Installed initial(Release release) {
        return new Installed(release.generation(), release.manifestHash(), owned(release), List.of());
    }

    /* Each version is kept once, in the order it was first owned. */
    Installed next(Release release) {
        var owned = new LinkedHashSet<>(history);
        owned.addAll(files);
        return new Installed(release.generation(), release.manifestHash(), owned(release), List.copyOf(owned));
    }

    Map<String, Object> json() {
        return Map.of("schema", 1L, "generation", generation, "manifestHash", manifestHash,
                "files", files.stream().map(Owned::json).toList(),
                "history", history.stream().map(Owned::json).toList());
    }

    static Installed read(Object value) {
        var map = Json.object(value);
        Json.keys(map, "schema", "generation", "manifestHash", "files", "history");
        var generation = Json.number(map, "generation");
        if (Json.number(map, "schema") != 1 || generation < 1) {
            throw new IllegalArgumentException("Invalid installed release record");
        }
        return new Installed(generation, Release.hash(Json.string(map, "manifestHash"), 64),
                owned(map.get("files")), owned(map.get("history")));
    }

    private static List<Owned> owned(Release release) {
        return release.files().stream().map(spec -> Owned.read(spec.state())).toList();
    }

    private static List<Owned> owned(Object list) {
        return Json.list(list).stream().map(Owned::read).toList();
    }
}
