/*
 * Websocket envelope whose constructor sets type to the string of PushEvent.clan_chat, so every
 * instance is tagged to carry a ClanMessageVO.
 */
package com.synorio.headquarters.data.models.ws;

import com.synorio.headquarters.data.models.ClanMessageVO;
import com.synorio.headquarters.services.PushService;

public class WebsocketClanMessage extends WebsocketMessage {

    public WebsocketClanMessage() {
        type = PushService.PushEvent.clan_chat.toString();
    }

    public ClanMessageVO content;
}
