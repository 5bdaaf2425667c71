/*
 * Prolongation reply: the new token and its expiry in unix seconds.
 */
package com.synorio.headquarters.social.wot.models;

public class WotAuthResponseVO
{
    public WotAuthVO data;

    public static class WotAuthVO
    {
        public String access_token;
        public long expires_at;
    }
}
