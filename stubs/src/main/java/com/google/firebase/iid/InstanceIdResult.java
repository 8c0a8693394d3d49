// Stand-in for the Firebase instance id library: the token a lookup produced.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
