/*
 * Exercises AndroidObbDelivery directly, without the activity. It covers the cached version
 * policy, manifest verification, the size limit on small files, patch rebuilding and the checks on
 * a download. startStore loads the bundled settings and build GUID once, then starts one emptied
 * store that every test in the class shares. Each test that needs the store publishes its own
 * files first, and publishing rewrites the release manifest and the policy, so a test only depends
 * on what it last published. The helpers pass the bundled baseUrl and publicKey, and assertMessage
 * pins both the exception type and its exact message.
 */
package com.dorrelio.bootstrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/** The rules that the jobs rest on, against the bundled settings and the store stand-in. */
public class DeliveryTest {
    /**
     * Filled once in startStore from the bundled properties file, so every call here uses the
     * baseUrl and publicKey that the main assets ship.
     */
    private static final Properties SETTINGS = new Properties();
    /**
     * Read with readString, which keeps the text exactly as stored. Publish reads the same asset
     * the same way, so the manifest name and the GUID inside it match this string.
     */
    private static String guid;

    /**
     * A fresh folder for each test, deleted after it. Caches, targets, parts and patches go here,
     * so only the store folder carries over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startStore() throws Exception {
        try (InputStream input = new FileInputStream("src/main/assets/dorrelio-obb.properties")) {
            SETTINGS.load(input);
        }
        guid = Files.readString(Path.of("src/main/assets/unity_obb_guid"));
        // clear runs before start, so files and request lines from an earlier run are neither
        // served nor matched.
        StoreProcess.clear();
        StoreProcess.start();
    }

    @AfterClass
    public static void stopStore() throws Exception {
        StoreProcess.stop();
    }

    @Test
    public void versionPolicyNeverLowersTheCachedMinimum() throws Exception {
        // Publish requires an OBB argument and writes the policy next to that release, so a small
        // file is made; its content plays no part here.
        File obb = StoreProcess.obb("policy.obb", 10, 1);
        File cache = new File(folder.getRoot(), "policy");
        StoreProcess.publish("--min-version", "3", obb.getPath());
        // The first fetch with minimum 3 fills the cache and returns 3.
        assertEquals(3, minimumVersionCode(cache));
        byte[] cached = Files.readAllBytes(cache.toPath());
        // A newer policy with a lower minimum must not win: the result stays 3 and the cache file
        // stays byte for byte the same, so the cached minimum only rises.
        StoreProcess.publish("--min-version", "2", obb.getPath());
        assertEquals(3, minimumVersionCode(cache));
        assertArrayEquals(cached, Files.readAllBytes(cache.toPath()));
        // A minimum above the latest version (4 over 3) is refused as an invalid range.
        StoreProcess.publish("--min-version", "4", "--latest-version", "3", obb.getPath());
        assertMessage("Invalid APK version range", () -> minimumVersionCode(cache));
        // With the store down, the cached policy still answers 3. A cache that was never written
        // leaves nothing to fall back on, so that call fails.
        StoreProcess.stop();
        try {
            assertEquals(3, minimumVersionCode(cache));
            assertThrows(IOException.class, () -> minimumVersionCode(new File(folder.getRoot(), "none")));
        } finally {
            // Restarted in finally, so later tests still find a store even when an assertion above
            // fails.
            StoreProcess.start();
        }
    }

    @Test
    public void onlyAVerifiedManifestForThisBuildIsCached() throws Exception {
        File obb = StoreProcess.obb("manifest.obb", 1000, 2);
        StoreProcess.publish(obb.getPath());
        File published = new File(StoreProcess.FOLDER, "releases/" + guid + ".manifest");
        // Publish writes the envelope as two base64 lines, the payload and then its signature,
        // each ending in a newline.
        byte[] envelope = Files.readAllBytes(published.toPath());
        PublicKey key = AndroidObbDelivery.decodeKey(SETTINGS.getProperty("publicKey"));
        // Cutting the final newline that every envelope ends with is enough for it to be refused
        // as malformed.
        assertMessage("Invalid OBB manifest envelope",
            () -> AndroidObbDelivery.verifyManifest(Arrays.copyOf(envelope, envelope.length - 1), key, guid));
        // A correctly signed envelope is still refused when its guid is not this build's.
        assertMessage("Manifest belongs to a different Android build",
            () -> AndroidObbDelivery.verifyManifest(envelope, key, "00000000-0000-0000-0000-000000000000"));

        // Forges a payload by changing size=1000 to size=1001 and re-encoding it, while keeping
        // the old signature line, so the signature no longer fits.
        String[] lines = new String(envelope, StandardCharsets.US_ASCII).split("\n");
        String payload = new String(Base64.getDecoder().decode(lines[0]), StandardCharsets.US_ASCII);
        String forged = Base64.getEncoder().encodeToString(payload.replace("size=1000", "size=1001").getBytes());
        Files.writeString(published.toPath(), forged + "\n" + lines[1] + "\n");
        File target = new File(folder.getRoot(), "main.obb");
        File cache = new File(folder.getRoot(), "manifest");
        // prepare must fail on the signature and must leave no cache file behind.
        assertMessage("Invalid OBB manifest signature", () -> prepare(target, cache));
        assertFalse(cache.exists());

        // A broken cache gives way to the signed manifest, with the target already in place.
        Files.write(published.toPath(), envelope);
        Files.writeString(cache.toPath(), "broken");
        // The target already holds the published bytes when prepare runs with the junk cache.
        Files.copy(obb.toPath(), target.toPath());
        prepare(target, cache);
        // Raw bytes are compared, so the cache must hold the envelope exactly as served, not a
        // decoded payload.
        assertArrayEquals(envelope, Files.readAllBytes(cache.toPath()));
    }

    @Test
    public void smallFileStopsPastItsLimit() throws Exception {
        // The limit is inclusive: 36 bytes at a limit of 36 come back whole, and 37 fail.
        assertEquals(36, AndroidObbDelivery.smallFile(new ByteArrayInputStream(new byte[36]), 36).length);
        assertMessage("Profile or manifest exceeds its size limit",
            () -> AndroidObbDelivery.smallFile(new ByteArrayInputStream(new byte[37]), 36));
    }

    @Test
    public void applyPatchRefusesWhatDoesNotRebuildTheSignedFile() throws Exception {
        File base = folder.newFile("base.obb");
        // The base is the ten bytes 0 to 9. A copy of offset 0 and length 5 rebuilds "01234",
        // which fits both the length 5 and the given hash.
        Files.writeString(base.toPath(), "0123456789");
        File output = new File(folder.getRoot(), "rebuilt.obb");
        // SHA-256 of "01234".
        String hash = "c565fe03ca9b6242e01dfddefe9bba3d98b270e19cd02fd85ceaf75e2b25bf12";
        AndroidObbDelivery.applyPatch(base, patch("MOBBD001", 0, 5), output, 5, hash);
        // The same command behind a different magic is refused as not a patch.
        assertMessage("Invalid OBB patch",
            () -> AndroidObbDelivery.applyPatch(base, patch("MOBBD000", 0, 5), output, 5, hash));
        // Offset 8 plus length 3 ends at 11, past the 10-byte base, so the copy is refused.
        assertMessage("Patch reads outside the old OBB",
            () -> AndroidObbDelivery.applyPatch(base, patch("MOBBD001", 8, 3), output, 5, hash));
        // Copying 4 bytes rebuilds "0123", and the expected failure is the hash check.
        assertMessage("Rebuilt OBB failed SHA-256 verification",
            () -> AndroidObbDelivery.applyPatch(base, patch("MOBBD001", 0, 4), output, 5, hash));
        // Offset 1 with length 5 rebuilds "12345": the length is right but the bytes are wrong, so
        // only the hash catches it.
        assertMessage("Rebuilt OBB failed SHA-256 verification",
            () -> AndroidObbDelivery.applyPatch(base, patch("MOBBD001", 1, 5), output, 5, hash));
    }

    @Test
    public void downloadRefusesWhatTheManifestDidNotSign() throws Exception {
        File obb = StoreProcess.obb("download.obb", 2000, 3);
        StoreProcess.publish(obb.getPath());
        String hash = StoreProcess.sha256(obb);
        // The store serves the OBB as objects/<sha256>.obb. The partial download is
        // <sha256>.obb.part in the work folder passed to prepare, here the temporary root.
        Path object = new File(StoreProcess.FOLDER, "objects/" + hash + ".obb").toPath();
        byte[] data = Files.readAllBytes(obb.toPath());
        File part = new File(folder.getRoot(), hash + ".obb.part");
        File target = new File(folder.getRoot(), "main.obb");
        File cache = new File(folder.getRoot(), "manifest");
        // The store file is grown to 2010 bytes while 500 are already on disk. The resume request
        // bytes=500- then gets 206, and prepare must refuse it with that status.
        Files.write(object, Arrays.copyOf(data, 2010));
        Files.write(part.toPath(), Arrays.copyOf(data, 500));
        assertMessage("Unexpected download response: 206", () -> prepare(target, cache));
        Files.delete(part.toPath());
        // With no part on disk, the whole 2010-byte object is sent and must be stopped for passing
        // the signed 2000 bytes.
        assertMessage("Download exceeds the signed size", () -> prepare(target, cache));
        // deleteIfExists, because the failed attempt may or may not have left a part.
        Files.deleteIfExists(part.toPath());
        // Flipping one bit keeps the size at 2000 but changes the SHA-256.
        data[0] ^= 1;
        Files.write(object, data);
        assertMessage("Downloaded file failed SHA-256 verification", () -> prepare(target, cache));
        // After the hash failure, neither the part nor the target may remain.
        assertFalse(part.exists());
        assertFalse(target.exists());
    }

    @Test
    public void storeMustBeAnHttpsFolder() {
        // An http address is refused as an invalid profile, even though it names the local store's
        // port.
        assertMessage("Invalid Android OBB profile", () -> AndroidObbDelivery.minimumVersionCode(
            URI.create("http://localhost:8443/"), SETTINGS.getProperty("publicKey"), new File("none")));
    }

    private static long minimumVersionCode(File cache) throws Exception {
        // The cache argument is where the signed policy is kept between calls.
        return AndroidObbDelivery.minimumVersionCode(
            URI.create(SETTINGS.getProperty("baseUrl")), SETTINGS.getProperty("publicKey"), cache);
    }

    private void prepare(File target, File cache) throws Exception {
        // The temporary root is the work folder for .part files, and the progress callback ignores
        // every update.
        AndroidObbDelivery.prepare(URI.create(SETTINGS.getProperty("baseUrl")), SETTINGS.getProperty("publicKey"),
            guid, folder.getRoot(), target, cache, (downloaded, total) -> { });
    }

    /** A patch of one copy command. */
    private File patch(String magic, long offset, long length) throws IOException {
        File patch = folder.newFile();
        try (DataOutputStream output = new DataOutputStream(new FileOutputStream(patch))) {
            // The layout is the 8-byte magic, then command 2 with a big-endian offset and length,
            // then 0 to end. This matches the copy command that Publish.patch writes.
            output.writeBytes(magic);
            output.writeByte(2);
            output.writeLong(offset);
            output.writeLong(length);
            output.writeByte(0);
        }
        return patch;
    }

    private static void assertMessage(String expected, ThrowingRunnable call) {
        // assertThrows also accepts subclasses of IOException; the message must match exactly.
        assertEquals(expected, assertThrows(IOException.class, call).getMessage());
    }
}
