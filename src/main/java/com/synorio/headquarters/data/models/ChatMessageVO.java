/*
 * The base chat message that the dialog, battle, clan and group message types extend.
 */
package com.synorio.headquarters.data.models;

import java.io.Serializable;

public class ChatMessageVO implements Serializable
{
	private static final long serialVersionUID = 1L;
	public long id;
	public long create_date = 0;
	public int rid = 0;
	public int sid = 0;
	/**
	 * These defaults stay when a key is absent, because Gson builds the object through the
	 * implicit no-arg constructor; an explicit JSON null sets is_read to null.
	 */
	public Boolean is_read = false;
	public UserVO user;
	public String text;
}
