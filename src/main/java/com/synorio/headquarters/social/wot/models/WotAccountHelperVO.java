package com.synorio.headquarters.social.wot.models;

import com.google.gson.annotations.SerializedName;

public class WotAccountHelperVO
{
    public long account_id;
    public String nickname;
    public long clan_id;
    public int global_rating;
    public StatisticsVO statistics;

    /**
     * The "private" block, only sent for the owner of the access token.
     */
    @SerializedName("private")
    public WotAccountPrivateVO privateFields;

    public static class StatisticsVO
    {
        public BattlesVO all;
    }

    public static class BattlesVO
    {
        public int battles;
        public int wins;
    }
}
