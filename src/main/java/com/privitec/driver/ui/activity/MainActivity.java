/*
 * An activity with no behaviour; the update flow opens it.
 */
package com.privitec.driver.ui.activity;

import android.app.Activity;

public class MainActivity extends Activity {
}
