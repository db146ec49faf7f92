/*
 * Reuses, patches or downloads a large expansion file from an HTTPS object store, trusting only
 * manifests signed with a bundled RSA key. A manifest is a three-line envelope of base64 payload,
 * base64 SHA256withRSA signature and an empty tail, and its payload is a properties file. Verified
 * envelopes are cached on disk. prepare first checks whether the target already matches the signed
 * size and SHA-256. Otherwise it tries to rebuild the file from an older .obb with a signed patch,
 * and otherwise downloads the whole file with resume. Every written file is staged under a
 * temporary name and moved into place atomically only after its hash matches.
 */
package com.dorrelio.bootstrap;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

final class AndroidObbDelivery {
    /**
     * Invoked on the downloading thread, at most once per whole percent of progress.
     */
    interface Progress { void update(long downloaded, long total); }
    static final String GUID_PATTERN = "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}";
    private static final String HASH_PATTERN = "[0-9a-f]{64}";
    /**
     * Caps every envelope read from the cache or the network, as well as the bundled properties.
     */
    static final int MANIFEST_LIMIT = 16 * 1024;
    private static final int BUFFER_SIZE = 256 * 1024;

    /**
     * Never returns a minimum lower than a verified cached one. For example, cached 40 and remote
     * 38 returns 40 and leaves the cache alone, while remote 45 is cached and returned. If the
     * fetch fails, the cached value is used when one exists.
     */
    static long minimumVersionCode(URI objectStore, String encodedTrustedKey, File cachedPolicy)
        throws Exception {
        requireHttps(objectStore);
        PublicKey publicKey = decodeKey(encodedTrustedKey);
        long cachedVersion = 0L;
        // cachedVersion stays 0 when no usable cache exists, because positiveLong never yields 0.
        if (cachedPolicy.isFile() && cachedPolicy.length() <= MANIFEST_LIMIT) {
            try {
                cachedVersion = versionPolicy(Files.readAllBytes(cachedPolicy.toPath()), publicKey);
            } catch (IOException | GeneralSecurityException | IllegalArgumentException ignored) {
                // A rejected cached policy must never prevent discovery of a newer signed one.
            }
        }
        byte[] remotePolicy;
        try {
            remotePolicy = fetchManifest(
                objectStore.resolve("client-policy.manifest")
            );
        } catch (IOException exception) {
            if (cachedVersion != 0L) return cachedVersion;
            throw exception;
        }
        long remoteVersion = versionPolicy(remotePolicy, publicKey);
        // A lower remote minimum is not cached, so a rolled-back policy cannot lower the stored
        // floor.
        if (remoteVersion < cachedVersion) return cachedVersion;
        cacheManifest(cachedPolicy, remotePolicy);
        return remoteVersion;
    }

    /**
     * Requires the policy kind and two positive version codes with latest >= minimum; only the
     * minimum is returned.
     */
    private static long versionPolicy(byte[] manifest, PublicKey trustedKey)
        throws IOException, GeneralSecurityException {
        Properties policy = verifiedProperties(manifest, trustedKey);
        if (!"dorrelio-android-version".equals(policy.getProperty("kind"))) {
            throw new IOException("Invalid APK version policy");
        }
        long minimum = positiveLong(policy, "minVersionCode");
        long latest = positiveLong(policy, "latestVersionCode");
        if (latest < minimum) throw new IOException("Invalid APK version range");
        return minimum;
    }

