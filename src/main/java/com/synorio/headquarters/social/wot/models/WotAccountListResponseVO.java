/*
 * Account search reply: the matches as a list, in the server's order.
 */
package com.synorio.headquarters.social.wot.models;

import java.util.List;

public class WotAccountListResponseVO
{
    public List<WotAccountHelperVO> data;
}
