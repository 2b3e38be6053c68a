/*
 * Holds the running Application in a static field set in onCreate, so other code can reach it and
 * show short toasts through tip.
 */
package com;

import android.app.Application;
import android.widget.Toast;

public class MainApplication extends Application {
    private static MainApplication ins;

    public static MainApplication getIns() {
        return ins;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ins = this;
    }

    public void tip(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
