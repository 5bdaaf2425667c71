/*
 * Small replacement of the autobahn WebSocket client API (not served on Maven Central),
 * handing on to Java-WebSocket. The app passes default options only, so there are none to set.
 */
package de.tavendo.autobahn;

public class WebSocketOptions {

    public WebSocketOptions() {
    }
}
