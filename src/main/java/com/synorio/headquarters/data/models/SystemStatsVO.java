/*
 * Server statistics. The n/a and zero defaults remain for any key the response leaves out.
 */
package com.synorio.headquarters.data.models;

public class SystemStatsVO
{
  public String disk_usage="n/a";
  public String redis_usage="n/a";
  public int users=0;
  public int online=0;
  public int max_online=0;
  public int groups=0;
  public int clans=0;
  public int battles=0;
}
