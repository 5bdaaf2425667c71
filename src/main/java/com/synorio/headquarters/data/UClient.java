/*
 * Declares the app's REST calls as a Retrofit interface. Each annotation gives the HTTP verb and a
 * path relative to the adapter's endpoint. @Path values fill the braces, @Query values are
 * appended as URL parameters, and @Body objects are serialized by the adapter's converter. No
 * method takes a Callback, so every call blocks the calling thread, must stay off Android's main
 * thread, and reports network or HTTP failure by throwing a RetrofitError. List routes page with
 * offset and count, and the many Integer results carry whatever number the server's response body
 * holds.
 */
package com.synorio.headquarters.data;

import com.synorio.headquarters.data.models.BattleMessageVO;
import com.synorio.headquarters.data.models.BattleUserVO;
import com.synorio.headquarters.data.models.BattleVO;
import com.synorio.headquarters.data.models.ChatDialogVO;
import com.synorio.headquarters.data.models.ChatMessageVO;
import com.synorio.headquarters.data.models.ClanMessageVO;
import com.synorio.headquarters.data.models.GroupMessageVO;
import com.synorio.headquarters.data.models.GroupVO;
import com.synorio.headquarters.data.models.NotificationVO;
import com.synorio.headquarters.data.models.SystemStatsVO;
import com.synorio.headquarters.data.models.UserVO;
import com.synorio.headquarters.social.wot.models.ClanVO;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedByteArray;

public interface UClient
{
	// system rest api
	@GET("/user")
	public UserVO getUser();

	/**
	 * Overloads the no-argument getUser with the id appended to the same path, so uid 42 requests
	 * /user/42.
	 */
	@GET("/user/{uid}")
	public UserVO getUser(@Path("uid") int uid);

	/**
	 * The memo string is the whole request body and goes through the converter, so a JSON
	 * converter sends it as a quoted JSON string rather than form data.
	 */
	@POST("/user/{uid}/memo")
	public Integer setUserMemo(@Path("uid") int uid, @Body String memo);

	/**
	 * Pages through the list, so offset 20 with count 10 requests
	 * /user/{userId}/followers?offset=20&count=10.
	 */
	@GET("/user/{userId}/followers")
	public UserVO[] getUserFollowers(@Path("userId") long userId, @Query("offset") int offset, @Query("count") int count);

	@POST("/user/{userId}/follow")
	public Integer userFollow(@Path("userId") long userId);

	@POST("/user/{userId}/unfollow")
	public Integer userUnfollow(@Path("userId") long userId);

	@GET("/user/{userId}/following")
    public UserVO[] getUserFollowing(@Path("userId") long userId, @Query("offset") int offset, @Query("count") int count);

	/**
	 * Takes an int user id, while the follower and following routes take a long, so callers
	 * holding a long must narrow it.
	 */
	@GET("/user/{userId}/battles")
	public BattleVO[] getUserBattles(@Path("userId") int userId, @Query("offset") int offset, @Query("count") int count);
	
	@POST("/battle")
	public Integer createBattle(@Body BattleVO battle);

    @POST("/clan")
    public Integer setClan(@Body ClanVO clan);

	@POST("/clan/{clanId}/battle")
	public Integer createClanBattle(@Path("clanId") long clanId, @Body BattleVO battle);

	@POST("/battle/{battleId}/delete")
	public Integer deleteBattle(@Path("battleId") int battleId);

	@POST("/battle/{battleId}/update")
	public Integer updateBattle(@Path("battleId") int battleId, @Body BattleVO battle);

    @POST("/hello")
    public Integer hello(@Body Long accountId);

	/**
	 * A GET that carries the access token and account id as query parameters, so both travel in
	 * the URL rather than in a body.
	 */
	@GET("/user/wot")
	public Integer register(@Query("access_token") String token, @Query("account_id") long account_id);
    
    @GET("/user/logout")
    public Integer logout();

    /**
     * The Integer array becomes the request body, for example [1,2,3] with a JSON converter, and
     * the matching users come back as an array.
     */
    @POST("/user/follow/diff")
    public UserVO[] getFriendsBySocial(@Body Integer[] soc_ids);
	
	@GET("/system/info")
	public SystemStatsVO getSystemStats();


	// users image upload
	@Multipart
	@POST("/user/avatar")
	public Integer updateUserAvatar(@Part("photo") TypedByteArray file);


	// battles routing
	@GET("/battle/{battleId}")
	public BattleVO getBattle(@Path("battleId") int battleId);

	/**
	 * Returns BattleUserVO rows, so each follower carries the invitation and acceptance flags on
	 * top of the plain user fields.
	 */
	@GET("/battle/{battleId}/followers")
	public BattleUserVO[] getBattleFollowers(@Path("battleId") int battleId, @Query("offset") int offset, @Query("count") int count);

	@GET("/battle/{battleId}/unread")
	public NotificationVO[] getBattleNotifications(@Path("battleId") int battleId, @Query("offset") int offset, @Query("count") int count);

	@POST("/battle/{battleId}/follow")
	public Integer battleFollow(@Path("battleId") int battleId);

