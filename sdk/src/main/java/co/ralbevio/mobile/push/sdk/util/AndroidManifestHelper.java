/*
 * Answers questions about the app's own package through PackageManager: meta-data values,
 * requested permissions, and whether a provider, service or receiver is declared. Each query asks
 * only for the flag it needs. A missing package becomes null or false instead of an exception. The
 * three component checks share one loop that loads each declared class by name and compares it
 * with the wanted class.
 */
package co.ralbevio.mobile.push.sdk.util;

import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Reads the app's own manifest. A component counts as declared when its class is the given class
 * or a subclass of it, since apps declare subclasses of library services.
 */
public class AndroidManifestHelper {
    private static final String TAG = "AndroidManifestHelper";

    /**
     * The raw meta-data value, null when absent.
     */
    public static Object getApplicationMetaDataFromManifest(Context context, String key) {
        try {
            android.os.Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // An application without any meta-data has a null bundle, which is treated like a
            // missing key.
            return metaData == null ? null : metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * True when the manifest asks for the permission.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        // Only the requested list is checked, so the result says nothing about a runtime grant the
        // user may still refuse.
        PackageInfo packageInfo = getPackageInfo(context, PackageManager.GET_PERMISSIONS);
        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            for (String requested : packageInfo.requestedPermissions) {
                // permission must not be null, as it is the receiver of equals.
                if (permission.equals(requested)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isContentProviderDefinedInManifest(Context context, Class providerClass) {
        PackageInfo packageInfo = getPackageInfo(context, PackageManager.GET_PROVIDERS);
        return packageInfo != null && isDefined(packageInfo.providers, providerClass);
    }

    public static boolean isServiceDefinedInManifest(Context context, Class serviceClass) {
        PackageInfo packageInfo = getPackageInfo(context, PackageManager.GET_SERVICES);
        return packageInfo != null && isDefined(packageInfo.services, serviceClass);
    }

    public static boolean isReceiverDefinedInManifest(Context context, Class receiverClass) {
        PackageInfo packageInfo = getPackageInfo(context, PackageManager.GET_RECEIVERS);
        return packageInfo != null && isDefined(packageInfo.receivers, receiverClass);
    }

    private static PackageInfo getPackageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Package not found", e);
            return null;
        }
    }

    private static boolean isDefined(ComponentInfo[] components, Class componentClass) {
        // Null when the app declares no component of that kind.
        if (components == null) {
            return false;
        }
        for (ComponentInfo component : components) {
            try {
                // Class.forName uses this class's loader and runs the declared class's static
                // initialiser. A declared MyService that extends serviceClass matches, and so does
                // serviceClass itself.
                if (componentClass.isAssignableFrom(Class.forName(component.name))) {
                    return true;
                }
            } catch (ClassNotFoundException e) {
                // A declared class the app does not hold cannot be the one asked for.
            }
        }
        return false;
    }
}
