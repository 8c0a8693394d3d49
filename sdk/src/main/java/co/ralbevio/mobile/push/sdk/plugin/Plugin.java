/*
 * A single hook, clearData, lets a plugin wipe its own stored data.
 */
package co.ralbevio.mobile.push.sdk.plugin;

import android.content.Context;

/**
 * A plugin the app registers with the SDK.
 */
public interface Plugin {
    void clearData(Context context);
}
