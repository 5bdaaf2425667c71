package com.synorio.headquarters.social.wot;

public interface WtoAuthListener {
    void onAccessToken(String token);
}
