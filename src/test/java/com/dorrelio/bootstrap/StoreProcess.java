/*
 * Runs the object store and the publisher as child Java processes of the running JVM, sharing
 * target/test-store. start launches the store and waits for its banner line. A daemon thread then
 * copies each later output line to System.out and to REQUESTS, which requests reads under the same
 * lock. stop ends the process and clears server so that start can run again. publish runs the
 * publisher to completion, and obb and sha256 make the input files and their object names.
 */
package com.dorrelio.bootstrap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

/**
 * Runs the object store stand-in as its own process on the bundled port, serving
 * target/test-store, and the publisher stand-in into that folder; keeps the store's request lines.
 */
final class StoreProcess {
    /**
     * A relative path, like the stub paths below, so these only resolve when run from the project
     * root.
     */
    static final File FOLDER = new File("target/test-store");
    /**
     * Guarded by its own monitor, because the reader thread appends while tests read.
     */
    private static final List<String> REQUESTS = new ArrayList<>();
    /**
     * null while no store runs; start and stop check it, so a second call of either does nothing.
     */
    private static Process server;

    private StoreProcess() {
    }

    static void start() throws IOException {
        if (server != null) return;
        // The store runs as a single-file source program, with port and folder as its two
        // arguments.
        server = new ProcessBuilder(java(), "stubs/ObjectStore.java", "8443", FOLDER.getPath())
            .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the store's first line. A different line, such as a merged error trace, or
        // the end of output means it did not start.
        String first = output.readLine();
        if (first == null || !first.startsWith("Object store serving")) {
            throw new IOException("The object store did not start: " + first);
        }
        // The banner was already read above, so only later lines reach REQUESTS.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = output.readLine()) != null; ) {
                    System.out.println("store: " + line);
                    synchronized (REQUESTS) {
                        REQUESTS.add(line);
                    }
                }
            } catch (IOException ignored) {
                // The store was stopped.
            }
        });
        // A daemon, so a reader still blocked on output does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    static void stop() throws InterruptedException {
        if (server == null) return;
        server.destroy();
        // Waits until the process has ended, so a following start does not meet the old store on
        // the same port.
        server.waitFor();
        server = null;
    }

    /** Empties the store's folder and forgets its requests. */
    static void clear() throws IOException {
        if (FOLDER.exists()) {
            try (Stream<Path> files = Files.walk(FOLDER.toPath())) {
                // Reverse order puts children before their folder, so each folder is empty when
                // deleted; the root folder goes too.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        synchronized (REQUESTS) {
            REQUESTS.clear();
        }
    }

    /** The request lines that the store printed so far, waiting a moment for one naming part. */
    static String requests(String part) throws InterruptedException {
        // Polls up to 50 times, 20 ms apart, about one second in all. It returns the whole log
        // even if part never shows, leaving the check to the caller.
        for (int tries = 0; tries < 50; tries++) {
            synchronized (REQUESTS) {
                if (REQUESTS.stream().anyMatch(line -> line.contains(part))) break;
            }
            Thread.sleep(20);
        }
        synchronized (REQUESTS) {
            return String.join("\n", REQUESTS);
        }
    }

    static void publish(String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of(java(), "stubs/Publish.java", "--store", FOLDER.getPath()));
        command.addAll(List.of(arguments));
        // The output is discarded and only the exit status is checked, so a failure reports just
        // the command.
        Process publisher = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (publisher.waitFor() != 0) throw new IOException("Publishing failed: " + command);
    }

    /** Writes an expansion file of size pseudo-random bytes under target/ and returns it. */
    static File obb(String name, int size, long seed) throws IOException {
        byte[] data = new byte[size];
        // The same seed gives the same byte sequence, so files are reproducible, and two files
        // from one seed share their leading bytes.
        new Random(seed).nextBytes(data);
        File file = new File("target", name);
        Files.write(file.toPath(), data);
        return file;
    }

    static String sha256(File file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    }

    private static String java() {
        // Uses the running JVM's own java, so the child processes use the same Java as the tests.
        return System.getProperty("java.home") + "/bin/java";
    }
}
