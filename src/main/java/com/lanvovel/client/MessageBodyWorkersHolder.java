/*
 * Keeps one static MessageBodyWorkers reference, settable only within the package and null until a
 * client init listener runs.
 */
package com.lanvovel.client;

import org.glassfish.jersey.message.MessageBodyWorkers;

public final class MessageBodyWorkersHolder {
    private static MessageBodyWorkers workers;

    public static MessageBodyWorkers getWorkers() {
        return workers;
    }

    static void setWorkers(MessageBodyWorkers workers) {
        MessageBodyWorkersHolder.workers = workers;
    }
}
