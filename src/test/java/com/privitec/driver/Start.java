package com.privitec.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Starts the app on the device's stand-in and prints what it shows: each dialog's title and text,
 * and each activity or intent it starts. Where a dialog offers an update, it is accepted.
 * Run: mvn -q test -Dtest=Start (with the update server stand-in in stubs/ running beside it).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Device.launch();
        int printed = 0;
        while (true) {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            if (printed == dialogs.size()) {
                break;
            }
            SweetAlertDialog dialog = (SweetAlertDialog) dialogs.get(printed++);
            System.out.println("dialog: " + dialog.getTitleText() + " | " + dialog.getContentText());
            if (dialog.getAlerType() == SweetAlertDialog.WARNING_TYPE) {
                System.out.println("pressed: confirm");
                Device.confirm(dialog);
            }
        }
        // Robolectric hands back the started intents newest first.
        Deque<Intent> started = new ArrayDeque<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.addFirst(next);
        }
        for (Intent intent : started) {
            System.out.println("started: " + intent + " " + intent.getData());
        }
    }
}