    /**
     * Order matters: manifest verification comes first, then the already-valid check, then the
     * patch attempt, then the full download as the last resort.
     */
    static void prepare(URI objectStore, String encodedTrustedKey, String expectedGuid,
                        File obbDirectory, File targetObb, File cachedManifest,
                        Progress progress) throws Exception {
        requireHttps(objectStore);
        if (!expectedGuid.matches(GUID_PATTERN)) throw new IOException("Invalid Unity OBB GUID");
        Properties manifest = manifest(
            objectStore, decodeKey(encodedTrustedKey), expectedGuid, cachedManifest
        );
        long size = positiveLong(manifest, "size");
        String expectedHash = hashProperty(manifest, "sha256");
        // Hashing the existing file avoids any network transfer when it is already correct.
        if (matches(targetObb, size, expectedHash)) return;

        // Once baseSha256 is present, all four patch fields are required; a missing or malformed
        // one throws instead of falling back to a full download.
        if (manifest.containsKey("baseSha256")) {
            long baseSize = positiveLong(manifest, "baseSize");
            String baseHash = hashProperty(manifest, "baseSha256");
            long patchSize = positiveLong(manifest, "patchSize");
            String patchHash = hashProperty(manifest, "patchSha256");
            File[] candidates = obbDirectory.listFiles();
            // A patch is only used when it is smaller than the full file.
            if (candidates != null && patchSize < size) {
                for (File candidate : candidates) {
                    // Any .obb matching the signed base size and hash qualifies, including the
                    // target file itself if it holds the old content.
                    if (!candidate.getName().endsWith(".obb")
                        || !matches(candidate, baseSize, baseHash)) continue;
                    // Temporary names derive from hashes, so a partial patch from an earlier
                    // attempt is resumed or revalidated.
                    File patch = new File(obbDirectory, patchHash + ".patch.part");
                    File replacement = new File(obbDirectory, expectedHash + ".obb.rebuild");
                    try {
                        download(objectStore, patchHash + ".patch", patch, patchSize, patchHash, progress);
                        applyPatch(candidate, patch, replacement, size, expectedHash);
                        activate(replacement, targetObb);
                    } finally {
                        // Runs on success and failure; after a successful activate the file no
                        // longer exists, so nothing is deleted.
                        Files.deleteIfExists(replacement.toPath());
                    }
                    // The patch file is removed only after success; on failure the exception
                    // propagates and it stays for the next attempt.
                    patch.delete();
                    // The old base is removed unless it is the target, which now holds the new
                    // content.
                    if (!candidate.equals(targetObb)) candidate.delete();
                    return;
                }
            }
        }

        File download = new File(obbDirectory, expectedHash + ".obb.part");
        download(objectStore, expectedHash + ".obb", download, size, expectedHash, progress);
        activate(download, targetObb);
    }

    private static Properties manifest(URI objectStore,
                                       PublicKey trustedKey,
                                       String expectedGuid,
                                       File cachedManifest) throws Exception {
        // A verified cache wins without any network request.
        if (cachedManifest.isFile() && cachedManifest.length() <= MANIFEST_LIMIT) {
            try {
                return verifyManifest(
                    Files.readAllBytes(cachedManifest.toPath()), trustedKey, expectedGuid
                );
            } catch (IOException | GeneralSecurityException | IllegalArgumentException ignored) {
                // A partial or rolled-back cache file must not prevent re-download.
            }
        }
        byte[] remote = fetchManifest(
            objectStore.resolve("releases/" + expectedGuid + ".manifest")
        );
        Properties verified = verifyManifest(remote, trustedKey, expectedGuid);
        // Only an envelope that passed verification is written to the cache.
        cacheManifest(cachedManifest, remote);
        return verified;
    }

