/*
 * Base envelope whose type string stays null unless a subclass constructor sets it.
 */
package com.synorio.headquarters.data.models.ws;

public class WebsocketMessage {

    public String type;

    public WebsocketMessage() {

    }

}
