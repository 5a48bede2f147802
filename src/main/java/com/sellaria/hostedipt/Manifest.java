package com.sellaria.hostedipt;

/**
 * Holds the custom permission name string used for cloud messaging.
 */
public final class Manifest {

    /** Permissions. */
    public static final class permission {
        /**
         * Permission necessary to receive messages from Google Cloud Messaging.
         */
        public static final String C2D_MESSAGE = "com.sellaria.hostedipt.permission.C2D_MESSAGE";
    }
}
