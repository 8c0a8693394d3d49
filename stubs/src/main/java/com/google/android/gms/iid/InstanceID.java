// Stand-in for the GMS instance id library: the push service is not rebuilt; tokens are made on the device per sender and scope.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private static InstanceID instance;

    // token per "sender/scope"; forgotten by deleteInstanceID
    private final Map<String, String> tokens = new HashMap<>();

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public synchronized void deleteInstanceID() throws IOException {
        tokens.clear();
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        // a token is only issued to a named sender
        if (authorizedEntity == null || scope == null) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = authorizedEntity + "/" + scope;
        String token = tokens.get(key);
        if (token == null) {
            // Tokens are kept only in memory, so a new process gets new tokens, whereas the
            // library keeps tokens across restarts.
            token = UUID.randomUUID().toString();
            tokens.put(key, token);
        }
        return token;
    }
}
