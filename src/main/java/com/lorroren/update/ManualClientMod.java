/*
 * The one mod whose licence makes the player download it by hand. The updater never fetches it:
 * it takes the player's copy from the Downloads folder and checks it against the manifest.
 */
package com.lorroren.update;

import java.io.IOException;
import java.nio.file.Path;

final class ManualClientMod {
    private static final String FILE = "let_it_walk-1.0.0.jar", PATH = "mods/" + FILE;
    static final String PAGE = "https://www.curseforge.com/minecraft/mc-mods/let-it-walk";

    static final class Unavailable extends IOException {
        Unavailable() {
            super("Download " + FILE + " from " + PAGE + " into your Downloads folder, then start again. "
                    + "Minecraft was not started.");
        }
    }

    static void require(String path, long size, String sha512, String manual) {
        if (!PATH.equals(path) || !PAGE.equals(manual)) {
            throw new IllegalArgumentException("Unreviewed manual client file");
        }
    }

    /* Releases before 0.1.0-alpha.23 predate the manual mod. */
    static boolean requiresWalker(String version) {
        return !version.matches("0\\.1\\.0-alpha\\.([0-9]|1[0-9]|2[0-2])");
    }

    static byte[] readDownload(Path downloads) throws IOException {
        var file = downloads.resolve(FILE);
        if (!FilesSafe.exists(file)) throw new Unavailable();
        return FilesSafe.small(file, (int) Release.MAX_FILE);
    }
}
