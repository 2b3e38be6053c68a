package com.privitec.driver;

import android.os.incremental.IncrementalManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;

/**
 * The host's fix for reading an APK's signatures under Robolectric: the memory-mapped reader that
 * the package parser takes for an ordinary file can't run here, and the one it takes for an
 * incremental file can, so every file counts as incremental.
 */
@Implements(value = IncrementalManager.class, isInAndroidSdk = false)
public class ShadowIncrementalManager {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return true;
    }
}
