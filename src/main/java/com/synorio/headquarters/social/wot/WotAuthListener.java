/*
 * Callback that receives the access token after a successful WoT sign-in.
 */
package com.synorio.headquarters.social.wot;

public interface WotAuthListener {
    void onAccessToken(String token);
}