    /**
     * Only a 200 response is accepted; redirects are disabled in connect, so a 3xx response also
     * throws.
     */
    private static byte[] fetchManifest(URI url) throws IOException {
        HttpURLConnection connection = connect(url);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("Manifest HTTP " + connection.getResponseCode());
            }
            try (InputStream input = connection.getInputStream()) {
                return smallFile(input, MANIFEST_LIMIT);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The temporary file sits next to the destination so the atomic move stays on one file system.
     */
    private static void cacheManifest(File destination, byte[] envelope) throws IOException {
        File temporary = new File(destination.getPath() + ".tmp");
        Files.write(temporary.toPath(), envelope);
        activate(temporary, destination);
    }

    static Properties verifyManifest(byte[] envelope,
                                     PublicKey trustedKey,
                                     String expectedGuid) throws Exception {
        Properties verified = verifiedProperties(envelope, trustedKey);
        // Binding to the GUID stops a validly signed manifest for another build from being
        // accepted.
        if (!expectedGuid.equals(verified.getProperty("guid"))) {
            throw new IOException("Manifest belongs to a different Android build");
        }
        return verified;
    }

    private static Properties verifiedProperties(byte[] envelope,
                                                 PublicKey trustedKey)
        throws IOException, GeneralSecurityException {
        // The -1 limit keeps trailing empty strings, so "P\nS\n" yields ["P","S",""]. The envelope
        // must therefore end with exactly one newline after the signature.
        String[] lines = new String(envelope, StandardCharsets.US_ASCII).split("\n", -1);
        if (lines.length != 3 || !lines[2].isEmpty()) {
            throw new IOException("Invalid OBB manifest envelope");
        }
        // Malformed base64 throws IllegalArgumentException, which the cache readers catch.
        byte[] payload = Base64.getDecoder().decode(lines[0]);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(trustedKey);
        // The signature covers the decoded payload bytes, not the base64 text.
        verifier.update(payload);
        if (!verifier.verify(Base64.getDecoder().decode(lines[1]))) {
            throw new IOException("Invalid OBB manifest signature");
        }
        Properties verified = new Properties();
        verified.load(new ByteArrayInputStream(payload));
        return verified;
    }

    private static void requireHttps(URI value) throws IOException {
        if (!"https".equals(value.getScheme()) || value.getHost() == null
            || value.getUserInfo() != null || value.getQuery() != null
            || value.getFragment() != null || !value.getPath().endsWith("/")) {
            throw new IOException("Invalid Android OBB profile");
        }
    }

    static PublicKey decodeKey(String encodedTrustedKey)
        throws GeneralSecurityException {
        // Expects base64 of an X.509 SubjectPublicKeyInfo RSA key.
        return KeyFactory.getInstance("RSA").generatePublic(
            new X509EncodedKeySpec(Base64.getDecoder().decode(encodedTrustedKey))
        );
    }

    static byte[] smallFile(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // Throws as soon as the total would pass the limit; with limit 36, 36 bytes pass and
            // 37 throw.
            if (read > limit - output.size()) {
                throw new IOException("Profile or manifest exceeds its size limit");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static long positiveLong(Properties properties, String key) throws IOException {
        String value = properties.getProperty(key, "");
        // Allows 1 to 12 digits with no leading zero, so 0, signs and missing keys are rejected
        // and parseLong cannot overflow.
        if (!value.matches("[1-9][0-9]{0,11}")) {
            throw new IOException("Invalid manifest field: " + key);
        }
        return Long.parseLong(value);
    }

    private static String hashProperty(Properties properties, String key) throws IOException {
        String value = properties.getProperty(key, "");
        // Only lowercase hex is accepted, matching the output of hex.
        if (!value.matches(HASH_PATTERN)) {
            throw new IOException("Invalid manifest field: " + key);
        }
        return value;
    }

    private static HttpURLConnection connect(URI location) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) location.toURL().openConnection();
        // Redirects are refused rather than followed to another location.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        // Identity encoding keeps transferred byte counts equal to file offsets, which the Range
        // resume depends on.
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    private static void download(URI objectStore, String objectName, File target, long size,
                                 String expectedHash, Progress progress) throws Exception {
        // A partial file left by an earlier attempt is resumed from its current length.
        long existing = target.length();
        // A partial file already at or past the signed size is kept if valid and otherwise
        // restarted.
        if (existing >= size) {
            if (matches(target, size, expectedHash)) return;
            Files.delete(target.toPath());
            existing = 0L;
        }
        HttpURLConnection connection =
            connect(objectStore.resolve("objects/" + objectName));
        try {
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int response = connection.getResponseCode();
            // A 200 response carries the whole object, so writing restarts from byte 0 in
            // non-append mode.
            if (response == 200) {
                existing = 0L;
            } else if (response != 206 || existing == 0L
                || !(("bytes " + existing + "-" + (size - 1) + "/" + size)
                .equals(connection.getHeaderField("Content-Range")))) {
                throw new IOException("Unexpected download response: " + response);
            }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(target, existing > 0)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                long downloaded = existing;
                int lastPercent = -1;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // Stops before writing past the signed size.
                    if (read > size - downloaded) {
                        throw new IOException("Download exceeds the signed size");
                    }
                    output.write(buffer, 0, read);
                    downloaded += read;
                    int percent = (int) (downloaded * 100 / size);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress.update(downloaded, size);
                    }
                }
                // Flushed to disk before the hash check and the atomic move.
                output.getFD().sync();
                if (downloaded != size) throw new IOException("Download incomplete");
            }
        } finally {
            connection.disconnect();
        }
        if (!matches(target, size, expectedHash)) {
            // A bad file is deleted so the next attempt starts from zero.
            Files.delete(target.toPath());
            throw new IOException("Downloaded file failed SHA-256 verification");
        }
    }

    /**
     * The patch starts with the magic MOBBD001 and continues with commands until a 0 opcode.
     * Opcode 1 is a big-endian long length followed by that many literal bytes; opcode 2 is a long
     * source offset and a long length copied from base. After the 0 opcode the patch must be at
     * its end, the output must be exactly resultSize, and the SHA-256 must match.
     */
    static void applyPatch(File base, File patchFile, File output, long resultSize,
                           String resultHash) throws Exception {
        byte[] buffer = new byte[BUFFER_SIZE];
        byte[] magic = new byte[8];
        try (RandomAccessFile oldFile = new RandomAccessFile(base, "r");
             DataInputStream patch = new DataInputStream(
                 new BufferedInputStream(new FileInputStream(patchFile), BUFFER_SIZE));
             FileOutputStream rebuilt = new FileOutputStream(output)) {
            patch.readFully(magic);
            if (!new String(magic, StandardCharsets.US_ASCII).equals("MOBBD001")) {
                throw new IOException("Invalid OBB patch");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long written = 0L;
            for (int operation; (operation = patch.readUnsignedByte()) != 0; ) {
                long sourceOffset = operation == 2 ? patch.readLong() : 0L;
                long length = patch.readLong();
                // The bound keeps the total output from ever exceeding resultSize.
                if (length <= 0 || length > resultSize - written) {
                    throw new IOException("Invalid OBB patch length");
                }
                if (operation == 2) {
                    // The check is written as a subtraction to avoid overflowing sourceOffset +
                    // length.
                    if (sourceOffset < 0 || length > oldFile.length() - sourceOffset) {
                        throw new IOException("Patch reads outside the old OBB");
                    }
                    oldFile.seek(sourceOffset);
                } else if (operation != 1) {
                    throw new IOException("Unknown OBB patch command");
                }
                written += length;
                while (length > 0) {
                    int chunk = (int) Math.min(BUFFER_SIZE, length);
                    if (operation == 2) oldFile.readFully(buffer, 0, chunk);
                    else patch.readFully(buffer, 0, chunk);
                    // Hashing during writing avoids a second pass over the rebuilt file.
                    digest.update(buffer, 0, chunk);
                    rebuilt.write(buffer, 0, chunk);
                    length -= chunk;
                }
            }
            if (written != resultSize || patch.read() != -1
                || !hex(digest.digest()).equals(resultHash)) {
                throw new IOException("Rebuilt OBB failed SHA-256 verification");
            }
            rebuilt.getFD().sync();
        }
    }

    private static boolean matches(File candidate, long expectedSize, String expectedHash)
        throws Exception {
        // The cheap size check comes before hashing a file of the wrong size.
        if (!candidate.isFile() || candidate.length() != expectedSize) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(candidate)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        return hex(digest.digest()).equals(expectedHash);
    }

    private static String hex(byte[] value) {
        // Each byte becomes two lowercase hex characters, high nibble first; 0xAB gives "ab".
        char[] chars = new char[value.length * 2];
        for (int index = 0; index < value.length; index++) {
            int current = value[index] & 0xFF;
            chars[index * 2] = "0123456789abcdef".charAt(current >>> 4);
            chars[index * 2 + 1] = "0123456789abcdef".charAt(current & 0xF);
        }
        return new String(chars);
    }

    private static void activate(File temporary, File target) throws IOException {
        // The temporary file always lives in the target's directory, so the replacing move can be
        // atomic.
        Files.move(temporary.toPath(), target.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
