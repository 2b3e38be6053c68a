/*
 * Robolectric tests of Util's app-info, phone-number, random-id, clock and brand helpers, and of
 * MainActivity opening without finishing. The phone-number tests also read the toast that
 * isValidPhoneNum shows when it rejects input.
 */
package com.privitec.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.privitec.driver.ui.activity.MainActivity;
import com.privitec.driver.ui.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void appInfoComesFromTheManifest() {
        // As in a new process: Util keeps the package info of the first app that asked.
        ReflectionHelpers.setStaticField(Util.class, "packInfo", null);
        assertEquals("1.0", Util.getVersionName());
        assertEquals(1, Util.getVersionCode());
        assertEquals(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, Util.getApkDataDir());
    }

    @Test
    public void phoneNumbersAreOneAndTenDigits() {
        // A valid mobile is a 1 followed by ten digits: a leading 2 fails, ten digits in all fail,
        // and empty fails.
        assertTrue(Util.isValidMobile("13812345678"));
        assertFalse(Util.isValidMobile("23812345678"));
        assertFalse(Util.isValidMobile("1381234567"));
        assertFalse(Util.isValidMobile(""));

        assertTrue(Util.isValidPhoneNum("13812345678"));
        assertFalse(Util.isValidPhoneNum(""));
        // The latest toast tells an empty number apart from a malformed one.
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(Util.isValidPhoneNum("138123456789"));
        assertEquals("您输入的手机号不是正规手机号，请重新输入！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void idsTimeAndBrand() throws Exception {
        String id = Util.getRandomUUID();
        // The id is 16 lowercase hex characters, and two calls give different ids.
        assertTrue(id.matches("[0-9a-f]{16}"));
        assertNotEquals(id, Util.getRandomUUID());

        // Parsing the time string back with the same pattern must land within 2 seconds of now,
        // allowing for the dropped milliseconds.
        long shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(Util.getCurrentTime()).getTime();
        assertTrue(Math.abs(new Date().getTime() - shown) < 2000);

        assertEquals(Build.BRAND, Util.getDeviceBrand());
    }

    @Test
    public void mainScreenOpens() {
        // setup runs create, start and resume; the activity must not finish itself.
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }
}
