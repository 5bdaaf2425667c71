/*
 * Drives a menu that switches between a logged-in and a logged-out layout, shows the app version
 * and a notification count, and starts other screens from its buttons. Login state comes from
 * REGISTERUSER: a user id above zero counts as logged in. afterViews and afterLogout both call
 * invalidateUser to set visibilities. onResume starts a background request for the count, whose
 * result returns through onGetNotificationCount. Logout runs on a background thread, then
 * afterLogout on the UI thread clears the stored user and tells the hosting activity, which
 * onAttach requires to implement MenuFragmentSelectListener.
 */
package com.synorio.headquarters.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synorio.headquarters.AboutActivity_;
import com.synorio.headquarters.BattleCreateActivity_;
import com.synorio.headquarters.MainActivity_;
import com.synorio.headquarters.ProfileActivity;
import com.synorio.headquarters.ProfileActivity_;
import com.synorio.headquarters.R;
import com.synorio.headquarters.REGISTERUSER;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.data.helpers.UserHelper;
import com.synorio.headquarters.data.models.UserVO;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

/**
 * Fields marked ViewById are assigned only once the view exists; afterLogout and
 * onGetNotificationCount check getView before touching them.
 */
@EFragment(R.layout.fragment_battles_menu)
public class BattlesMenuFragment extends Fragment {

    @ViewById(R.id.logout_button)
    LinearLayout logoutButton;

    @ViewById( R.id.login_button)
    LinearLayout loginButton;

    @ViewById( R.id.user_container )
    LinearLayout userContainer;

    @ViewById(R.id.user_avatar)
    ImageView userAvatar;

    @ViewById( R.id.user_name)
    TextView userName;

    @ViewById( R.id.ntfy_cnt )
    TextView ntfyCnt;

    @ViewById( R.id.user_notification)
    LinearLayout userNotification;

    @ViewById( R.id.version )
    TextView version;

