/*
 * Each test lays out a patch host as plain files in a temporary folder, passes its file URI to the
 * launcher through the patchBase extra, and then reads what the launcher leaves on screen and on
 * disk. publish writes host files with a manifest of CRC, size and path lines; installHost copies
 * them into the game folder to stand for a finished install. launch, settle and until pump the
 * main looper until the launcher finishes or stops to wait on the player, and press clicks a
 * button by its label and waits again. The fields are set anew for every test, and activity always
 * points at the launcher of the latest launch.
 */
package online.selderen.wyd;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

// Jobs 1 to 10 and 14: the launcher as its intent starts it, with the real patcher and a patch
// host in a folder of the test's own.
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest
{
    /**
     * Each test gets an empty folder for its host, and the rule deletes it after the test.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * host is served to the launcher; game is where the launcher keeps the installed data, under
     * the external files folder.
     */
    private File     host, game;
    /**
     * A File URI of an existing folder ends in a slash, so host paths can be resolved against it.
     */
    private String   base;
    /**
     * Replaced by every launch, so a second launch in one test makes until, press and
     * assertGameStarted look at the new launcher.
     */
    private Activity activity;

    @Before
    public void setUp() throws IOException
    {
        // A debug build, so that the patchBase extra is honoured, with room to spare.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags
            |= ApplicationInfo.FLAG_DEBUGGABLE;
        host = temp.newFolder("host");
        base = host.toURI().toString();
        File ext = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        game = new File(ext, "game");
        // 1000 blocks of 4096 bytes give about 4 MB free, well above anything a test publishes,
        // unless a test registers fewer.
        ShadowStatFs.registerStats(ext, 1000, 1000, 1000);
    }

    // Puts the files (path, content, ...) on the host with their manifest.
    private void publish(String... files) throws IOException
    {
        // The arguments come in pairs of path and content; each pair adds one manifest line.
        StringBuilder manifest = new StringBuilder();
        for (int i = 0; i < files.length; i += 2)
        {
            byte[] data = files[i + 1].getBytes(UTF_8);
            CRC32 crc = new CRC32();
            crc.update(data);
            // Eight lowercase hex digits of CRC-32, then the size in UTF-8 bytes, then the path.
            manifest.append(String.format("%08x %d %s\n", crc.getValue(), data.length, files[i]));
            write(new File(host, files[i]), files[i + 1]);
        }
        // A second publish overwrites the manifest and the files it names, but files from the
        // first publish stay on the host.
        write(new File(host, "manifest"), manifest.toString());
    }

    // What a complete install of the host leaves on disk.
    private void installHost() throws IOException
    {
        // split drops the trailing empty piece after the last newline, so every line taken here
        // has three fields.
        for (String line : read(new File(host, "manifest")).split("\n"))
        {
            // The third field is the path, after the CRC and the size.
            String path = line.split(" ")[2];
            write(new File(game, path), read(new File(host, path)));
        }
        // The manifest is copied last, as after a finished install; removing it later leaves the
        // launcher nothing installed to play.
        write(new File(game, "manifest"), read(new File(host, "manifest")));
    }

    private static void write(File f, String text) throws IOException
    {
        // Creates the parent folders of nested paths such as maps/start.map or .patch/a.dat.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(UTF_8));
    }

    private static String read(File f) throws IOException
    {
        return new String(Files.readAllBytes(f.toPath()), UTF_8);
    }

    /**
     * The arguments "-fps 30" are what assertGameStarted expects to see passed on to the game.
     */
    private void launch() throws Exception
    {
        activity = Launch.launch(base, "-fps 30");
        settle();
    }

    // Runs the main looper, and with it the check and the poll, until the condition holds.
    private void until(BooleanSupplier condition) throws InterruptedException
    {
        // At most 1000 rounds: about 10 s of real sleep, which lets the launcher's work off the
        // main thread move on, and 200 s of looper time before the test fails with the screen
        // text.
        for (int i = 0; !condition.getAsBoolean(); i++)
        {
            assertTrue("stuck on: " + Launch.screen(activity), i < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    // Waits until the game starts or the player is asked or told something.
    private void settle() throws InterruptedException
    {
        // Only visible progress bars count, so the wait ends as soon as a question or a message
        // replaces the progress.
        until(() -> activity.isFinishing()
                    || Launch.views(activity, ProgressBar.class).isEmpty());
    }

    private void press(String label) throws InterruptedException
    {
        // Clicks every visible button with exactly this label; if none matches, nothing is clicked
        // and the later assertions fail.
        for (Button b : Launch.views(activity, Button.class))
            if (b.getText().toString().equals(label)) b.performClick();
        settle();
    }

    private void assertGameStarted()
    {
        // If no activity was started, this is null and the next line throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WYDActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("-fps 30", intent.getStringExtra("args"));
        assertTrue(activity.isFinishing());
    }

    private static void unmetered()
    {
        // A connected Wi-Fi network; without it the launcher reports mobile data, as the
        // first-install test expects.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
            .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void upToDateStartsTheGameWithTheExtras() throws Exception
    {
        publish("version.txt", "1");
        installHost();
        launch();
        assertGameStarted();
    }

    @Test
    public void firstInstallAsksThenDownloadsAppliesAndVerifies() throws Exception
    {
        // Nothing installed yet, so the launcher asks first; a size of a few bytes shows as 0 MB.
        publish("version.txt", "1", "maps/start.map", "fields");
        launch();
        assertEquals("O jogo precisa baixar seus dados: 0 MB. | Você está nos dados móveis. "
                     + "Prefira uma rede Wi-Fi. | [Baixar] | Quest of Fymnyt",
                     Launch.screen(activity));

        press("Baixar");
        assertGameStarted();
        assertEquals("fields", read(new File(game, "maps/start.map")));
        // After verification the local manifest equals the host's, byte for byte.
        assertEquals(read(new File(host, "manifest")), read(new File(game, "manifest")));
    }

    @Test
    public void updateRunsUnaskedOnAnUnmeteredNetwork() throws Exception
    {
        publish("version.txt", "1", "maps/start.map", "fields");
        installHost();
        // Only version.txt changes; the start.map line stays the same.
        publish("version.txt", "2", "maps/start.map", "fields");
        // A file gone from the disk is fetched again even though its line has not changed.
        assertTrue(new File(game, "maps/start.map").delete());
        unmetered();
        launch();
        assertGameStarted();
        assertEquals("2", read(new File(game, "version.txt")));
        assertEquals("fields", read(new File(game, "maps/start.map")));
    }

    @Test
    public void updateOnAMeteredNetworkLetsThePlayerSkipIt() throws Exception
    {
        publish("version.txt", "1");
        installHost();
        publish("version.txt", "2");
        launch();
        assertEquals("Há uma atualização do jogo. | Você está nos dados móveis. "
                     + "| [Jogar sem atualizar] | [Atualizar] | Quest of Fymnyt",
                     Launch.screen(activity));

        // Skipping leaves the installed version 1 in place.
        press("Jogar sem atualizar");
        assertGameStarted();
        assertEquals("1", read(new File(game, "version.txt")));
    }

    @Test
    public void tooLittleRoomForTheDataPlusAFifthAsksToRetry() throws Exception
    {
        // 4000 bytes need 4800 free: one block of 4096 is too little.
        publish("version.txt", "x".repeat(4000));
        File ext = game.getParentFile();
        // One block is 4096 bytes, under the 4800 needed.
        ShadowStatFs.registerStats(ext, 1, 1, 1);
        launch();
        assertEquals("Espaço insuficiente: o jogo precisa de 0 MB livres no aparelho. "
                     + "| [Tentar de novo] | Quest of Fymnyt", Launch.screen(activity));

        // Two blocks are 8192 bytes, enough, so the retry moves on to the download question.
        ShadowStatFs.registerStats(ext, 2, 2, 2);
        press("Tentar de novo");
        assertTrue(Launch.screen(activity).contains("[Baixar]"));
    }

    @Test
    public void unreachableHostPlaysWhatIsOnDiskOrOffersARetry() throws Exception
    {
        File missing = new File(host, "manifest");
        publish("version.txt", "1");
        installHost();
        // Without a host manifest the host counts as unreachable, yet the installed manifest lets
        // the game start.
        assertTrue(missing.delete());
        launch();
        assertGameStarted();

        Files.delete(new File(game, "manifest").toPath());
        launch();
        assertEquals("Não foi possível falar com o servidor de atualização. Confira a internet. "
                     + "| [Tentar de novo] | Quest of Fymnyt", Launch.screen(activity));

        // Publishing again restores the host manifest, so the retry reaches it.
        publish("version.txt", "2");
        press("Tentar de novo");
        assertTrue(Launch.screen(activity).contains("[Baixar]"));
    }

    @Test
    public void failedDownloadRetriesFromWhatWasFetched() throws Exception
    {
        // b.dat stays in the manifest but is gone from the host, so the download cannot finish.
        publish("a.dat", "first half|second half", "b.dat", "b");
        assertTrue(new File(host, "b.dat").delete());
        launch();
        press("Baixar");
        assertEquals("O download parou. Tente de novo: ele continua de onde estava. "
                     + "| [Tentar de novo] | Quest of Fymnyt", Launch.screen(activity));

        // The retry fetches only what a staged file lacks: a changed first half on the host is
        // not fetched again.
        File staged = new File(game, ".patch/a.dat");
        // The staged file holds the first half, as if a fetch had stopped there.
        write(staged, "first half|");
        // Same length, different first half; only the bytes past the staged part are fetched, so
        // the result still matches the manifest's CRC.
        write(new File(host, "a.dat"), "FIRST HALF|second half");
        write(new File(host, "b.dat"), "b");
        press("Tentar de novo");
        assertGameStarted();
        assertEquals("first half|second half", read(new File(game, "a.dat")));
    }

    @Test
    public void damagedFileFailsTheRunAndIsRemoved() throws Exception
    {
        publish("a.dat", "good");
        // Same size as the manifest says, so only the CRC check can reject it.
        write(new File(host, "a.dat"), "evil");
        launch();
        press("Baixar");
        assertTrue(Launch.screen(activity).startsWith("O download parou."));
        assertFalse(new File(game, "a.dat").exists());
        assertFalse(new File(game, "manifest").exists());
    }

    @Test
    public void backDuringADownloadGoesToTheBackgroundAndElseCloses() throws Exception
    {
        publish("version.txt", "1");
        launch();
        // Back while the download question shows, before anything was fetched.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        launch();
        // On a first install the only button is Baixar, so this starts the download.
        for (Button b : Launch.views(activity, Button.class)) b.performClick();
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        // Lets the download run to its end before the test returns.
        settle();
    }

    @Test
    public void runningGameIsResumedWithoutACheck() throws Exception
    {
        // A game activity that is set up and not destroyed counts as running.
        ActivityController<WYDActivity> running =
            Robolectric.buildActivity(WYDActivity.class).setup();
        // No patch base at all: with the game running, the launcher goes straight to it.
        activity = Launch.launch(null, "-fps 30");
        assertGameStarted();
        // Destroying it clears WYDActivity.sAlive for the later tests.
        running.destroy();
    }

    @Test
    public void missingStorageIsAnErrorWithoutRetry() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        activity = Launch.launch(base, null);
        assertEquals("O armazenamento do aparelho não está disponível. | Quest of Fymnyt",
                     Launch.screen(activity));
    }

    @Test
    public void focusKeepsImmersiveFullScreen() throws Exception
    {
        activity = Launch.launch(base, null);
        activity.onWindowFocusChanged(true);
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Masked, since other UI visibility bits may also be set.
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
        settle();
    }
}
