/*
 * Shows one user's profile by loading the user, filling the views, then fetching game statistics
 * for that user's account_id from a second client. Work is split between @Background methods,
 * which make the network calls, and @UiThread methods, which update the views. The generated
 * subclass sends each kind to the right thread, so a background method always ends by calling
 * bind, bindWot, processFollow, onSetUserMemo or showUploadResult. Follow, unfollow, memo saving
 * and avatar upload use the same split. Shared state is userId, read from the arguments in
 * onCreate, and userData, which bind replaces on each successful load.
 */
package com.synorio.headquarters.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.synorio.headquarters.ChatActivity_;
import com.synorio.headquarters.R;
import com.synorio.headquarters.REGISTERUSER;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.adapters.UsersAdapter;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.data.helpers.UserHelper;
import com.synorio.headquarters.data.models.UserVO;
import com.synorio.headquarters.social.wot.data.WotStorage;
import com.synorio.headquarters.social.wot.models.WotAccountHelperVO;
import com.synorio.headquarters.social.wot.models.WotAccountResponseVO;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnProfileFragmentInteractionListener} interface
 * to handle interaction events.
 */
@EFragment(R.layout.fragment_user_profile)
public class UserProfileFragment extends Fragment {

    private static final String WOT_APP_ID="YOUR_WOT_APPLICATION_ID";
    /**
     * bindWot reads global_rating and statistics.all battles and wins, so those fields must stay
     * in this list or the rating and win views stay blank.
     */
    private static final String WOT_PROFILE_FIELDS="clan_id,global_rating,last_battle_time,statistics.all.battles,statistics.all.wins,statistics.all.losses";
    /**
     * Argument key read in onCreate; a missing key gives 0, which initialize treats as the
     * registered user's own profile.
     */
    public static final String USER_ID="userId";

    /**
     * Set in onAttach and cleared in onDetach; selectUserImage is its only user here.
     */
    private OnProfileFragmentInteractionListener mListener;

    /**
     * Shown by afterViews and on memo send, hidden by bind, bindWot and onSetUserMemo.
     */
    @ViewById(R.id.progress_container)
    LinearLayout progressContainer;
    /**
     * Shown while a follow or unfollow request runs; processFollow hides it.
     */
    @ViewById(R.id.follow_progress)
    LinearLayout followProgress;

    @ViewById(R.id.user_image)
    ImageView userImage;

    /**
     * initialize shows this only for the registered user's own profile and hides it otherwise.
     */
    @ViewById(R.id.upload_indicator)
    ImageView uploadIndicator;

    @ViewById(R.id.online_status)
    View onlineStatus;

    @ViewById(R.id.user_followers)
    TextView userFollowers;

    @ViewById(R.id.user_rating)
    TextView userRating;

    @ViewById(R.id.user_wins)
    TextView userWins;

    @ViewById(R.id.user_joined)
    TextView userJoined;

    @ViewById(R.id.user_memo)
    EditText userMemo;

    @ViewById(R.id.btn_follow)
    Button btnFollow;

    @ViewById(R.id.btn_unfollow)
    Button btnUnfollow;

    @ViewById(R.id.virtual)
    TextView userVirtual;

    @ViewById(R.id.friends_action_container)
    LinearLayout friendsActionContainer;

    UClient apiClient;
    /**
     * Null until initialize or bind sets it; processFollow and getWotAccount dereference it, so
     * both depend on a prior successful bind.
     */
    UserVO userData;
    private int userId;

