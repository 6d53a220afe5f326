/*
 * Every file operation of the updater. Nothing here follows a symbolic link, new files are only
 * ever created where nothing exists, and a failed check throws IOException for the player.
 */
package com.lorroren.update;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;

/**
 * Checks and writes the updater's files on disk. root and target turn the instance folder and each
 * manifest path into a location inside it; regular, digest and require confirm a file by size and
 * then SHA-512; small and utf8 bound and decode records. writeNew, moveNew and publishNew fail
 * rather than overwrite, while replaceRecord swaps a record in through a new sibling file.
 */
final class FilesSafe {
    static String utf8(byte[] bytes) throws IOException {
        try {
            // A fresh decoder reports malformed bytes by throwing, where new String would quietly
            // substitute them, so a damaged record is refused instead of misread.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException malformed) {
            throw new IOException("An update record or manifest is not valid UTF-8");
        }
    }

    static String hash(byte[] bytes, String algorithm) throws NoSuchAlgorithmException {
        // HexFormat.of() writes lowercase, so a hash compares equal only to lowercase text.
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
    }

    static Path root(Path path) throws IOException {
        if (!Files.isDirectory(path)) throw new IOException("The Minecraft folder does not exist: " + path);
        // Resolving links in the root once gives target a fixed real path to test startsWith
        // against.
        return path.toRealPath();
    }

    static void directory(Path path) throws IOException {
        // A link to a folder counts as existing, so it skips creation and then fails the no-follow
        // directory test.
        if (!exists(path)) Files.createDirectory(path);
        if (!Files.isDirectory(path, NOFOLLOW_LINKS)) {
            throw new IOException("An updater folder is a link or a file: " + path);
        }
    }

    static boolean exists(Path path) {
        return Files.exists(path, NOFOLLOW_LINKS);
    }

    static BasicFileAttributes regular(Path path) throws IOException {
        // Checking existence first gives a missing file the same message as a link or folder,
        // whose no-follow attributes are not a regular file.
        var attributes = exists(path) ? Files.readAttributes(path, BasicFileAttributes.class, NOFOLLOW_LINKS) : null;
        if (attributes == null || !attributes.isRegularFile()) {
            throw new IOException("A pack file is missing or not a plain file: " + path);
        }
        return attributes;
    }

    static String digest(Path path, long size) throws IOException, NoSuchAlgorithmException {
        var digest = MessageDigest.getInstance("SHA-512");
        long total = 0;
        try (var input = Files.newInputStream(path, NOFOLLOW_LINKS)) {
            var buffer = new byte[8192];
            for (int amount; (amount = input.read(buffer)) != -1;) {
                // Stops as soon as the bytes pass size: with size 6, a file grown to 10 bytes
                // fails on its first read instead of being hashed whole.
                if ((total += amount) > size) throw new IOException("A pack file is larger than expected: " + path);
                digest.update(buffer, 0, amount);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    static void require(Path path, long size, String sha512) throws IOException, NoSuchAlgorithmException {
        // The size test runs first, so only a file of the right length is hashed.
        if (regular(path).size() != size || !digest(path, size).equals(sha512)) {
            throw new IOException("A pack file does not match its release: " + path);
        }
    }

    static byte[] small(Path path, int limit) throws IOException {
        regular(path);
        try (var input = Files.newInputStream(path, NOFOLLOW_LINKS)) {
            // One byte beyond limit tells exactly limit from more: with limit 5, reading 6 bytes
            // refuses the file.
            var bytes = input.readNBytes(limit + 1);
            if (bytes.length > limit) throw new IOException("A file is larger than the updater accepts: " + path);
            return bytes;
        }
    }

    /* The leaf may be a link only where the caller moves it aside without reading through it. */
    static Path target(Path root, String relative, boolean allowLeafLink) throws IOException {
        // normalize folds away .., so mods/../../x lands outside root and fails startsWith, which
        // compares whole name elements; equals(root) refuses an empty or . path.
        var target = root.resolve(relative).normalize();
        if (!target.startsWith(root) || target.equals(root)) {
            throw new IOException("A pack path leaves the Minecraft folder: " + relative);
        }
        // Walks parents up to root, which the checks above guarantee is reached; folders not yet
        // made pass, but an existing link or file in the chain refuses the path.
        for (var folder = target.getParent(); !folder.equals(root); folder = folder.getParent()) {
            if (exists(folder) && !Files.isDirectory(folder, NOFOLLOW_LINKS)) {
                throw new IOException("A pack folder is a link or a file: " + folder);
            }
        }
        if (!allowLeafLink && Files.isSymbolicLink(target)) {
            throw new IOException("A pack file is a link: " + target);
        }
        return target;
    }

    static void writeNew(Path path, byte[] bytes) throws IOException {
        Files.write(path, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
    }

    static void replaceRecord(Path record, byte[] bytes) throws IOException {
        // A .new file left by an earlier run makes writeNew throw; ATOMIC_MOVE makes the rename a
        // single step, so the record is never half written.
        var temporary = record.resolveSibling(record.getFileName() + ".new");
        writeNew(temporary, bytes);
        Files.move(temporary, record, StandardCopyOption.ATOMIC_MOVE);
    }

    static void moveNew(Path source, Path target) throws IOException {
        // Without REPLACE_EXISTING the move fails if target exists; a link at source is moved as a
        // link.
        Files.move(source, target, NOFOLLOW_LINKS);
    }

    static void publishNew(Path staged, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        // createLink makes a hard link, so the staged bytes appear at target without a copy; it
        // fails if target exists.
        Files.createLink(target, staged);
    }
}
