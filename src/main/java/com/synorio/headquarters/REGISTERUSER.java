/*
 * Keeps the signed-in user in a private preferences file. setUser writes the user as Gson JSON
 * together with its id, getUser parses that JSON back, and getUserId reads the id, where 0 means
 * no user. One instance is created on the first getInstance and reused for every later context.
 * The clock offset from the server is kept in the same file.
 */
package com.synorio.headquarters;

import android.content.Context;
import android.content.SharedPreferences;

import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.data.models.UserVO;

import org.androidannotations.api.BackgroundExecutor;

public class REGISTERUSER {
    private SharedPreferences prefs;
    private final static String USER_PREFS = "UserPrefsFile";

    private static REGISTERUSER instance;
    private static UserVO user;

    public REGISTERUSER(Context context)
    {
        prefs = context.getSharedPreferences(USER_PREFS, 0);
    }

    public static REGISTERUSER getInstance(Context context) {
        if (instance == null) {
            instance = new REGISTERUSER(context);
        }
        return instance;
    }

    public void updateUser(final UClient apiClient) {

        // The client call blocks on the network, so it runs off the caller's thread.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                setUser(apiClient.getUser());
            }
        });
    }

    public void setUser(UserVO user) {

        REGISTERUSER.user = user;
        SharedPreferences.Editor editor = prefs.edit();
        // A null user is stored as "{}" with id 0, the same values the getters return when nothing
        // was saved.
        String jsonStr = user == null ? "{}" : UApplication.gson.toJson(user);
        editor.putString("user", jsonStr);
        editor.putInt("user_id", user == null ? 0 : user.id);
        editor.commit();
    }

    public UserVO getUser() {
        // With nothing stored, "{}" parses to a UserVO with default field values, not to null.
        String jsonStr = prefs.getString("user", "{}");
        UserVO parsedUser = UApplication.gson.fromJson(jsonStr, UserVO.class);
        return parsedUser;
    }

    public int getUserId() {

        return prefs.getInt("user_id", 0);
    }

    public void setTimedelta(Integer timedelta) {

        SharedPreferences.Editor editor = prefs.edit();
        // Stores the value times 60, so 3 becomes 180.
        editor.putInt("timedelta", timedelta * 60);
        editor.commit();
    }

    public int getTimedelta() {

        return prefs.getInt("timedelta", 0);
    }
}
