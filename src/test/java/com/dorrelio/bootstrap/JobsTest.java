/*
 * Opens the loader activity through Robolectric as the launcher would, using OpenApp's open and
 * settle, and checks what the screen shows and whether the Unity activity starts. Before each
 * test, device adds a new external storage folder under target, then empties and restarts the
 * store; stopStore ends the store after the class. Each test publishes what it needs and opens the
 * app. It then runs the main thread until the loader finishes or shows Try again, and checks the
 * screen text, the store's request log or the OBB folder's bytes.
 */
package com.dorrelio.bootstrap;

import static com.dorrelio.host.OpenApp.find;
import static com.dorrelio.host.OpenApp.open;
import static com.dorrelio.host.OpenApp.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The jobs of the loader, opened as the launcher does, against the store and publisher stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Drops screen changes, for tests that only check the end state.
     */
    private static final Consumer<String> IGNORE = screen -> { };
    /**
     * The installed OBB's name in Android's main.<version>.<package>.obb form, for version 1;
     * assertions compare its bytes with the published file.
     */
    private static final String TARGET = "main.1.com.dorrelio.game.obb";

    @Before
    public void device() throws Exception {
        // Sends Robolectric's log to standard output, next to the store lines that StoreProcess
        // prints.
        ShadowLog.stream = System.out;
        File target = new File("target").getAbsoluteFile();
        // Each test gets its own external storage folder, so files from one test are not seen by
        // the next.
        ShadowEnvironment.addExternalDir(Files.createTempDirectory(target.toPath(), "device").toString());
        StoreProcess.clear();
        // start does nothing if a store is already running, so clear empties the served folder in
        // place.
        StoreProcess.start();
    }

    @AfterClass
    public static void stopStore() throws Exception {
        StoreProcess.stop();
    }

    @Test
    public void openingShowsTheLoadingScreen() throws Exception {
        List<String> screens = new ArrayList<>();
        Activity app = open(screens::add);
        // open records the first screen right after create, before the main thread runs anything
        // posted, so it is still the indeterminate checking state.
        assertEquals("Checking game files… | bar indeterminate", screens.get(0));
        assertEquals("Dorrelio", app.getApplicationInfo().loadLabel(app.getPackageManager()));
        assertNotNull(find(app, ImageView.class).getDrawable());
        // Nothing was published, so settle runs the loader until it ends on Try again, as in the
        // Turkish test.
        settle(app, IGNORE);
    }

    @Test
    @Config(qualifiers = "tr")
    public void turkishLocaleGivesTurkishText() throws Exception {
        List<String> screens = new ArrayList<>();
        Activity app = open(screens::add);
        assertEquals("Oyun dosyaları kontrol ediliyor… | bar indeterminate", screens.get(0));
        // The " | Try again shown" suffix comes from OpenApp.screen, so it stays in English; the
        // button's own Turkish text is checked below.
        assertEquals("Oyun dosyaları hazırlanamadı. Bağlantıyı ve boş alanı kontrol et. | bar 0%"
            + " | Try again shown", settle(app, IGNORE));
        assertEquals("Tekrar dene", find(app, Button.class).getText());
    }

    @Test
    public void outdatedApkIsStoppedBeforeTheObbFolder() throws Exception {
        // Minimum 2 is above version 1, the version in TARGET's name, so the loader must stop at
        // the policy.
        StoreProcess.publish("--min-version", "2", StoreProcess.obb("v1.obb", 1000, 1).getPath());
        Activity app = open(IGNORE);
        assertEquals("This APK version is out of date. Download and install the latest version. | bar 0%"
            + " | Try again shown", settle(app, IGNORE));
        String[] obbFolder = app.getObbDir().list();
        // list gives null when the folder was never made, so both null and empty show that no OBB
        // work began.
        assertTrue(Arrays.toString(obbFolder), obbFolder == null || obbFolder.length == 0);
    }

    @Test
    public void firstStartDownloadsTheObbAndStartsTheGame() throws Exception {
        File obb = StoreProcess.obb("v1.obb", 300_000, 1);
        StoreProcess.publish(obb.getPath());
        List<String> screens = new ArrayList<>();
        Activity app = open(screens::add);
        settle(app, screens::add);
        // 300,000 bytes are shown as 0.3 MB, and the last download screen must reach 100%.
        assertTrue(screens.toString(), screens.contains("Downloading game files · 0.3 / 0.3 MB | bar 100%"));
        assertGameStarted(app);
        File installed = new File(app.getObbDir(), TARGET);
        assertArrayEquals(Files.readAllBytes(obb.toPath()), Files.readAllBytes(installed.toPath()));
    }

    @Test
    public void brokenDownloadResumesWithRange() throws Exception {
        File obb = StoreProcess.obb("v1.obb", 300_000, 1);
        StoreProcess.publish(obb.getPath());
        File obbFolder = RuntimeEnvironment.getApplication().getObbDir();
        // A 100,000-byte prefix is placed under the name of a partial download, so the loader must
        // resume from it.
        Files.write(new File(obbFolder, StoreProcess.sha256(obb) + ".obb.part").toPath(),
            Arrays.copyOf(Files.readAllBytes(obb.toPath()), 100_000));
        Activity app = open(IGNORE);
        settle(app, IGNORE);
        assertGameStarted(app);
        // requests waits for a 206 line, because lines reach the log through a reader thread after
        // the client already has its response.
        assertTrue(StoreProcess.requests("206").contains(".obb Range bytes=100000- -> 206"));
        assertArrayEquals(Files.readAllBytes(obb.toPath()), Files.readAllBytes(new File(obbFolder, TARGET).toPath()));
    }

    @Test
    public void laterStartNeedsNoStore() throws Exception {
        StoreProcess.publish(StoreProcess.obb("v1.obb", 300_000, 1).getPath());
        Activity first = open(IGNORE);
        settle(first, IGNORE);
        assertGameStarted(first);
        StoreProcess.stop();
        // The store is stopped, so this second start can only succeed from what the first run left
        // on the device.
        Activity app = open(IGNORE);
        settle(app, IGNORE);
        assertGameStarted(app);
    }

    @Test
    public void updateRebuildsFromPatchAndRemovesTheOldObb() throws Exception {
        File old = StoreProcess.obb("v1.obb", 300_000, 1);
        File next = StoreProcess.obb("v2.obb", 320_000, 1);
        // Both files come from seed 1, so the new file's first 300,000 bytes equal the old one.
        // Overwriting its first 7 bytes adds a change that the patch must carry as literal bytes.
        Files.write(next.toPath(), "changed".getBytes(), StandardOpenOption.WRITE);
        // --base makes Publish write a patch from old to next and add the base and patch sizes and
        // hashes to the manifest.
        StoreProcess.publish("--base", old.getPath(), next.getPath());
        File obbFolder = RuntimeEnvironment.getApplication().getObbDir();
        // An .obb that an older APK left in the folder.
        File previous = new File(obbFolder, "main.0.com.dorrelio.game.obb");
        // The test expects the loader to rebuild from this file and then delete it.
        Files.copy(old.toPath(), previous.toPath());
        Activity app = open(IGNORE);
        settle(app, IGNORE);
        assertGameStarted(app);
        String requests = StoreProcess.requests(".patch");
        assertTrue(requests, requests.contains(".patch -> 200"));
        // The patch is fetched with 200, and no request names the full new .obb, so the rebuilt
        // file came from the patch.
        assertFalse(requests, requests.contains(StoreProcess.sha256(next) + ".obb"));
        assertArrayEquals(Files.readAllBytes(next.toPath()), Files.readAllBytes(new File(obbFolder, TARGET).toPath()));
        assertFalse(previous.exists());
    }

    @Test
    public void failureOffersTryAgainWhichRunsItAllAgain() throws Exception {
        // With no store running the first run fails. The store is then started and published to
        // before the tap, so Try again must redo the whole run in the same activity.
        StoreProcess.stop();
        Activity app = open(IGNORE);
        assertEquals("Could not prepare the game files. Check your connection and free space. | bar 0%"
            + " | Try again shown", settle(app, IGNORE));
        StoreProcess.start();
        StoreProcess.publish(StoreProcess.obb("v1.obb", 1000, 1).getPath());
        find(app, Button.class).performClick();
        settle(app, IGNORE);
        assertGameStarted(app);
    }

    private static void assertGameStarted(Activity app) {
        // The loader finishes itself once it has started the game, and the next started intent
        // must name the Unity activity.
        assertTrue(app.isFinishing());
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), game.getComponent().getClassName());
    }
}
