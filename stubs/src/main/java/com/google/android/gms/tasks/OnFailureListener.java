// Stand-in for the GMS tasks library: called on the main looper with a task's failure.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
