/*
 * A user as the server returns it; BattleUserVO extends it with battle flags.
 */
package com.synorio.headquarters.data.models;

import com.synorio.headquarters.social.wot.models.ClanVO;

import java.io.Serializable;

public class UserVO implements Serializable
{
	public int id;
	public String nickname;
	/**
	 * A null value makes UserHelper show the placeholder picture; otherwise it is the key for
	 * building media URLs.
	 */
	public String avatar;
	public int created_at;
	public int virtual;
	public int is_follow;
	/**
	 * UserHelper treats only 1 as online.
	 */
	public int is_online;
	public long account_id;
	public ClanVO clan;
	public int create_date;
	public int followers;
    public String memo;
}
