/*
 * Clan info reply from the API, with an error block beside the data.
 */
package com.synorio.headquarters.social.wot.models;

import java.util.HashMap;

public class WotClanResponseVO
{
    public WotErrorVO error;
    /**
     * Keyed by clan id.
     */
    public HashMap<Long, ClanVO> data;
}
