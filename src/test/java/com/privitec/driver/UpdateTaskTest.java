/*
 * Robolectric tests of UpdateActivity's update flow, each run against a real server process
 * started from stubs/UpdateServer.java. serve starts that process holding one release and keeps
 * its stdout, where it prints each request, so a test can read what the app sent. stop kills it
 * after each test or before a new serve. Device.launch opens the app and settles it. Assertions
 * then read the dialogs shown, the intents started and the files written under Device.STORAGE.
 */
package com.privitec.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.privitec.driver.ui.activity.MainActivity;
import com.privitec.driver.update.UpdateActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** The version check, download and install, against the update server stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTaskTest {
    /**
     * The app id the server must hold for the version check to succeed; any other makes it answer
     * 404 with "unknown app".
     */
    private static final String APP = "com.privitec.driver";
    /**
     * The running server process, or null when none runs; served reads its stdout one line at a
     * time.
     */
    private Process server;
    private BufferedReader served;

    /** Starts the stand-in as the README does, holding the given release. */
    private void serve(String... release) throws Exception {
        // Only one server can bind the fixed port, so any earlier one is killed first.
        stop();
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/UpdateServer.java"));
        // The release arguments are appid, version, APK path and an optional note, such as APP,
        // "1.1", "target/driver.apk", "note".
        command.addAll(Arrays.asList(release));
        // stderr joins the test's own, while stdout is piped so requests can be read.
        server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        served = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the ready line is printed, so the app never connects before the server
        // listens.
        assertTrue(served.readLine().startsWith("UpdateServer listening"));
    }

    /**
     * Runs after every test and is also called mid-test to take the server down. waitFor holds
     * until the process has exited, which frees the port for the next serve.
     */
    @After
    public void stop() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /**
     * The cast holds because every dialog the app shows here is a SweetAlertDialog.
     */
    private static SweetAlertDialog latest() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void assertError(String title, String text) {
        assertEquals(SweetAlertDialog.ERROR_TYPE, latest().getAlerType());
        assertEquals(title, latest().getTitleText());
        assertEquals(text, latest().getContentText());
    }

    /** The intent the app started last. */
    private static Intent nextStarted() {
        // Each call also removes the intent it returns, so calling again gives the one started
        // before it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The update screen hands over by starting MainActivity and finishing itself.
     */
    private static void assertMainOpened(ActivityController<UpdateActivity> update) {
        assertTrue(update.get().isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void checksTheServerForAnUpdate() throws Exception {
        // The server offers 1.1 while the manifest says 1.0, so a newer version exists.
        serve(APP, "1.1", "target/driver.apk", "note");
        Device.launch();
        // Index 0 finds the check's progress dialog even after later dialogs have replaced it as
        // the latest.
        SweetAlertDialog progress = (SweetAlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(SweetAlertDialog.PROGRESS_TYPE, progress.getAlerType());
        assertEquals("版本更新", progress.getContentText());
        // The first line after the ready line is the app's request, which sends the package name
        // and current version name as JSON.
        assertEquals("POST /version {\"appid\":\"com.privitec.driver\",\"version\":\"1.0\"}", served.readLine());
    }

    @Test
    public void noNewerVersionOpensMain() throws Exception {
        // The same version as installed gives status "0", so the app opens MainActivity with only
        // the progress dialog ever shown.
        serve(APP, "1.0", "target/driver.apk", "note");
        assertMainOpened(Device.launch());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void failedCheckShowsErrorAndOpensMain() throws Exception {
        // A different app id makes the server reply 404; its msg appears after the app's failure
        // prefix.
        serve("com.other.app", "1.1", "target/driver.apk", "note");
        ActivityController<UpdateActivity> update = Device.launch();
        assertError("版本更新失败", "版本更新失败:unknown app com.privitec.driver");
        assertMainOpened(update);

        // With the server gone, the connection is refused, and the exception text follows the same
        // prefix.
        stop();
        update = Device.launch();
        assertTrue(latest().getContentText().startsWith("版本更新失败:Failed to connect"));
        assertMainOpened(update);
    }

    @Test
    public void offlineSendsNothing() throws Exception {
        serve(APP, "1.1", "target/driver.apk", "note");
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // No active network means offline: the app must show its network error without sending
        // anything, so the server's stdout stays empty.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Device.launch();
        assertError("系统提示", "系统提示:手机网络连接失败，请打开网络");
        assertFalse(served.ready());
    }

    @Test
    public void newerVersionIsOffered() throws Exception {
        // The note reaches the app with a literal backslash and n, which the dialog shows as a
        // real line break after the version line.
        serve(APP, "1.1", "target/driver.apk", "修复问题\\n提升速度");
        ActivityController<UpdateActivity> update = Device.launch();
        // Offering the update first asks for permission to write external storage, where the APK
        // will be saved.
        assertTrue(Arrays.asList(shadowOf(update.get()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals(SweetAlertDialog.WARNING_TYPE, latest().getAlerType());
        assertEquals("版本更新内容", latest().getTitleText());
        assertEquals("版本升级1.1\n修复问题\n提升速度", latest().getContentText());
        assertFalse(update.get().isFinishing());

        // Without a note the server sends note as null, and the app treats that reply as a failed
        // check.
        serve(APP, "1.1", "target/driver.apk");
        Device.launch();
        assertEquals(SweetAlertDialog.ERROR_TYPE, latest().getAlerType());
        assertEquals("版本更新失败", latest().getTitleText());
    }

    @Test
    public void confirmDownloadsTheApkAndStartsTheInstaller() throws Exception {
        serve(APP, "1.1", "target/driver.apk", "note");
        Device.launch();
        // Confirming downloads the APK into the Download folder of external storage, byte for byte
        // equal to the served file.
        Device.confirm(latest());
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("target/driver.apk")),
                Files.readAllBytes(Device.STORAGE.resolve("Download/driver.apk"))));
        assertEquals("版本更新", latest().getTitleText());
        // The progress text is downloaded/total in MB with two decimals, such as 1.25/1.25MB. The
        // backreference makes both numbers equal, so the download finished.
        assertTrue(latest().getContentText().matches("(\\d+\\.\\d\\d)/\\1MB"));

        // The installer gets a content URI from the app's FileProvider, the APK MIME type, and
        // flags for a new task and read access to that URI.
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.privitec.driver.fileprovider/download/driver.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
    }

    @Test
    public void refusedOrFailedDownloadShowsError() throws Exception {
        // An APK signed by a key other than the installed app's must leave no file behind and
        // start no installer.
        serve(APP, "1.1", "target/other-signer.apk", "note");
        Device.launch();
        Device.confirm(latest());
        assertError("版本更新失败", "下载新版本失败");
        assertFalse(Files.exists(Device.STORAGE.resolve("Download/other-signer.apk")));
        // Whatever the app last started must not be the install view.
        assertNotEquals(Intent.ACTION_VIEW, nextStarted().getAction());

        Device.launch();
        // Storage is unmounted after the offer but before confirming, so the download has nowhere
        // to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Device.confirm(latest());
        assertError("版本更新失败", "下载新版本失败");

        // A missing APK makes the server answer 404, and the app's error text is then the APK url
        // itself.
        serve(APP, "1.1", "target/missing.apk", "note");
        Device.launch();
        Device.confirm(latest());
        assertError("版本更新失败", "http://127.0.0.1:18080/apk/missing.apk");
    }
}
