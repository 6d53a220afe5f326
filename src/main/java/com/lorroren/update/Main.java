/*
 * The start, run by the launcher's pre-launch command with the instance's minecraft folder. Any
 * failure exits non-zero, so the launcher does not start the game.
 */
package com.lorroren.update;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;

final class Main {
    public static void main(String[] args) {
        if (args.length != 2 || !Set.of("initialize", "update").contains(args[0])) {
            System.err.println("Usage: java -jar vora-update.jar initialize|update <minecraft folder>");
            System.exit(2);
        }
        try {
            var fetcher = new Fetcher();
            var engine = new UpdateEngine(Path.of(args[1]), fetcher);
            // The manifest shares the 1,500,000-byte cap of the engine's own records.
            var manifest = fetcher.small(Release.FEED, 1500000);
            if (args[0].equals("initialize")) {
                engine.initialize(manifest);
            } else {
                System.out.println(engine.update(manifest));
            }
        } catch (Exception failure) {
            System.err.println(Objects.requireNonNullElse(failure.getMessage(), failure.toString()));
            System.exit(1);
        }
    }
}
