/*
 * Applies a pack release to an instance folder as a journaled, resumable transaction. update first
 * finishes any retained intent through recover, then plan compares on-disk digests with the
 * release specs and the installed history. prepare stages the new files in a fresh txn- directory
 * and writes pending.json. recover then moves old files aside, publishes the staged files,
 * re-verifies them, commits installed.json and removes the staging directory. Every step goes
 * through guard or transaction, which compare each directory with the identity remembered in
 * directoryKeys, so a folder swapped for a link or a new folder stops the run.
 */
package com.lorroren.update;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class UpdateEngine {
    /**
     * Hook called with a step name after each durable step, such as "intent", "quarantined-3" or
     * "state-committed". An exception thrown from it propagates and stops the run at that point,
     * and the state left on disk is the one recover resumes from.
     */
    @FunctionalInterface
    interface Checkpoint { void reached(String name) throws Exception; }

    /**
     * One path change: old null means create, next null means delete, and both set means replace.
     * json writes the nulls explicitly, so operations() can read the three cases back from
     * pending.json.
     */
    record Operation(String path, Installed.Owned old, Installed.Owned next) {
        Map<String, Object> json() {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("path", path);
            value.put("old", old == null ? null : old.json());
            value.put("next", next == null ? null : next.json());
            return value;
        }
    }

    /**
     * operations is unmodifiable and ordered by path. An operation's position in the list is the
     * index that names its files new/i, old/i and again/i-n in the staging directory.
     */
    record Plan(Installed next, List<Operation> operations) {}

    private final Path root, control, installed, pending, downloads;
    private final Fetcher fetcher;
    private final Checkpoint checkpoint;
    /**
     * Identity first seen for each checked directory: its file key, or its creation time when the
     * file system gives no key.
     */
    private final Map<Path, Object> directoryKeys = new HashMap<>();

    UpdateEngine(Path root, Fetcher fetcher) throws Exception {
        this(root, fetcher, ignored -> {});
    }

    UpdateEngine(Path root, Fetcher fetcher, Checkpoint checkpoint) throws Exception {
        // The downloads folder is only read when a manual client file must be staged.
        this(root, fetcher, checkpoint, Path.of(System.getProperty("user.home"), "Downloads"));
    }

    UpdateEngine(Path root, Fetcher fetcher, Checkpoint checkpoint, Path downloads) throws Exception {
        // root and control must exist before the two directory() calls below, because those calls
        // record the identities that every later guard compares against.
        this.root = FilesSafe.root(root);
        this.control = this.root.resolve(".vora-update");
        FilesSafe.directory(control);
        this.installed = control.resolve("installed.json");
        this.pending = control.resolve("pending.json");
        this.fetcher = fetcher;
        this.checkpoint = checkpoint;
        this.downloads = downloads;
        directory(this.root);
        directory(control);
    }

    /**
     * Reads the attributes without following links and rejects anything that is not a plain
     * directory or whose real path differs from the given path. The first call stores the key; any
     * later call with a different key means the folder was deleted and recreated at the same path.
     */
    private void directory(Path path) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!attributes.isDirectory() || attributes.isSymbolicLink() || !path.toRealPath().equals(path)) {
            throw new IOException("An updater directory became a link or lost its identity");
        }
        Object key = attributes.fileKey() == null ? attributes.creationTime() : attributes.fileKey();
        Object remembered = directoryKeys.putIfAbsent(path, key);
        if (remembered != null && !remembered.equals(key)) {
            throw new IOException("An updater directory was replaced");
        }
    }

    private void guard() throws IOException {
        directory(root);
        directory(control);
    }

    /**
     * Checks the staging directory and whichever of its old, new and again children exist. Missing
     * children are skipped, because cleanup may already have removed some of them.
     */
    private void transaction(Path directory) throws IOException {
        guard();
        directory(directory);
        for (String name : List.of("old", "new", "again")) {
            Path child = directory.resolve(name);
            if (FilesSafe.exists(child)) {
                directory(child);
            }
        }
    }

    /**
     * The 1,500,000-byte cap matches the limit used when installed.json and pending.json are read
     * back, so every record written here stays readable. The parse round trip rejects output that
     * would not load as JSON before it is committed.
     */
    private byte[] record(Object value) {
        String text = Json.write(value) + "\n";
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 1500000) {
            throw new IllegalArgumentException("Update records need a reviewed capacity migration");
        }
        Json.parse(text);
        return bytes;
    }

    private Installed state() throws Exception {
        guard();
        return Installed.read(Json.parse(FilesSafe.utf8(FilesSafe.small(installed, 1500000))));
    }

    /**
     * Any txn-* directory or leftover .new record means an earlier run stopped outside recover's
     * reach. Refusing here keeps those files untouched instead of building a new transaction over
     * them.
     */
    private void noOrphans() throws IOException {
        guard();
        try (var stream = Files.newDirectoryStream(control, "txn-*")) {
            if (stream.iterator().hasNext()) {
                throw new IOException("An unfinished update needs review. Its files have been preserved.");
            }
        }
        if (FilesSafe.exists(control.resolve("installed.json.new"))
                || FilesSafe.exists(control.resolve("pending.json.new"))) {
            throw new IOException("An unfinished updater record needs review. Minecraft was not started.");
        }
    }

    /**
     * Registers files that are already in place. Every release file must already match its size
     * and SHA-512 exactly; nothing is written except the first installed.json.
     */
    void initialize(byte[] bytes) throws Exception {
        if (FilesSafe.exists(installed) || FilesSafe.exists(pending)) {
            throw new IOException("This instance is already registered or has an unfinished update");
        }
        noOrphans();
        Release release = Release.read(bytes);
        for (Release.Spec spec : release.files()) {
            FilesSafe.require(path(spec.path(), false), spec.size(), spec.sha512());
        }
        byte[] record = record(Installed.initial(release).json());
        guard();
        FilesSafe.replaceRecord(installed, record);
    }

    /**
     * A pending intent is finished before anything else, so a crash in an earlier update completes
     * before a new plan reads installed.json.
     */
    String update(byte[] bytes) throws Exception {
        if (!FilesSafe.exists(installed)) {
            throw new IOException("Set up Vora updates once for this instance before playing");
        }
        if (FilesSafe.exists(pending)) {
            recover();
        }
        noOrphans();
        Release release = Release.read(bytes);
        Installed current = state();
        Plan plan = plan(current, release);
        // The early return needs both conditions. With no file changes but a new manifest hash,
        // the run still goes through prepare and recover, so the installed record advances.
        if (plan.operations().isEmpty() && current.manifestHash().equals(release.manifestHash())) {
            return release.version();
        }
        // The downloads folder is read only when the release has a manual spec and the plan writes
        // that particular jar. In every other case null is passed, and prepare throws Unavailable
        // if a manual file still has to be staged.
        boolean needsClientDownload = release.files().stream().anyMatch(Release.Spec::manual)
                && plan.operations().stream().anyMatch(operation -> "mods/let_it_walk-1.0.0.jar".equals(operation.path())
                && operation.next() != null);
        // prepare ends with pending.json written, recover applies and commits it, and qualify then
        // re-checks every file in the committed state.
        prepare(current, release, plan, needsClientDownload ? ManualClientMod.readDownload(downloads) : null);
        recover();
        qualify(state());
        return release.version();
    }

    /**
     * Generation rule, for example with current generation 5 and hash A: release 5/A is accepted
     * and may plan nothing, release 5/B is rejected, release 4 is rejected, and release 6 is
     * accepted with any hash.
     */
    Plan plan(Installed current, Release release) throws Exception {
        if (release.generation() < current.generation()
                || (release.generation() == current.generation()
                && !release.manifestHash().equals(current.manifestHash()))) {
            throw new IOException("An older or changed release was offered. Minecraft was not started.");
        }
        // Every version this engine has ever owned at each path, history first and current files
        // after. It decides whether content found on disk was placed by the engine.
        Map<String, List<Installed.Owned>> history = new LinkedHashMap<>();
        for (Installed.Owned owned : current.history()) {
            history.computeIfAbsent(owned.path(), ignored -> new ArrayList<>()).add(owned);
        }
        for (Installed.Owned owned : current.files()) {
            history.computeIfAbsent(owned.path(), ignored -> new ArrayList<>()).add(owned);
        }
        // If this jar is present, it must be a registered version with the fixed size and SHA-512
        // below. Otherwise the update stops before anything is staged.
        Path loginProvider = path("mods/vora-client-login-guard-0.1.0.jar", false);
        if (FilesSafe.exists(loginProvider)) {
            Installed.Owned registeredProvider = new Installed.Owned("mods/vora-client-login-guard-0.1.0.jar", 3724L,
                    "7b9cfd9600a37c83914129b79c8b1eb58b90278ab44961bebbf8b00780300780d4d9d16bf3bc86c99f3705118dc3f778a38ed006c2e8c9c61bb97563cf79b942");
            if (!history.getOrDefault(registeredProvider.path(), List.of()).contains(registeredProvider)
                    || FilesSafe.regular(loginProvider).size() != registeredProvider.size()
                    || !FilesSafe.digest(loginProvider, registeredProvider.size()).equals(registeredProvider.sha512())) {
                throw new IOException("An unregistered or changed old Vora Login Messages file blocks this update: "
                    + registeredProvider.path() + ". Close Minecraft and preserve this file outside mods for support. "
                    + "Do not initialize again; no new files were installed.");
            }
        }
        // Paths owned right now. A changed file at a currently owned path is an error, while a
        // foreign file at a path known only from history is left alone without an operation.
        Set<String> currentPaths = new HashSet<>();
        for (Installed.Owned owned : current.files()) {
            currentPaths.add(owned.path());
        }
        Map<String, Release.Spec> specs = new TreeMap<>();
        for (Release.Spec spec : release.files()) {
            specs.put(spec.path(), spec);
        }
        // The union of historical and desired paths in sorted order, so operation indexes are
        // stable for a given state and release.
        Set<String> targets = new TreeSet<>(history.keySet());
        targets.addAll(specs.keySet());
        List<Operation> operations = new ArrayList<>();
        for (String relative : targets) {
            Path target = path(relative, false);
            Release.Spec desired = specs.get(relative);
            Installed.Owned existing = null;
            boolean exists = FilesSafe.exists(target);
            if (exists) {
                // Only regular files of 1 byte to 256 MiB get a digest. An empty or larger file
                // keeps existing null, so it counts as unknown below.
                long size = FilesSafe.regular(target).size();
                if (size >= 1 && size <= Release.MAX_FILE) {
                    existing = new Installed.Owned(relative, size, FilesSafe.digest(target, size));
                }
            }
            boolean known = existing != null && history.getOrDefault(relative, List.of()).contains(existing);
            if (desired != null) {
                Installed.Owned desiredOwned = new Installed.Owned(relative, desired.size(), desired.sha512());
                // The file already holds the desired content, so no operation is planned.
                if (desiredOwned.equals(existing)) continue;
                // Something that is neither absent nor a registered version sits where a release
                // file must go. It is never overwritten.
                if (exists && !known) {
                    throw new IOException("An unknown or locally changed file occupies a required pack path. Keep it and contact support.");
                }
                // old is null when the path is empty, which makes this a create; otherwise it is a
                // replace.
                operations.add(new Operation(relative, existing, desiredOwned));
            } else if (exists && known) {
                operations.add(new Operation(relative, existing, null));
            } else if (exists && currentPaths.contains(relative)) {
                throw new IOException("A previously managed file was changed locally. It has been preserved.");
            }
        }
        return new Plan(current.next(release), List.copyOf(operations));
    }

    /**
     * After resolving through FilesSafe.target, walks each path component and lists its parent,
     * rejecting any sibling whose name differs only in case. This keeps two names from reaching
     * one file on case-insensitive volumes. Parents that do not exist yet are not listed.
     */
    private Path path(String relative, boolean allowLeafLink) throws IOException {
        guard();
        Path candidate = FilesSafe.target(root, relative, allowLeafLink);
        Path parent = root;
        for (Path part : root.relativize(candidate)) {
            if (Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS)) {
                try (var children = Files.newDirectoryStream(parent)) {
                    for (Path child : children) {
                        String existing = child.getFileName().toString();
                        String wanted = part.toString();
                        if (!existing.equals(wanted) && existing.equalsIgnoreCase(wanted)) {
                            throw new IOException("A case-colliding file or folder needs review");
                        }
                    }
                }
            }
            parent = parent.resolve(part);
        }
        return candidate;
    }

    /**
     * Every file of the given state must be present with its exact size and SHA-512.
     */
    private void qualify(Installed installed) throws Exception {
        for (Installed.Owned owned : installed.files()) {
            FilesSafe.require(path(owned.path(), false), owned.size(), owned.sha512());
        }
    }

    /**
     * Stages each next file at new/<index>, where index is its position in plan.operations, so
     * apply can find it by position. Writes pending.json only after all staging and all re-checks
     * succeed.
     */
    private void prepare(Installed current, Release release, Plan plan, byte[] manual) throws Exception {
        guard();
        Path directory = control.resolve("txn-" + UUID.randomUUID());
        Files.createDirectory(directory);
        directory(directory);
        for (String child : List.of("new", "old", "again")) Files.createDirectory(directory.resolve(child));
        transaction(directory);
        Map<Path, Installed.Owned> staged = new LinkedHashMap<>();
        try {
            // Confirms this volume supports exclusive publication of staged files.
            Path probe = directory.resolve("probe");
            Path link = directory.resolve("probe-link");
            FilesSafe.writeNew(probe, "Vora exclusive publication probe".getBytes(StandardCharsets.UTF_8));
            FilesSafe.publishNew(probe, link);
            // publishNew must leave one file reachable under both names. apply relies on the same
            // isSameFile test to tell its own published file from an identical copy placed by
            // something else.
            if (!Files.isSameFile(probe, link)) throw new IOException("Exclusive file publication is unavailable on this volume");
            Files.delete(link);
            Files.delete(probe);
            // The pack archive is fetched at most once, and only when some spec has neither a
            // manual source nor its own URI.
            byte[] archive = null;
            for (int index = 0; index < plan.operations().size(); index++) {
                Operation operation = plan.operations().get(index);
                if (operation.next() == null) continue;
                // plan creates next files only from this release's specs with the same path, so a
                // match always exists.
                Release.Spec spec = release.files().stream()
                        .filter(candidate -> candidate.path().equals(operation.path()))
                        .findFirst().orElseThrow();
                Path temporary = directory.resolve("new/" + index);
                if (spec.manual()) {
                    if (manual == null) throw new ManualClientMod.Unavailable();
                    transaction(directory);
                    FilesSafe.writeNew(temporary, manual);
                } else if (spec.uri() != null) {
                        fetcher.file(spec.uri(), temporary, spec.size(), spec.sha512(), () -> transaction(directory));
                } else {
                    if (archive == null) {
                        // The download is capped at 16 MiB, and its size and SHA-256 are checked
                        // before any entry is extracted.
                        archive = fetcher.small(release.archive().uri(), 16777216);
                        if (archive.length != release.archive().size()
                                || !FilesSafe.hash(archive, "SHA-256").equals(release.archive().sha256())) {
                            throw new IOException("The pack archive checksum did not match");
                        }
                    }
                    byte[] resource = zip(archive, spec.entry(), spec.size());
                    if (!FilesSafe.hash(resource, "SHA-512").equals(spec.sha512())) {
                        throw new IOException("A Vora resource checksum did not match");
                    }
                    transaction(directory);
                    FilesSafe.writeNew(temporary, resource);
                }
                // Every staged file is re-read from disk and checked, then recorded in staged so a
                // failed prepare can remove exactly those files.
                transaction(directory);
                FilesSafe.require(temporary, spec.size(), spec.sha512());
                staged.put(temporary, operation.next());
            }
            // Downloads take time, so every target is checked again. A create requires the path to
            // still be empty, and a replace requires the planned old content.
            for (Operation operation : plan.operations()) {
                Path target = path(operation.path(), false);
                if (operation.old() == null) {
                    if (FilesSafe.exists(target)) {
                        throw new IOException("A new destination appeared before the update");
                    }
                } else {
                    FilesSafe.require(target, operation.old().size(), operation.old().sha512());
                }
            }
            guard();
            // The raw bytes go into the intent as previousStateHash. recover compares that hash
            // with installed.json to tell whether the commit has already happened.
            byte[] installedBytes = FilesSafe.small(installed, 1500000);
            if (!Installed.read(Json.parse(FilesSafe.utf8(installedBytes))).equals(current)) {
                throw new IOException("Installed release changed during preparation");
            }
            byte[] intent = record(Map.of("schema", 1,
                    "directory", directory.getFileName().toString(),
                    "previousStateHash", FilesSafe.hash(installedBytes, "SHA-256"),
                    "next", plan.next().json(), "operations", plan.operations().stream().map(Operation::json).toList()));
            transaction(directory);
            // Once pending.json exists, the transaction belongs to recover and is no longer rolled
            // back here.
            FilesSafe.replaceRecord(pending, intent);
            checkpoint.reached("intent");
        } catch (Exception first) {
            if (!FilesSafe.exists(pending)) {
                transaction(directory);
                for (Map.Entry<Path, Installed.Owned> file : staged.entrySet()) {
                    transaction(directory);
                    FilesSafe.require(file.getKey(), file.getValue().size(), file.getValue().sha512());
                    Files.delete(file.getKey());
                }
                for (String child : List.of("new", "old", "again")) Files.delete(directory.resolve(child));
                Files.delete(directory);
            }
            throw first;
        }
    }

    /**
     * Reads the archive once as a stream. It allows at most 2048 entries, and each other entry may
     * expand to at most 16 MiB, with 64 MiB counted in total. The expected entry must appear
     * exactly once and must not be a directory.
     */
    private static byte[] zip(byte[] archive, String expected, long size) throws Exception {
        int entries = 0, matches = 0;
        long expanded = 0;
        byte[] found = null;
        try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (ZipEntry entry; (entry = input.getNextEntry()) != null;) {
                if (++entries > 2048) {
                    throw new IOException("Pack archive entry limit exceeded");
                }
                if (entry.getName().equals(expected)) {
                    matches++;
                    if (matches != 1 || entry.isDirectory()) {
                        throw new IOException("Duplicate resource in pack archive");
                    }
                    // Asking for one byte more than the spec size catches longer entries. For size
                    // 100, an entry of 101 bytes returns 101 and fails the check below.
                    found = input.readNBytes((int) size + 1);
                    expanded += found.length;
                    if (found.length != size) {
                        throw new IOException("Pack resource size mismatch");
                    }
                } else if (!entry.isDirectory()) {
                    long read = 0;
                    for (byte[] buffer = new byte[8192]; true;) {
                        int amount = input.read(buffer);
                        if (amount == -1) break;
                        read += amount;
                        expanded += amount;
                        if (read > 16777216L
                                || expanded > 67108864L) {
                            throw new IOException("Expanded pack archive exceeds its limit");
                        }
                    }
                }
                if (expanded > 67108864L) {
                    throw new IOException("Expanded pack archive exceeds its limit");
                }
                input.closeEntry();
            }
        }
        if (found == null) throw new IOException("Required Vora resource is missing from its pack");
        return found;
    }

    /**
     * Resumes or finishes the transaction in pending.json. It validates the intent, decides from
     * the installed.json hash whether the commit already happened, applies the operations if it
     * did not, commits, then cleans up and deletes the intent last.
     */
    void recover() throws Exception {
        guard();
        byte[] intentBytes = FilesSafe.small(pending, 1500000);
        Map<String, Object> intent = Json.object(Json.parse(FilesSafe.utf8(intentBytes)));
        Json.keys(intent, "schema", "directory", "previousStateHash", "next", "operations");
        String transactionName = Json.string(intent, "directory");
        // The UUID round trip rejects names that fit the pattern but are not canonical, so the
        // directory name can only be one that prepare could have produced.
        if (Json.number(intent, "schema") != 1 || !transactionName.matches("txn-[0-9a-f-]{36}")
                || !UUID.fromString(transactionName.substring(4)).toString().equals(transactionName.substring(4))) {
            throw new IOException("Invalid retained update identity");
        }
        Path directory = control.resolve(transactionName);
        Installed next = Installed.read(intent.get("next"));
        // The commit bytes are rebuilt from next with the same serializer the commit uses. Their
        // SHA-256 therefore matches installed.json exactly when an earlier run already committed.
        byte[] expectedNext = record(next.json());
        String previous = Release.hash(Json.string(intent, "previousStateHash"), 64);
        String nextHash = FilesSafe.hash(expectedNext, "SHA-256");
        byte[] currentBytes = FilesSafe.small(installed, 1500000);
        String currentHash = FilesSafe.hash(currentBytes, "SHA-256");
        // installed.json must be either the state the intent started from or the state it
        // produces. Anything else means it changed outside this transaction.
        if (!currentHash.equals(previous) && !currentHash.equals(nextHash)) {
            throw new IOException("Retained update and installed release disagree. Files were preserved.");
        }
        List<Operation> operations = operations(intent.get("operations"), next);
        // True after a crash between the commit and the deletion of pending. In that case only
        // cleanup and deletion of the intent remain.
        boolean installedAlreadyCommitted = currentHash.equals(nextHash);
        if (!installedAlreadyCommitted) {
            transaction(directory);
            for (String child : List.of("new", "old", "again")) {
                FilesSafe.directory(directory.resolve(child));
                directory(directory.resolve(child));
            }
            Installed current = Installed.read(Json.parse(FilesSafe.utf8(currentBytes)));
            List<Installed.Owned> owned = new ArrayList<>(current.files());
            owned.addAll(current.history());
            // Every old file named by the intent must be a current or historical registered
            // version. This way an intent can never move an unregistered file into quarantine.
            for (Operation operation : operations) {
                if (operation.old() != null && !owned.contains(operation.old())) {
                    throw new IOException("An update old-file claim lacks registered ownership");
                }
            }
            // apply is safe to repeat at each index, so a rerun after a crash at any checkpoint
            // continues from where it stopped.
            for (int index = 0; index < operations.size(); index++) {
                apply(directory, index, operations.get(index));
            }
            qualify(next);
            checkpoint.reached("qualified");
            // installed.json is re-checked against the starting hash immediately before being
            // replaced.
            byte[] latest = FilesSafe.small(installed, 1500000);
            if (!FilesSafe.hash(latest, "SHA-256").equals(previous)) {
                throw new IOException("Installed release changed before commit");
            }
            guard();
            FilesSafe.replaceRecord(installed, expectedNext);
            checkpoint.reached("state-committed");
        }
        // A resumed commit re-verifies the published files before cleanup deletes the old copies.
        if (installedAlreadyCommitted) {
            qualify(next);
        }
        // Runs in both branches. It also finishes a cleanup that was interrupted after the commit.
        cleanup(directory, operations);
        guard();
        // The intent is deleted only if it is byte-identical to the one acted on. Deleting it last
        // marks the transaction as complete.
        if (!Arrays.equals(intentBytes, FilesSafe.small(pending, 1500000))) {
            throw new IOException("The retained intent changed during completion");
        }
        Files.delete(pending);
        checkpoint.reached("complete");
    }

    /**
     * Rebuilds at most 6144 operations. Paths must be unique ignoring case, each operation must
     * change something, and old and next must name the operation's own path. Every next file must
     * also belong to the target state.
     */
    private List<Operation> operations(Object value, Installed next) throws Exception {
        List<?> values = Json.list(value);
        if (values.size() > 6144) throw new IOException("Too many retained operations");
        List<Operation> operations = new ArrayList<>();
        Set<String> paths = new HashSet<>();
        for (Object item : values) {
            Map<String, Object> map = Json.object(item);
            Json.keys(map, "path", "old", "next");
            String relative = Release.path(Json.string(map, "path"));
            Installed.Owned old = map.get("old") == null ? null : Installed.Owned.read(map.get("old"));
            Installed.Owned nextFile = map.get("next") == null ? null : Installed.Owned.read(map.get("next"));
            if (!paths.add(relative.toLowerCase(Locale.ROOT)) || (old == null && nextFile == null)
                    || (old != null && !old.path().equals(relative))
                    || (nextFile != null && (!nextFile.path().equals(relative) || !next.files().contains(nextFile)))) {
                throw new IOException("Invalid retained operation authority");
            }
            operations.add(new Operation(relative, old, nextFile));
        }
        return operations;
    }

    /**
     * Resumable per index. If old/<index> already exists, an earlier run quarantined the file. The
     * target is published only while it is absent, so a rerun after publication goes straight to
     * verification.
     */
    private void apply(Path directory, int index, Operation operation) throws Exception {
        transaction(directory);
        Path target = path(operation.path(), true);
        Path quarantine = directory.resolve("old/" + index);
        if (operation.old() != null) {
            if (!FilesSafe.exists(quarantine)) {
                if (!FilesSafe.exists(target)) {
                    throw new IOException("An expected source disappeared; retained files need review");
                }
                transaction(directory);
                FilesSafe.moveNew(target, quarantine);
                checkpoint.reached("quarantined-" + index);
            }
            FilesSafe.require(quarantine, operation.old().size(), operation.old().sha512());
            // An old file restored at the target after quarantine is moved aside again.
            if (FilesSafe.exists(target) && matches(target, operation.old())) {
                // Up to 64 again/<index>-n slots are tried. Occupied slots must hold the old
                // content, and the first free slot receives the target. For example, with
                // again/3-0 and again/3-1 present, the target moves to again/3-2.
                int occurrence = 0;
                while (true) {
                    if (occurrence >= 64) {
                        throw new IOException("Too many repeated launcher restorations need review");
                    }
                    Path again = directory.resolve("again/" + index + "-" + occurrence++);
                    if (!FilesSafe.exists(again)) {
                        transaction(directory);
                        FilesSafe.moveNew(target, again);
                        FilesSafe.require(again, operation.old().size(), operation.old().sha512());
                        checkpoint.reached("recaptured-" + index);
                        break;
                    }
                    FilesSafe.require(again, operation.old().size(), operation.old().sha512());
                }
            }
        }
        if (operation.next() != null) {
            Path staging = directory.resolve("new/" + index);
            FilesSafe.require(staging, operation.next().size(), operation.next().sha512());
            if (!FilesSafe.exists(target)) {
                checkpoint.reached("before-publication-" + index);
                transaction(directory);
                // Case collisions are re-checked immediately before the new file appears at the
                // target.
                path(operation.path(), true);
                FilesSafe.publishNew(staging, target);
                checkpoint.reached("published-" + index);
            }
            FilesSafe.require(target, operation.next().size(), operation.next().sha512());
            // Equal content is not enough: the target must be the staged file itself, not a copy
            // placed by something else.
            if (!Files.isSameFile(staging, target)) throw new IOException("A foreign file occupies an update publication path; it was preserved");
        } else if (FilesSafe.exists(target)) {
            throw new IOException("A foreign file reappeared at a removed pack path; it was preserved");
        }
    }

    private boolean matches(Path path, Installed.Owned owned) throws Exception {
        return FilesSafe.regular(path).size() == owned.size()
                && FilesSafe.digest(path, owned.size()).equals(owned.sha512());
    }

    /**
     * Builds the full set of artifact names the operations could have produced: old/i, again/i-0
     * to again/i-63 and new/i, each with its expected content. Any other file in the staging
     * folders or the directory stops cleanup with everything kept. It returns early when an
     * earlier cleanup already removed the directory before pending was deleted.
     */
    private void cleanup(Path directory, List<Operation> operations) throws Exception {
        if (!FilesSafe.exists(directory)) return;
        transaction(directory);
        Map<Path, Installed.Owned> expected = new HashMap<>();
        for (int index = 0; index < operations.size(); index++) {
            Operation operation = operations.get(index);
            if (operation.old() != null) {
                expected.put(directory.resolve("old/" + index), operation.old());
                for (int duplicate = 0; duplicate < 64; duplicate++) {
                    expected.put(directory.resolve("again/" + index + "-" + duplicate), operation.old());
                }
            }
            if (operation.next() != null) expected.put(directory.resolve("new/" + index), operation.next());
        }
        for (String child : List.of("old", "new", "again")) {
            Path folder = directory.resolve(child);
            if (!FilesSafe.exists(folder)) continue;
            FilesSafe.directory(folder);
            try (var children = Files.newDirectoryStream(folder)) {
                for (Path artifact : children) {
                    Installed.Owned owned = expected.get(artifact);
                    if (owned == null) {
                        throw new IOException("Unknown files were found in retained update staging");
                    }
                    FilesSafe.require(artifact, owned.size(), owned.sha512());
                }
            }
        }
        try (var children = Files.newDirectoryStream(directory)) {
            for (Path child : children) {
                if (!Set.of("old", "new", "again").contains(child.getFileName().toString())) {
                    throw new IOException("Unknown transaction data was preserved");
                }
            }
        }
        // Each remaining artifact is verified again just before deletion, so only content
        // belonging to this transaction is removed.
        for (Map.Entry<Path, Installed.Owned> artifact : expected.entrySet()) {
            if (FilesSafe.exists(artifact.getKey())) {
                transaction(directory);
                FilesSafe.require(artifact.getKey(), artifact.getValue().size(), artifact.getValue().sha512());
                Files.delete(artifact.getKey());
            }
        }
        for (String child : List.of("old", "new", "again")) {
            if (FilesSafe.exists(directory.resolve(child))) Files.delete(directory.resolve(child));
        }
        Files.delete(directory);
        checkpoint.reached("staging-removed");
    }
}