    @AfterViews
    void afterViews(){

        // apiClient is read from UApplication here, so it stays null until the first view is
        // built; onLogout and getNotificationCount use it.
        apiClient = UApplication.apiClient;

        invalidateUser();

        // Shows text such as "Ver: 1.2 (12)" from versionName 1.2 and versionCode 12; if the
        // lookup fails, the version text keeps what the layout gave it.
        PackageManager manager = getActivity().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            version.setText("Ver: "+ info.versionName+" ("+info.versionCode+")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Click({R.id.user_container})
    void onUserClick(){
        // Only a logged-in user, with an id above zero, opens the profile, and that id is passed
        // as the "userId" extra; with no user the tap does nothing.
        if ( REGISTERUSER.getInstance(getActivity()).getUserId()>0 ){
            getActivity().startActivity( new Intent( getActivity(), ProfileActivity_.class )
                    .putExtra( "userId", REGISTERUSER.getInstance(getActivity()).getUserId() ) );
        }
    }

    @Click({R.id.user_notification})
    void openNotifications(){
       // Opens the profile screen on its notifications tab, passed as "extraTab", without checking
       // the login state.
       getActivity().startActivity( new Intent( getActivity(), ProfileActivity_.class )
                .putExtra( "extraTab", ProfileActivity.Tabs.notifications ) );
    }



    @Click({R.id.create_battle_btn})
    void onCreateBattle(){
        getActivity().startActivity( new Intent( getActivity(), BattleCreateActivity_.class ) );
    }

    @Click({R.id.about_button})
    void onAbout(){
        getActivity().startActivity( new Intent( getActivity(), AboutActivity_.class) );
    }

    @Click({R.id.login_button})
    void onLogin(){
        // finish only schedules the activity's end, so the same activity can still be used to
        // start MainActivity_ on the next line.
        getActivity().finish();
        getActivity().startActivity( new Intent( getActivity(), MainActivity_.class) );
    }

    @Background
    @Click({R.id.logout_button})
    void onLogout(){
        // Runs on a background thread; a RetrofitError, such as a network failure, is mapped to
        // result 0 so afterLogout still runs.
        try {
            afterLogout(apiClient.logout());
        } catch (RetrofitError e) {
            afterLogout(0);
        }
    }

    @UiThread
    void afterLogout( int result ){
        // The local user is cleared whatever the server returned, also when the request failed, so
        // the menu always falls back to the logged-out state (at the next afterViews if its view
        // is gone).
        if (getActivity() == null) return;
        REGISTERUSER.getInstance(getActivity().getApplicationContext()).setUser( null );
        if (getView() != null) invalidateUser();
        if ( listener!=null ){
            listener.onLogout();
        }
    }

    void invalidateUser(){
        // An id above zero shows the user container, the notification entry and logout; any other
        // id shows only the login button.
        if ( REGISTERUSER.getInstance(getActivity().getApplicationContext()).getUserId() >0 ){
            userContainer.setVisibility( View.VISIBLE );
            userNotification.setVisibility( View.VISIBLE );
            loginButton.setVisibility( View.GONE );
            logoutButton.setVisibility( View.VISIBLE );

            UserVO vo = REGISTERUSER.getInstance(getActivity().getApplicationContext()).getUser();
            // is_online is set to 1 on the returned user before display, so displayOnlineStatus
            // presents the current user as online.
            vo.is_online=1;

            UserHelper.displayOnlineStatus( getActivity(), vo, userName );

            userName.setText( REGISTERUSER.getInstance(getActivity().getApplicationContext()).getUser().nickname );
        }else {
            userNotification.setVisibility( View.GONE );
            userContainer.setVisibility( View.GONE );
            loginButton.setVisibility( View.VISIBLE );
            logoutButton.setVisibility( View.GONE );
            userContainer.setVisibility( View.GONE );
        }
    }


    UClient apiClient;

    /**
     * Set in onAttach and cleared in onDetach; the UI-thread callbacks check it for null because a
     * background result can arrive after detach.
     */
    MenuFragmentSelectListener listener;


    /**
     * Callbacks to the hosting activity: onLogout after the local user is cleared,
     * onNotificationCount with each count fetched, 0 on failure.
     */
    public interface MenuFragmentSelectListener {
        public void onLogout();
        public void onNotificationCount( int cnt );
    }

    @Override
    public void onResume() {
        super.onResume();
        // The count is fetched again on every resume, so it is refreshed when the user comes back
        // from another screen.
        getNotificationCount();

        UserHelper.displayMedium(REGISTERUSER.getInstance(getActivity().getApplicationContext()).getUser(), userAvatar);
    }

    @Background
    void getNotificationCount(){
        try {
            // A failed request reports 0 instead of keeping the previous count.
            onGetNotificationCount(apiClient.getNotificationCount());
        } catch (RetrofitError e) {
            onGetNotificationCount( 0 );
        }


    }

    @UiThread
    void onGetNotificationCount( int cnt ){
       // The activity may be gone by the time this posted task runs; the count is then dropped.
       // Without a view, only the activity gets it.
       if (getActivity()!=null) {
           if (getView() != null) ntfyCnt.setText("" + cnt);
           if (listener != null) {
               listener.onNotificationCount(cnt);
           }
       }
    }

    @Click({R.id.share_btn})
    void onShareBtn(){
        // The shared text is the share_app_text string, a newline, then the link.
        String urlToShare = getString(R.string.share_link);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra( Intent.EXTRA_TEXT, getString( R.string.share_app_text )+"\n"+urlToShare );
        sendIntent.putExtra( Intent.EXTRA_INSTALLER_PACKAGE_NAME, urlToShare );


        sendIntent.setType("text/plain");
        // The chooser lets the user pick the target app, titled with the share_app string.
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_app)));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting at attach fails fast when the activity lacks the interface, and the rethrown
            // message names that activity.
            listener = (MenuFragmentSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement MenuFragmentSelectListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so results posted after detach no longer reach the old activity.
        listener = null;
    }
}
