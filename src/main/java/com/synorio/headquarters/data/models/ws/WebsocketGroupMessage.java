/*
 * Websocket envelope whose constructor sets type to the string of PushEvent.group_chat, so every
 * instance is tagged to carry a GroupMessageVO.
 */
package com.synorio.headquarters.data.models.ws;

import com.synorio.headquarters.data.models.GroupMessageVO;
import com.synorio.headquarters.services.PushService;

public class WebsocketGroupMessage extends WebsocketMessage {

    public WebsocketGroupMessage() {
        type = PushService.PushEvent.group_chat.toString();
    }

    public GroupMessageVO content;
}
