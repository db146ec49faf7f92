/*
 * Shows a full-screen loading screen that makes sure the Unity expansion file for the installed
 * APK version is in place before the game activity starts. onCreate builds the views in code and
 * calls startDownload. startDownload runs on a background thread: it reads bundled configuration
 * assets, asks AndroidObbDelivery for the signed minimum version, then asks it to reuse, patch or
 * download the expansion file while posting progress to the UI thread. On success it launches the
 * activity named by the unityActivity property and finishes. On failure showMessage reveals the
 * retry button, which runs the same sequence again.
 */
package com.dorrelio.bootstrap;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

public final class AndroidObbActivity extends Activity {
    private TextView message;
    private ProgressBar progress;
    private Button retry;
    /**
     * Decided once in onCreate and used to pick every user-facing string.
     */
    private boolean turkish;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Only the first locale's language code counts, so a "tr-TR" locale gives true.
        turkish = getResources().getConfiguration().getLocales().get(0).getLanguage().equals("tr");
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF111B25);
        // A missing or unreadable background asset is only logged, and the screen keeps its solid
        // colour.
        try (InputStream stream = getAssets().open("dorrelio-obb-background.png")) {
            ImageView background = new ImageView(this);
            background.setScaleType(ImageView.ScaleType.CENTER_CROP);
            background.setImageBitmap(BitmapFactory.decodeStream(stream));
            root.addView(background, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        } catch (IOException exception) {
            Log.w("Milim2Obb", "Download background unavailable", exception);
        }
        LinearLayout column = new LinearLayout(this);
        column.setGravity(Gravity.CENTER);
        column.setOrientation(LinearLayout.VERTICAL);
        // Converts 32 dp to pixels; at density 2.0 this gives 64 px of padding.
        int padding = (int) (32 * getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, padding);
        message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(18);
        message.setTextColor(0xFFFFFFFF);
        message.setShadowLayer(6, 0, 2, 0xFF000000);
        column.addView(message);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        column.addView(progress, MATCH_PARENT, WRAP_CONTENT);
        retry = new Button(this);
        retry.setText(turkish ? "Tekrar dene" : "Try again");
        retry.setOnClickListener(v -> startDownload());
        column.addView(retry);
        root.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        // Must come after the views exist, because startDownload sets message, progress and retry
        // immediately.
        startDownload();
    }

    private void startDownload() {
        // Hiding the button means it cannot be clicked again while this worker thread runs.
        retry.setVisibility(View.GONE);
        progress.setIndeterminate(true);
        message.setText(turkish ? "Oyun dosyaları kontrol ediliyor…" : "Checking game files…");
        new Thread(() -> {
            try {
                Properties properties = new Properties();
                properties.load(new ByteArrayInputStream(
                    asset("dorrelio-obb.properties", AndroidObbDelivery.MANIFEST_LIMIT)));
                // At most 36 bytes are accepted, the exact length of a lowercase hyphenated GUID;
                // a 37-byte file such as one ending in a newline makes smallFile throw.
                String expected = new String(asset("unity_obb_guid", 36), StandardCharsets.US_ASCII);
                if (!expected.matches(AndroidObbDelivery.GUID_PATTERN)) {
                    throw new IOException("Invalid Unity expansion ID");
                }
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // getLongVersionCode exists from API 28; older devices fall back to the int
                // versionCode.
                long apkVersion = Build.VERSION.SDK_INT >= 28
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
                URI baseUrl = URI.create(properties.getProperty("baseUrl"));
                String publicKey = properties.getProperty("publicKey");
                // The cached policy file lets a start without network still enforce the last
                // verified minimum.
                long minimumVersion = AndroidObbDelivery.minimumVersionCode(
                    baseUrl,
                    publicKey,
                    new File(getFilesDir(), "obb-client-policy.manifest")
                );
                // An outdated APK stops here, before the OBB directory is touched.
                if (apkVersion < minimumVersion) {
                    runOnUiThread(() -> showMessage(turkish
                        ? "Bu APK sürümü eski. Yeni sürümü indirip kur."
                        : "This APK version is out of date. Download and install the latest version."));
                    return;
                }
                File directory = getObbDir();
                // The condition groups as: null, or (not a directory and cannot be created).
                if (directory == null || !directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Cannot open Android OBB directory");
                }
                // Follows the main expansion naming, so version code 42 gives
                // "main.42.<package>.obb".
                File target = new File(directory, "main." + apkVersion + "." + getPackageName() + ".obb");
                // The manifest cache is keyed by the GUID, so each build keeps its own verified
                // manifest.
                AndroidObbDelivery.prepare(
                    baseUrl,
                    publicKey,
                    expected,
                    directory,
                    target,
                    new File(getFilesDir(), "obb-" + expected + ".manifest"),
                    (downloaded, total) -> runOnUiThread(() -> {
                        // Callbacks posted from the worker thread can arrive after the activity
                        // has gone away.
                        if (isFinishing() || isDestroyed()) return;
                        progress.setIndeterminate(false);
                        // total is a positive signed size; 250 MB of 1000 MB gives 25.
                        progress.setProgress((int) (downloaded * 100 / total));
                        message.setText(String.format(Locale.getDefault(),
                            turkish ? "Oyun dosyaları indiriliyor · %.1f / %.1f MB"
                                    : "Downloading game files · %.1f / %.1f MB",
                            downloaded / 1_000_000.0, total / 1_000_000.0));
                    })
                );
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    startActivity(new Intent()
                        .setClassName(getPackageName(), properties.getProperty("unityActivity")));
                    finish();
                });
            } catch (Exception exception) {
                // Every exception ends up here, including runtime ones such as URI.create failing
                // on a missing or malformed baseUrl.
                Log.e("Milim2Obb", "Could not prepare Unity expansion", exception);
                runOnUiThread(() -> showMessage(turkish
                    ? "Oyun dosyaları hazırlanamadı. Bağlantıyı ve boş alanı kontrol et."
                    : "Could not prepare the game files. Check your connection and free space."));
            }
        }, "Dorrelio-OBB").start();
    }

    private void showMessage(String text) {
        // The worker thread may call this after the activity has finished, so the views are left
        // alone in that case.
        if (isFinishing() || isDestroyed()) return;
        progress.setIndeterminate(false);
        message.setText(text);
        retry.setVisibility(View.VISIBLE);
    }

    /**
     * Reads a bundled asset through smallFile, which throws if the asset exceeds limit bytes.
     */
    private byte[] asset(String name, int limit) throws IOException {
        try (InputStream stream = getAssets().open(name)) {
            return AndroidObbDelivery.smallFile(stream, limit);
        }
    }
}
