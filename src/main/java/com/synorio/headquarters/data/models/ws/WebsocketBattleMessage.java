/*
 * Websocket envelope whose constructor sets type to the string of PushEvent.battle_chat, so every
 * instance is tagged to carry a BattleMessageVO.
 */
package com.synorio.headquarters.data.models.ws;

import com.synorio.headquarters.data.models.BattleMessageVO;
import com.synorio.headquarters.services.PushService;

public class WebsocketBattleMessage extends WebsocketMessage {

    public WebsocketBattleMessage() {
        type = PushService.PushEvent.battle_chat.toString();
    }

    public BattleMessageVO content;
}
