/*
 * Websocket envelope tagged with the string of PushEvent.read_chat, carrying a
 * ReadMessageContentVO payload.
 */
package com.synorio.headquarters.data.models.ws;

import com.synorio.headquarters.services.PushService;

public class WebsocketReadMessage extends WebsocketMessage {

    public WebsocketReadMessage() {
        type = PushService.PushEvent.read_chat.toString();
    }

    public ReadMessageContentVO content;
}
