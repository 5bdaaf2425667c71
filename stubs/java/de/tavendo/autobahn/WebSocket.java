/*
 * Small replacement of the autobahn WebSocket client API (not served on Maven Central),
 * handing on to Java-WebSocket (org.java-websocket:Java-WebSocket). The handler's callbacks
 * arrive on the Android main thread.
 */
package de.tavendo.autobahn;

public interface WebSocket {

    interface ConnectionHandler {

        void onOpen();

        void onClose(int code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }
}
