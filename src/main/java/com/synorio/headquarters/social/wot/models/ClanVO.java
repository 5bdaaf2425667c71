/*
 * A clan's id, name and tag; Serializable, so it can go in a Bundle.
 */
package com.synorio.headquarters.social.wot.models;

import java.io.Serializable;

public class ClanVO implements Serializable
{
    public long clan_id;
    public String name;
    public String tag;
}
