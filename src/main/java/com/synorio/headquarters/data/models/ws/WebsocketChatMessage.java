/*
 * Websocket envelope whose constructor sets type to the string of PushEvent.chat, so every
 * instance is tagged to carry a ChatMessageVO.
 */
package com.synorio.headquarters.data.models.ws;

import com.synorio.headquarters.data.models.ChatMessageVO;
import com.synorio.headquarters.services.PushService;

public class WebsocketChatMessage extends WebsocketMessage {

    public WebsocketChatMessage() {
        type = PushService.PushEvent.chat.toString();
    }

    public ChatMessageVO content;
}
