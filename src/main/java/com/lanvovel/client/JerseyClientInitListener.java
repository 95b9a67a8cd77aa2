/*
 * Captures Jersey's injected message body workers when a client initializes and publishes them
 * through MessageBodyWorkersHolder's static field.
 */
package com.lanvovel.client;

import jakarta.inject.Singleton;
import jakarta.ws.rs.core.Context;

import org.glassfish.jersey.client.ClientLifecycleListener;
import org.glassfish.jersey.message.MessageBodyWorkers;

/**
 * Listener for Jersey client initialization.
 */
@Singleton
public class JerseyClientInitListener implements ClientLifecycleListener {
    @Context
    private MessageBodyWorkers msgBodyWorkers;

    @Override
    public void onInit() {
        // Each client init overwrites the shared holder, so the most recent client wins.
        MessageBodyWorkersHolder.setWorkers(msgBodyWorkers);
    }

    @Override
    public void onClose() {
    }
}
