/*
 * A group chat message: the shared message fields plus the group id.
 */
package com.synorio.headquarters.data.models;

public class GroupMessageVO extends ChatMessageVO
{
	public long group_id;
}
