/*
 * A group with its user, name, description, follower count and is_follow flag, sent as the body on
 * create and update.
 */
package com.synorio.headquarters.data.models;

import java.io.Serializable;

public class GroupVO implements Serializable
{
	public long id;
	public UserVO user;
	public int is_follow;
	public String name;
	public String descr;
	public int followers;	
}
