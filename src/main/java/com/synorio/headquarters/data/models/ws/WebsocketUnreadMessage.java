/*
 * Websocket envelope tagged with the string of PushEvent.unread, carrying an
 * UnreadMessageContentVO payload.
 */
package com.synorio.headquarters.data.models.ws;

import com.synorio.headquarters.services.PushService;

public class WebsocketUnreadMessage extends WebsocketMessage {

    public WebsocketUnreadMessage() {
        type = PushService.PushEvent.unread.toString();
    }

    public UnreadMessageContentVO content;
}
