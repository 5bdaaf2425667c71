/*
 * An item returned by the chat and battle unread routes, tagged with a type.
 */
package com.synorio.headquarters.data.models;

import java.io.Serializable;

public class NotificationVO implements Serializable
{
	/**
	 * These names must match the JSON values exactly for Gson to map them.
	 */
	public enum Type
	{
		battle, chat, user
	}

	public long id;
	public long create_date = 0;
	public Boolean is_read = false;
	public Type type;
	public UserVO user;
	public String text;
    public int battle_id;
}
