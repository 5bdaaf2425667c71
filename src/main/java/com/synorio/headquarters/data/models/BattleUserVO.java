/*
 * A user in a battle's follower list, with invitation and acceptance flags read from snake_case
 * JSON keys.
 */
package com.synorio.headquarters.data.models;

import com.google.gson.annotations.SerializedName;

public class BattleUserVO extends UserVO
{
    @SerializedName("is_invited")
    public int isInvited;

	@SerializedName("is_accepted")
    public int isAccepted;    
}
