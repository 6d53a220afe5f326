/*
 * The pack's own client mods, mods/vora-<name>.jar. They are served from the pack's own download
 * host, never from a public CDN.
 */
package com.lorroren.update;

import java.net.URI;

final class OwnedClientMods {
    static String forPath(String path) {
        return path.matches("mods/vora-[^/]+\\.jar") ? path.substring("mods/".length()) : null;
    }

    static URI require(String owned, String path, String url, long size, String sha256, String sha512) {
        var uri = Release.url(url, true);
        if (!uri.getPath().endsWith("/" + owned)) {
            throw new IllegalArgumentException("Untrusted release download address");
        }
        return uri;
    }
}
