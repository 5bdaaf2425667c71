/*
 * Error block of an API reply; Gson fills only its message.
 */
package com.synorio.headquarters.social.wot.models;

public class WotErrorVO
{
    public String message;
}
