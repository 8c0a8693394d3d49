// Stand-in for the Zebra MPact client: a device; it answers the client id that was last given to it.
package com.zebra.mpact.mpactclient;

import android.content.Context;

public class MPactClient {

    private static MPactClient instance;
    private static String clientID;

    public static synchronized MPactClient getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new MPactClient();
        }
        return instance;
    }

    /** The stand-in's input: the client id the device gives; null means none. */
    public static synchronized void setClientID(String id) {
        clientID = id;
    }

    public String getClientID() {
        synchronized (MPactClient.class) {
            return clientID;
        }
    }
}
