/*
 * Starts the update check as soon as it is created, passing itself as the Activity that UpdateTask
 * needs.
 */
package com.privitec.driver.update;

import android.app.Activity;
import android.os.Bundle;

public class UpdateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateTask task = new UpdateTask();
        task.execute(this);
    }
}
