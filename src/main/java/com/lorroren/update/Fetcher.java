/*
 * The HTTPS client the engine is handed. It uses the JDK's defaults, so the standard proxy and
 * trust-store settings apply. Not final: tests take the network's place by overriding both methods.
 */
package com.lorroren.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

class Fetcher {
    /* Runs just before the download's file is created. */
    @FunctionalInterface
    interface Check { void run() throws IOException; }

    private final HttpClient client = HttpClient.newHttpClient();

    byte[] small(URI uri, int limit) throws Exception {
        try (var body = open(uri)) {
            var bytes = body.readNBytes(limit + 1);
            if (bytes.length > limit) throw new IOException("A download is larger than allowed: " + uri);
            return bytes;
        }
    }

    /* A failed download deletes its partial file, so the caller's rollback can remove the folder. */
    void file(URI uri, Path target, long size, String sha512, Check check) throws Exception {
        try (var body = open(uri)) {
            check.run();
            var output = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW);
            try {
                try (output) {
                    long total = 0;
                    var buffer = new byte[8192];
                    for (int amount; (amount = body.read(buffer)) != -1;) {
                        if ((total += amount) > size) throw new IOException("A download is larger than its release entry: " + uri);
                        output.write(buffer, 0, amount);
                    }
                }
                FilesSafe.require(target, size, sha512);
            } catch (Exception failure) {
                Files.deleteIfExists(target);
                throw failure;
            }
        }
    }

    private InputStream open(URI uri) throws Exception {
        var response = client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            response.body().close();
            throw new IOException("Download failed with status " + response.statusCode() + ": " + uri);
        }
        return response.body();
    }
}
