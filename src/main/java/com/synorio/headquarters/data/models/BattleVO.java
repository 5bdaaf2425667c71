/*
 * A battle as exchanged with the server, read from Gson responses and sent as the body when a
 * battle is created or updated.
 */
package com.synorio.headquarters.data.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class BattleVO implements Serializable
{
	public enum Privacy
	{
		ALL,
		FOLLOWING,
		PRIVATE
	}

	/**
	 * Gson matches enum constants by exact name, so the JSON must use these spellings, and an
	 * unknown name leaves the field null.
	 */
	public enum Type
	{
		platoon,
		team,
		absolute,
		champion,
		middle,
		junior,
		training,
		strongholds,
		clan_wars
	}

	public int id;
	public UserVO user;
	public String descr;
	public Type type;
	public Privacy privacy;
	public int followers;
	public long create_date;
	public long battle_date;
	
	public int accepted;
    
    @SerializedName("is_follow")
	public int isFollow;

	@SerializedName("is_invited")
    public int isInvited;
    
    @SerializedName("is_accepted")
    public int isAccepted;
    
	public List<Integer> reminders;
}
