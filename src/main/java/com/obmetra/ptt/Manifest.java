package com.obmetra.ptt;

/**
 * Holds permissions that other apps must possess in order
 * to access various aspects of this app.
 */
public final class Manifest {
    public final static class permission {
        /**
         * Permission necessary to retrieve attachments (with help of
         * AttachmentProvider) that are associated with a message.
         */
        public static final String READ_ATTACHMENT = "com.obmetra.email.permission.READ_ATTACHMENT";
    }
}
