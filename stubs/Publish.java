/*
 * Stand-in for the publisher that fills the object store: it copies an expansion file into the
 * store's folder, writes a MOBBD001 patch from an older file when --base is given, and writes the
 * release manifest and the APK version policy, each signed with the stand-in publisher key in
 * stubs/publisher.p12 (it signs for this stand-in store only).
 * Usage: java stubs/Publish.java [--store DIR] [--base OLD.obb] [--min-version N]
 *        [--latest-version N] NEW.obb
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Publish {
    private static final int BLOCK = 1024;

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        int at = 0;
        while (at < args.length - 1
            && List.of("--store", "--base", "--min-version", "--latest-version").contains(args[at])) {
            options.put(args[at], args[at + 1]);
            at += 2;
        }
        if (at != args.length - 1) {
            System.err.println("Usage: stubs/publish [--store DIR] [--base OLD.obb] [--min-version N]"
                + " [--latest-version N] NEW.obb");
            System.exit(2);
        }
        Path store = Paths.get(options.getOrDefault("--store", "target/store"));
        byte[] next = Files.readAllBytes(Paths.get(args[at]));
        String guid = Files.readString(Paths.get("src/main/assets/unity_obb_guid"));
        String hash = sha256(next);
        write(store.resolve("objects/" + hash + ".obb"), next);
        String release = "guid=" + guid + "\nsize=" + next.length + "\nsha256=" + hash + "\n";
        if (options.containsKey("--base")) {
            byte[] base = Files.readAllBytes(Paths.get(options.get("--base")));
            byte[] patch = patch(base, next);
            String patchHash = sha256(patch);
            write(store.resolve("objects/" + patchHash + ".patch"), patch);
            release += "baseSize=" + base.length + "\nbaseSha256=" + sha256(base)
                + "\npatchSize=" + patch.length + "\npatchSha256=" + patchHash + "\n";
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(Paths.get("stubs", "publisher.p12").toFile())) {
            keys.load(input, password);
        }
        PrivateKey key = (PrivateKey) keys.getKey("publisher", password);
        write(store.resolve("releases/" + guid + ".manifest"), envelope(release, key));
        long minimum = Long.parseLong(options.getOrDefault("--min-version", "1"));
        Matcher versionCode = Pattern.compile("versionCode=\"(\\d+)\"")
            .matcher(Files.readString(Paths.get("src/main/AndroidManifest.xml")));
        long latest = options.containsKey("--latest-version")
            ? Long.parseLong(options.get("--latest-version"))
            : Math.max(minimum, versionCode.find() ? Long.parseLong(versionCode.group(1)) : 1L);
        write(store.resolve("client-policy.manifest"), envelope("kind=dorrelio-android-version\nminVersionCode="
            + minimum + "\nlatestVersionCode=" + latest + "\n", key));
    }

    /**
     * Copy commands for every run of at least one block that NEW keeps of OLD (found with a
     * rolling hash over NEW and extended forward byte by byte), literal commands for the rest.
     */
    static byte[] patch(byte[] base, byte[] next) throws IOException {
        Map<Long, Integer> blocks = new HashMap<>();
        for (int at = 0; at + BLOCK <= base.length; at += BLOCK) blocks.putIfAbsent(hash(base, at), at);
        long top = 1;
        for (int index = 1; index < BLOCK; index++) top *= 257;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeBytes("MOBBD001");
        int literal = 0;
        int at = 0;
        long rolling = next.length >= BLOCK ? hash(next, 0) : 0;
        while (at + BLOCK <= next.length) {
            Integer from = blocks.get(rolling);
            if (from != null && Arrays.equals(base, from, from + BLOCK, next, at, at + BLOCK)) {
                int length = BLOCK;
                while (at + length < next.length && from + length < base.length
                    && next[at + length] == base[from + length]) length++;
                literal(output, next, literal, at);
                output.writeByte(2);
                output.writeLong(from);
                output.writeLong(length);
                at += length;
                literal = at;
                if (at + BLOCK <= next.length) rolling = hash(next, at);
            } else {
                if (at + BLOCK < next.length) {
                    rolling = (rolling - (next[at] & 0xFF) * top) * 257 + (next[at + BLOCK] & 0xFF);
                }
                at++;
            }
        }
        literal(output, next, literal, next.length);
        output.writeByte(0);
        return bytes.toByteArray();
    }

    private static void literal(DataOutputStream output, byte[] data, int from, int to) throws IOException {
        if (to == from) return;
        output.writeByte(1);
        output.writeLong(to - from);
        output.write(data, from, to - from);
    }

    private static long hash(byte[] data, int from) {
        long value = 0;
        for (int index = 0; index < BLOCK; index++) value = value * 257 + (data[from + index] & 0xFF);
        return value;
    }

    private static byte[] envelope(String payload, PrivateKey key) throws Exception {
        byte[] bytes = payload.getBytes(StandardCharsets.US_ASCII);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(bytes);
        Base64.Encoder base64 = Base64.getEncoder();
        return (base64.encodeToString(bytes) + "\n" + base64.encodeToString(signer.sign()) + "\n")
            .getBytes(StandardCharsets.US_ASCII);
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static void write(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, data);
        System.out.println("wrote " + file + " (" + data.length + " bytes)");
    }
}
