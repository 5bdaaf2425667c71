/*
 * Declares the WoT requests as a Retrofit interface. Each method blocks and returns the JSON body
 * already parsed into its model class. @Query arguments are sent in the URL.
 */
package com.synorio.headquarters.social.wot.data;

import com.synorio.headquarters.social.wot.models.WotAccountListResponseVO;
import com.synorio.headquarters.social.wot.models.WotAccountResponseVO;
import com.synorio.headquarters.social.wot.models.WotAuthResponseVO;
import com.synorio.headquarters.social.wot.models.WotClanResponseVO;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * The WoT public API, endpoint https://api.worldoftanks.ru.
 */
public interface WotClient
{
    /**
     * Needs the signed-in user's token and account id, both kept in WotStorage.
     */
    @GET("/wot/account/info/")
    public WotAccountResponseVO getProfile(@Query("access_token") String access_token, @Query("application_id") String application_id, @Query("account_id") long account_id, @Query("fields") String fields);

    @GET("/wot/clan/info/")
    public WotClanResponseVO getClan(@Query("clan_id") long clan_id, @Query("application_id") String application_id, @Query("fields") String fields);

    /**
     * Searches accounts by the text in search; the matches come back as a list.
     */
    @GET("/wot/account/list/")
    public WotAccountListResponseVO searchAccounts(@Query("application_id") String application_id, @Query("search") String search, @Query("fields") String fields);

    @FormUrlEncoded
    @POST("/wot/auth/prolongate/")
    public WotAuthResponseVO prolongate(@Field("application_id") String application_id, @Field("access_token") String access_token);
}
