/*
 * Account info reply from the API, with an error block beside the data.
 */
package com.synorio.headquarters.social.wot.models;

import java.util.HashMap;

public class WotAccountResponseVO
{
    public WotErrorVO error;
    /**
     * Keyed by account id.
     */
    public HashMap<Long, WotAccountHelperVO> data;
}