    /**
     * Both ids go in the path. Here userId is a long, while the accept and reject routes below
     * take an int.
     */
    @POST("/battle/{battleId}/follow/{userId}")
    public Integer battleInviteUser(@Path("battleId") int battleId, @Path("userId") long userId);

	@POST("/battle/{battleId}/unfollow")
	public Integer battleUnfollow(@Path("battleId") int battleId);

    @POST("/battle/{battleId}/accept/{userId}")
    public Integer battleAcceptUser(@Path("battleId") int battleId, @Path("userId") int userId);

    @POST("/battle/{battleId}/reject/{userId}")
    public Integer battleRejectUser(@Path("battleId") int battleId, @Path("userId") int userId);


    //registration
    @POST("/register/{accountId}/follow")
    public Integer userFollowExternal(@Path("accountId") long accountId, @Query("access_token") String token);

    /**
     * Sends the access token as a query parameter next to the two path ids.
     */
    @POST("/battle/{battleId}/register/{accountId}")
    public Integer battleRegisterAccount(@Path("battleId") int battleId, @Path("accountId") long accountId, @Query("access_token") String token);


	// additional battle routing
	@GET("/battles/all")	
	public BattleVO[] getAllBattles(@Query("offset") int offset, @Query("count") int count);

	@GET("/user/allowed/battles")
	public BattleVO[] getAllowedBattles(@Query("offset") int offset, @Query("count") int count);

	@GET("/user/followed/battles")
	public BattleVO[] getFollowedBattles(@Query("offset") int offset, @Query("count") int count);


	// user groups routing
	@GET("/user/{userId}/groups")
	public List<GroupVO> getUserGroups(@Path("userId") long userId, @Query("offset") int offset, @Query("count") int count);


	// groups routing
	@GET("/groups/all")	
	public List<GroupVO> getGroups(@Query("offset") int offset, @Query("count") int count);

	@GET("/group/{groupId}")
	public GroupVO getGroup(@Path("groupId") long groupId);

	@POST("/group")
	public Integer groupCreate(@Body GroupVO group);
	
	@POST("/group/{groupId}/update")
	public Integer groupUpdate(@Path("groupId") long groupId, @Body GroupVO group);
	
	@POST("/group/{groupId}/delete")
	public Integer groupDelete(@Path("groupId") long groupId);
	
	@POST("/group/{groupId}/follow")
	public Integer groupFollow(@Path("groupId") long groupId);
	
	@POST("/group/{groupId}/unfollow")
	public Integer groupUnFollow(@Path("groupId") long groupId);
	
	@GET("/group/{groupId}/users")
	public UserVO[] getGroupUsers(@Path("groupId") long groupId, @Query("offset") int offset, @Query("count") int count);
	
	/**
	 * Group history comes back as GroupMessageVO, which adds group_id to the shared chat message
	 * fields.
	 */
	@GET("/group/{groupId}/chat_history")
	public GroupMessageVO[] getGroupChatHistory(@Path("groupId") long groupId, @Query("offset") int offset, @Query("count") int count);

    @GET("/group/{groupId}/battles")
    public BattleVO[] getGroupBattles(@Path("groupId") long groupId, @Query("offset") int offset, @Query("count") int count);

    @POST("/group/{groupId}/battle")
    public Integer createGroupBattle(@Path("groupId") long groupId, @Body BattleVO battle);


	// notifications routing
	@GET("/chat/unread/count")
	public Integer getNotificationCount();

	/**
	 * Returns the same NotificationVO type as the battle-scoped unread route, here without a
	 * battle id in the path.
	 */
	@GET("/chat/unread")
	public NotificationVO[] getNotifications(@Query("offset") int offset, @Query("count") int count);

    /**
     * A GET with two path ids, sid as an int and mid as a long, so sid 7 and mid 1001 request
     * /chat/read/7/1001.
     */
    @GET("/chat/read/{sid}/{mid}")
    public Integer readNotification(@Path("sid") int sid, @Path("mid") long mid);


	// dialogs routing
	@GET("/chat/dialogs")
	public ChatDialogVO[] getChatDialogs(@Query("offset") int offset);

	/**
	 * Pages with both offset and count, while getChatDialogs pages by offset alone.
	 */
	@GET("/chat/{uid}/history")
	public ChatMessageVO[] getChatHistory(@Path("uid") int uid, @Query("offset") int offset, @Query("count") int count);

    @GET("/clan/{clanId}/users")
    public UserVO[] getClanUsers(@Path("clanId") long clanId, @Query("offset") int offset, @Query("count") int count);

    @GET("/clan/{clanId}/chat_history")
    public ClanMessageVO[] getClanChatHistory(@Path("clanId") long clanId, @Query("offset") int offset, @Query("count") int count);
    
    @GET("/clan/{clanId}/battles")
    public BattleVO[] getClanBattles(@Path("clanId") long clanId, @Query("offset") int offset, @Query("count") int count);

    /**
     * Takes a long battle id, while the other battle routes take an int.
     */
    @GET("/battle/{battleId}/chat_history")
    public BattleMessageVO[] getBattleChatHistory(@Path("battleId") long battleId, @Query("offset") int offset, @Query("count") int count);
}
