/*
 * Drives the start screen. A background check asks the server for the current user and stores it
 * through REGISTERUSER. For a registered user, it starts the push service if needed; with a live
 * token it then syncs the clock offset and opens the battles list, and with an expired one it asks
 * for sign-in. Sign-in runs the authorizer's login, and the token callback registers the account
 * on the server and then repeats the same check. hideForRequest and afterRequest bracket the check
 * so the container comes back after it finishes.
 */
package com.synorio.headquarters;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.services.PushService_;
import com.synorio.headquarters.social.wot.WotAuthorizer;
import com.synorio.headquarters.social.wot.WotAuthListener;
import com.synorio.headquarters.social.wot.data.WotStorage;
import com.synorio.headquarters.utils.NoConnectionActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EActivity(R.layout.activity_main)
public class MainActivity extends NoConnectionActivity {

    @ViewById(R.id.main_container)
    RelativeLayout mainContainer;

    UClient uClient;
    WotAuthorizer wot;

    @AfterViews
    void afterViews()
    {
        getSupportActionBar().hide();

        wot = new WotAuthorizer(this);
        // Shared Retrofit client built in UApplication.onCreate, so the application must be
        // created before this runs.
        uClient = UApplication.apiClient;
    }

    @Override
    protected void onRetryClick() {

        // Retrying after a lost connection reruns the whole login check.
        isLogged();
    }

    @Click(R.id.sign_in)
    void onLoginClick() {
        openWotDialog();
    }

    @UiThread
    void openWotDialog() {
        wot.setOnAuthListener(new WotAuthListener() {
            @Override
            public void onAccessToken(String token) {
                registerUser();
            }
        });
        wot.login();
    }

    @Background
    void isLogged()
    {
        hideForRequest();
        try
        {
            // The server's answer replaces the stored user, and getUserId then reads the id just
            // written, which is 0 when the server returned no user.
            REGISTERUSER.getInstance(getApplicationContext()).setUser(uClient.getUser());
            if (REGISTERUSER.getInstance(this).getUserId() > 0) {

                /* Пробуем запустить PUSH сервис */
                if (!UApplication.isPushServiceRunning())
                    startService(new Intent(this, PushService_.class));

                /* Проверяем срок жизни токена WG, если он истек, то требуем вход, если нет, то продлеваем и переходим к списку заявок */
                if (wot.isExpired()) {
                    openWotDialog();
                } else {
                    wot.prolongate();
                    // Sends the current time in whole seconds; the reply is stored as the clock
                    // offset before moving on to the list.
                    onHello(uClient.hello(System.currentTimeMillis() / 1000));
                }
            }
        }
        catch (RetrofitError error)
        {
        }
        // Shows the screen again both after success and after a caught RetrofitError.
        afterRequest();
    }

    @UiThread
    void onHello(Integer timedelta) {
        REGISTERUSER.getInstance(getApplicationContext()).setTimedelta(timedelta);
        skip();
    }

    @UiThread
    void hideForRequest()
    {
        mainContainer.setVisibility(View.INVISIBLE);
    }

    @UiThread
    void afterRequest()
    {
        mainContainer.setVisibility(View.VISIBLE);
    }

    @Background
    void registerUser() {

        try {
            // A positive result from register counts as success and leads into the same check as
            // retry; zero or less leaves the screen as it is.
            if (uClient.register(WotStorage.getInstance(getApplicationContext()).get_wot_access_token(), WotStorage.getInstance(getApplicationContext()).get_account_id()) > 0)
                isLogged();
        }
        catch (RetrofitError error)
        {
            afterRequest();
        }
    }

    @Click(R.id.skip_button)
    void skip() {

        startActivity(new Intent(this, BattlesListActivity_.class));
        // finish removes this screen from the back stack, so Back from the list does not return
        // here.
        finish();
    }


}
