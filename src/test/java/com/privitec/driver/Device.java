package com.privitec.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import com.privitec.driver.update.UpdateActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * The device's part under Robolectric, for the start and the tests: external storage mounted with
 * the Downloads folder inside it, the installed app signed by the release key in stubs/, and the
 * background tasks run when the host lets them.
 */
public class Device {
    /** One storage folder for the whole JVM: androidx.core's FileProvider caches its roots. */
    public static final Path STORAGE = Paths.get("target/storage").toAbsolutePath();
    private static PausedExecutorService background;

    /** Starts the app as the launcher would, and lets it settle. */
    public static ActivityController<UpdateActivity> launch() throws Exception {
        Files.createDirectories(STORAGE);
        ReflectionHelpers.setStaticField(ShadowEnvironment.class, "EXTERNAL_CACHE_DIR", STORAGE);
        ReflectionHelpers.setStaticField(ShadowEnvironment.class, "EXTERNAL_FILES_DIR", STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Application app = RuntimeEnvironment.getApplication();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/release.p12")) {
            keys.load(in, "android".toCharArray());
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(keys.getCertificate("release").getEncoded())};

        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<UpdateActivity> launched = Robolectric.buildActivity(UpdateActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        settle();
        return launched;
    }

    /** Presses a dialog's confirm button, as a user would, and lets the app settle. */
    public static void confirm(SweetAlertDialog dialog) {
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        settle();
    }

    /** Runs the main looper and the background tasks until the app waits for nothing. */
    public static void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }
}
