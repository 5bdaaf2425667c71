/*
 * A battle chat message: the shared message fields plus the battle id.
 */
package com.synorio.headquarters.data.models;

public class BattleMessageVO extends ChatMessageVO
{
	public long battle_id;
}
