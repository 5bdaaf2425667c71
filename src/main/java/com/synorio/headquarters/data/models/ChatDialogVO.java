/*
 * One dialog entry: a chat message plus the user on the other side of it.
 */
package com.synorio.headquarters.data.models;

public class ChatDialogVO extends ChatMessageVO
{
	public UserVO companion;
}
