/*
 * A clan chat message: the shared message fields plus the clan id.
 */
package com.synorio.headquarters.data.models;

public class ClanMessageVO extends ChatMessageVO
{
  public long clan_id;    
}