    @Bean
    UsersAdapter diffAdapter;
    ImageLoader loader;
    /**
     * Called from afterViews once the views exist, and takes one of three paths: userData already
     * set, so it binds directly; userId 0 or equal to the registered id, so it uses the stored
     * user with no profile request and finishes the activity if none is stored; or any other id,
     * so it fetches from the API. Example: arguments without USER_ID give 0, which becomes the
     * registered id.
     */
    void initialize(){

        userMemo.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the Send action saves the memo; returning false for other actions keeps
                // their default handling.
                if(i == EditorInfo.IME_ACTION_SEND) {
                    setUserMemo(textView.getText().toString());
                    progressContainer.setVisibility(View.VISIBLE);
                    return true;
                }
                return false;

            }
        });

        if(userData!=null){
            bind(userData, null);
        }else if(userId==0 || userId== REGISTERUSER.getInstance(getActivity().getApplicationContext()).getUserId()){
            if(userId==0){
                userId= REGISTERUSER.getInstance(getActivity().getApplicationContext()).getUserId();
            }
            userData = REGISTERUSER.getInstance(getActivity().getApplicationContext()).getUser();
            if(userData ==null){
                Toast.makeText(getActivity(), "Bad user", Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }else{
                uploadIndicator.setVisibility(View.VISIBLE);
                // The own profile is always drawn with the online indicator, whatever the stored
                // copy says.
                userData.is_online=1;
                bind(userData,null);
                // Every change that leaves at least one row opens a new follow dialog, and
                // loadFollowDiff starts the load that fires it.
                diffAdapter.registerDataSetObserver(new DataSetObserver(){
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        if(diffAdapter.getCount()>0)
                            showFollowDialog();
                    }
                });
                diffAdapter.loadFollowDiff(true);
            }
        }else{
            uploadIndicator.setVisibility(View.GONE);
            getUserData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends one analytics event each time the fragment starts.
        UApplication.googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Profile")
                .build());
    }

    void showFollowDialog(){
        // Skipped when the fragment is detached, since the adapter callback can fire after that.
        if(getActivity()!=null) {
            Dialog d = new Dialog(getActivity());
            ListView l  =new ListView(getActivity());
            l.setAdapter(diffAdapter);

            d.setContentView(l,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            d.setTitle(getString(R.string.follow_diff_title));
            d.show();
        }
    }

    @Background
    public void setUserMemo(String memo){
        try {
            onSetUserMemo(apiClient.setUserMemo(userId,memo),null);
        }catch (RetrofitError err){
            onSetUserMemo(null,err);
        }
    }

    @UiThread
    void onSetUserMemo(Integer result, RetrofitError err){
        if ( err != null){
            UApplication.showError(err);
        }else{
            Toast.makeText(getActivity(), "OK", Toast.LENGTH_SHORT).show();
        }
        progressContainer.setVisibility(View.GONE);
    }

    @Background
    public void getUserData(){
        try {
            bind(apiClient.getUser(userId),null);
        }catch (RetrofitError err){
            bind(null,err);
        }
    }

    @UiThread
    void bind(UserVO user, RetrofitError err){
        progressContainer.setVisibility(View.GONE);
        if(getActivity()!=null) {
            if (err != null) {
                UApplication.showError(err);
            } else {
                userData = user;

                if(userId== REGISTERUSER.getInstance(getActivity().getApplicationContext()).getUserId()){
                    friendsActionContainer.setVisibility(View.GONE);
                    REGISTERUSER.getInstance(getActivity().getApplicationContext()).setUser(userData);
                    userMemo.setVisibility(View.GONE);
                }else{
                    processFollow(-1);
                    userMemo.setVisibility(View.VISIBLE);
                }

                ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(userData.nickname);
                onlineStatus.setBackgroundResource(userData.is_online == 1 ? R.drawable.online_circle : R.drawable.offline_circle);
                userFollowers.setText(userData.followers + "");
                userVirtual.setVisibility(userData.virtual == 1 ? View.VISIBLE : View.GONE);
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MMM.yy", Locale.getDefault());
                // created_at is in seconds and is cast to long before the multiply; 1000000000 s
                // becomes 1000000000000 ms, which would not fit in an int.
                userJoined.setText(dateFormat.format(new Date(((long) userData.created_at) * 1000)));
                userMemo.setText(userData.memo);

                UserHelper.displayMedium(userData, userImage);
                // Must come after userData is assigned, because getWotAccount reads
                // userData.account_id.
                getWotAccount();

            }
        }
    }

    @Background
    void getWotAccount(){
        // Needs the application context to read the stored access token, so a detached fragment
        // skips the request.
        if (getActivity() == null) return;
        try {
            bindWot(UApplication.wotClient.getProfile(WotStorage.getInstance(getActivity().getApplicationContext()).get_wot_access_token(), WOT_APP_ID, userData.account_id, WOT_PROFILE_FIELDS),null);
        }catch (RetrofitError err){
            bindWot(null,err);
        }
    }

    @UiThread
    void bindWot(WotAccountResponseVO response, RetrofitError err){
        progressContainer.setVisibility(View.GONE);
        if(getActivity()!=null) {
            if (response == null && err == null) return;
            if (err != null) {
                UApplication.showError(err);
            } else {
                if ( response.error!=null){
                    Toast.makeText(getActivity().getApplicationContext(),response.error.message,Toast.LENGTH_LONG).show();
                }else {
                    WotAccountHelperVO wotUser = response.data.get(userData.account_id);
                    if (wotUser != null) {
                        userRating.setText(wotUser.global_rating + "");
                        if (wotUser.statistics != null && wotUser.statistics.all != null && wotUser.statistics.all.battles > 0) {
                            // Win rate to two decimals by truncating integer math: 523 wins of
                            // 1000 battles gives 523*10000/1000 = 5230, then 52.3. The battles > 0
                            // check keeps the division from being by zero.
                            float wr = ((wotUser.statistics.all.wins * 10000 / wotUser.statistics.all.battles) / 100f);
                            userWins.setText(wr + "% " + getString(R.string.from) + wotUser.statistics.all.battles);
                        }
                    }
                }
            }
        }
    }


    @Click(R.id.btn_message)
    void startChat(){
        // The profile's userId is passed under the "friendId" extra.
        startActivity(new Intent(getActivity(), ChatActivity_.class).putExtra("friendId",userId));
    }

    @Click(R.id.btn_unfollow)
    void unFollow(){
        // Hides the pressed button and shows progress until processFollow redraws both buttons.
        followProgress.setVisibility(View.VISIBLE);
        btnUnfollow.setVisibility(View.GONE);
        doUnfollow();
    }

    @Background
    void doUnfollow(){
        // The server returns the new follower count. A value of at least 0 makes processFollow
        // flip is_follow. A failed request restores the buttons unchanged.
        try {
            processFollow(apiClient.userUnfollow(userId));
        }catch (RetrofitError err){
            processFollow(-1);
        }
    }

    @Click(R.id.btn_follow)
    void follow(){
        followProgress.setVisibility(View.VISIBLE);
        btnFollow.setVisibility(View.GONE);
        doFollow();
    }

    @Background
    void doFollow(){
        try {
            processFollow(apiClient.userFollow(userId));
        }catch (RetrofitError err){
            processFollow(-1);
        }
    }

    @UiThread
    void processFollow(Integer followers){
        if(followers>=0) {
            userData.is_follow = 1 - userData.is_follow;
            userData.followers = followers;
            userFollowers.setText(followers + "");
        }
        followProgress.setVisibility(View.GONE);
        if(userData.is_follow==0) {
            btnUnfollow.setVisibility(View.GONE);
            btnFollow.setVisibility(View.VISIBLE);
        }else {
            btnUnfollow.setVisibility(View.VISIBLE);
            btnFollow.setVisibility(View.GONE);
        }
    }

    @Click(R.id.user_image)
    void selectUserImage(){
        // Image selection is requested only on the own profile, or when userId is not positive and
        // a listener exists; onImageSelected is the public entry for the chosen bitmap.
        if(REGISTERUSER.getInstance(getActivity().getApplicationContext()).getUserId()==userId || (userId<=0 && mListener!=null))
            mListener.requestImageSelect();
    }

    public void onImageSelected(Bitmap photo){
        // The bitmap is shown at once, before the upload finishes, and stays even if the upload
        // fails.
        userImage.setImageBitmap(photo);
        updateProfile(photo);
    }

    @Background
    void updateProfile(Bitmap photo){
        // A null photo does nothing and shows no result. Otherwise the bitmap is encoded as JPEG
        // at quality 100 and sent as a byte body with a fixed file name, and a RetrofitError maps
        // to 0 so showUploadResult reports failure.
        if(photo!=null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            TypedByteArray photoInput = new TypedByteArray("image/*", stream.toByteArray())
            {
                @Override
                public String fileName()
                {
                    return "fileimage.jpg";
                }
            };

            try {
                showUploadResult(apiClient.updateUserAvatar(photoInput));
            }catch (RetrofitError e){
                showUploadResult(0);
            }

        }
    }

    @UiThread
    void showUploadResult(Integer resp){
        if(getActivity()!=null) {
            // Only a positive result counts as success; the image loader's disk cache is cleared
            // and the user is reloaded so the avatar is downloaded again instead of read from the
            // cache.
            if (resp > 0) {
                Toast.makeText(getActivity(), "Спасибо, Ваше фото загружено", Toast.LENGTH_LONG).show();
                loader.clearDiskCache();
                getUserData();
            } else {
                Toast.makeText(getActivity(), "ERROR", Toast.LENGTH_LONG).show();
            }
        }
    }

    public UserProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userId = getArguments().getInt(USER_ID);
        }
        apiClient = UApplication.apiClient;
        loader = UApplication.imageLoader;
    }

    @AfterViews
    void afterViews(){
        progressContainer.setVisibility(View.VISIBLE);
        initialize();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnProfileFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnProfileFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * Host callback that starts image selection for the own profile.
     */
    public interface OnProfileFragmentInteractionListener {
        void requestImageSelect();
    }

}
