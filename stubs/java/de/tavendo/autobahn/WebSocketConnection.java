/*
 * Small replacement of the autobahn WebSocket client API (not served on Maven Central),
 * handing on to Java-WebSocket (org.java_websocket.client.WebSocketClient).
 * connect() sends the given headers with the upgrade request; the handler's callbacks are posted
 * to the Android main thread. A failed connect is reported as onClose. After disconnect() the
 * handler hears nothing more; reconnect() opens a new client to the last URI with the same
 * handler and headers.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebSocketConnection implements WebSocket {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private URI uri;
    private String[] subprotocols;
    private WebSocket.ConnectionHandler handler;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private volatile Client client;

    /**
     * The options argument is ignored in this stub, unlike autobahn, where it carries settings
     * such as payload size limits and whether text arrives raw. Here every text message goes to
     * onTextMessage, and onRawTextMessage is never called.
     */
    public void connect(String wsUri, String[] wsSubprotocols, WebSocket.ConnectionHandler wsHandler,
                        WebSocketOptions options, List<BasicNameValuePair> wsHeaders) {
        uri = URI.create(wsUri);
        subprotocols = wsSubprotocols;
        handler = wsHandler;
        headers.clear();
        if (wsHeaders != null) {
            for (BasicNameValuePair header : wsHeaders) {
                headers.put(header.getName(), header.getValue());
            }
        }
        open();
    }

    public boolean isConnected() {
        Client c = client;
        return c != null && c.isOpen();
    }

    public void sendTextMessage(String payload) {
        client.send(payload);
    }

    public void disconnect() {
        Client c = client;
        client = null;
        if (c != null) {
            c.close();
        }
    }

    public void reconnect() {
        Client c = client;
        if (uri != null && (c == null || c.closed)) {
            open();
        }
    }

    private void open() {
        List<IProtocol> protocols = new ArrayList<IProtocol>();
        if (subprotocols != null) {
            for (String p : subprotocols) {
                protocols.add(new Protocol(p));
            }
        } else {
            protocols.add(new Protocol(""));
        }
        Client old = client;
        Client c = new Client(uri, new Draft_6455(Collections.<IExtension>emptyList(), protocols),
                new LinkedHashMap<String, String>(headers));
        client = c;
        if (old != null) {
            old.close();
        }
        c.setDaemon(true);
        c.connect();
    }

    private class Client extends WebSocketClient {

        volatile boolean closed;

        Client(URI uri, Draft_6455 draft, Map<String, String> headers) {
            super(uri, draft, headers, 0);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            deliver(new Runnable() {
                public void run() {
                    handler.onOpen();
                }
            });
        }

        @Override
        public void onMessage(final String message) {
            deliver(new Runnable() {
                public void run() {
                    handler.onTextMessage(message);
                }
            });
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            final byte[] payload = new byte[bytes.remaining()];
            bytes.get(payload);
            deliver(new Runnable() {
                public void run() {
                    handler.onBinaryMessage(payload);
                }
            });
        }

        @Override
        public void onClose(final int code, final String reason, boolean remote) {
            closed = true;
            deliver(new Runnable() {
                public void run() {
                    handler.onClose(code, reason);
                }
            });
        }

        @Override
        public void onError(Exception ex) {
            // followed by onClose
        }

        private void deliver(final Runnable callback) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (client == Client.this) {
                        callback.run();
                    }
                }
            });
        }
    }
}
