package com.synorio.headquarters.social.wot.models;

public class WotAccountPrivateVO
{
    /**
     * Account ids of the player's WoT friends.
     */
    public Integer[] friends;
}
