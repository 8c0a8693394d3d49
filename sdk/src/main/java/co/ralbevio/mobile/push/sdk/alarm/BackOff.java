/*
 * Keeps a retry delay that moves through a subclass's table of minutes, one step per failure, and
 * that can be overridden in milliseconds. The step and the override live in Preferences under keys
 * built from getClassName, so all instances with the same name share them, and they survive a
 * restart.
 */
package co.ralbevio.mobile.push.sdk.alarm;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.Preferences;

/**
 * Steps through the delays a subclass gives, in minutes, one step per failure and staying on the
 * last. Its place and any override are stored under the subclass's class name, so every new
 * instance sees them.
 */
public abstract class BackOff {
    private final Context context;

    public BackOff(Context context) {
        this.context = context;
    }

    public abstract long[] getBackOffTimeInMin();

    public abstract String getClassName();

    /**
     * Moves to the next step; an override applies only to the delay it was set for.
     */
    public void increaseBackoff() {
        // The step is clamped to the last index: with a table of {1, 5, 15}, three failures in a
        // row give steps 1, 2 and 2.
        int step = Math.min(BackOffPreferences.getStep(context, getClassName()) + 1, getBackOffTimeInMin().length - 1);
        BackOffPreferences.setStep(context, getClassName(), step);
        BackOffPreferences.setOverride(context, getClassName(), -1);
    }

    public void resetBackOff() {
        BackOffPreferences.setStep(context, getClassName(), 0);
        BackOffPreferences.setOverride(context, getClassName(), -1);
    }

    /**
     * The override when one is set, otherwise the current step.
     */
    public long getBackoffInMs() {
        long override = BackOffPreferences.getOverride(context, getClassName());
        // -1 marks no override, and the stored default is also -1, so a fresh store falls through
        // to the table.
        if (override >= 0) {
            return override;
        }
        // The table holds minutes, and long arithmetic converts them: step 1 of {1, 5, 15} gives 5
        // * 60 * 1000 = 300000 ms.
        return getBackOffTimeInMin()[BackOffPreferences.getStep(context, getClassName())] * 60 * 1000;
    }

    public void setOverride(long millis) {
        BackOffPreferences.setOverride(context, getClassName(), millis);
    }

    private static class BackOffPreferences extends Preferences {

        static int getStep(Context context, String name) {
            return getInt(context, name + "_backOffStep", 0);
        }

        static void setStep(Context context, String name, int step) {
            setInt(context, name + "_backOffStep", step);
        }

        static long getOverride(Context context, String name) {
            return getLong(context, name + "_backOffOverride", -1);
        }

        static void setOverride(Context context, String name, long millis) {
            setLong(context, name + "_backOffOverride", millis);
        }
    }
}
