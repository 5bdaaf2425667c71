/*
 * Battle detail screen. After its views exist it shows a spinner, fetches the battle by id on a
 * background thread, then fills in creator, date, description, type, privacy and follower counts
 * on the UI thread. Follow and unfollow clicks hide both buttons and call the API in the
 * background. The returned follower count goes to processFollow, which stores the count, flips
 * isFollow, refetches the battle and picks which buttons to show. The host activity must implement
 * OnBattleFragmentInteractionListener; invalidateOptionsMenu tells it whether the signed-in user
 * created the battle, and onAccepted tells it when the battle is accepted.
 */
package com.synorio.headquarters.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.synorio.headquarters.BattleCreateActivity;
import com.synorio.headquarters.ProfileActivity_;
import com.synorio.headquarters.R;
import com.synorio.headquarters.REGISTERUSER;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.models.BattleVO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EFragment(R.layout.fragment_battle)
public class BattleFragment extends Fragment {

    /**
     * Argument key read with getInt in onCreate, so callers must store the id as an int.
     */
    public static final String BATTLE_ID = "battleId";

    /**
     * Stays null when the fragment has no arguments.
     */
    private Integer battleId;
    /**
     * Last battle received; it is null until the first successful bind, and the click handlers
     * dereference it.
     */
    BattleVO battle;
    OnBattleFragmentInteractionListener mListener;

    @ViewById(R.id.type_image) ImageView typeImage;
    @ViewById(R.id.battle_creator) TextView battleCreator;
    @ViewById(R.id.online_status) View onlineStatus;
    @ViewById(R.id.battle_date) TextView battleDate;
    @ViewById(R.id.battle_type) TextView battleType;
    @ViewById(R.id.battle_descr) TextView battleDescr;
    @ViewById(R.id.battle_privacy) TextView battlePrivacy;
    @ViewById(R.id.battle_follow) Button battleFollow;
    @ViewById(R.id.battle_unfollow) Button battleUnFollow;
    @ViewById(R.id.battle_followers) TextView battleFollowers;
    @ViewById(R.id.progress_container) LinearLayout progressContainer;
    @ViewById(R.id.follow_container) LinearLayout followContainer;
    @ViewById(R.id.follow_progress) LinearLayout followProgress;


    public BattleFragment() {
    }

    @AfterViews
    void afterViews() {
        // The spinner stays until bind runs, on success or on error.
        progressContainer.setVisibility(View.VISIBLE);
        getBattle();
    }

    @Override
    public void onStart() {
        super.onStart();
        UApplication.googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Battle")
                .setAction("Profile")
                .build());
    }

    @Background
    public void getBattle(){
        // Both outcomes go through bind so the view work happens on the UI thread; only a
        // RetrofitError becomes an error display.
        try{
            bind(UApplication.apiClient.getBattle(battleId), null);
        } catch (RetrofitError err){
            bind(null, err);
        }
    }

    /**
     * Exposes the cached battle to the host; it returns null before the first load completes.
     */
    public BattleVO getBattleData(){
        return battle;
    }

    @UiThread
    void bind(BattleVO value, RetrofitError err) {
        // The fragment may have been detached, or its view destroyed, while the request ran; skip
        // all view updates then.
        if (getActivity() == null || getView() == null) return;
        // Hidden before the branch so an error also clears the spinner.
        progressContainer.setVisibility(View.GONE);
        if (err != null){
            UApplication.showError(err);
        } else {
            this.battle = value;
            invalidateBattleDate();
            battleDescr.setText(battle.descr);
            if (battle.user != null){
                battleCreator.setText(battle.user.nickname);
                // is_online equal to 1 picks the online dot; any other value shows the offline
                // one.
                onlineStatus.setBackgroundResource(battle.user.is_online == 1 ? R.drawable.online_circle : R.drawable.offline_circle);
            }
            // The privacy and type values are looked up as resource names through
            // BattleCreateActivity by their toString text.
            battlePrivacy.setText(getString(BattleCreateActivity.getStringIdentifier(getActivity(), battle.privacy.toString())));
            battleType.setText(BattleCreateActivity.getStringIdentifier(getActivity(), battle.type.toString()));
            typeImage.setImageResource(BattleCreateActivity.getDrawableIdentifier(getActivity(), battle.type.toString()));

            // The creator sees the counts but no follow buttons. Everyone else gets buttons chosen
            // from the current isFollow and isInvited by processFollow(-1, null), where -1 means
            // no count change.
            if (battle.user != null && battle.user.id == REGISTERUSER.getInstance(getActivity().getApplicationContext()).getUserId()){
                followContainer.setVisibility(View.GONE);
                invalidateFollowers();
            } else {
                processFollow(-1, null);
            }

            if (mListener != null){
                // True only for a signed-in user id above 0 that equals the creator's id.
                boolean visible = (REGISTERUSER.getInstance(getActivity().getApplicationContext()).getUserId() > 0 && battle.user != null && REGISTERUSER.getInstance(getActivity().getApplicationContext()).getUserId() == battle.user.id);
                mListener.invalidateOptionsMenu(visible);
                // onAccepted fires only while a listener is attached and isAccepted is 1.
                if (battle.isAccepted == 1){
                    mListener.onAccepted();
                }
            }

        }
    }

    @Click(R.id.battle_creator)
    void openCreator(){
        // Ignores the click while the creator is unknown; otherwise opens the profile with the
        // creator's id under userId.
        if (battle.user != null)
            getActivity().startActivity(new Intent(getActivity(), ProfileActivity_.class).putExtra("userId", battle.user.id));
    }

    void invalidateFollowers(){
        // Formats the accepted count over the follower count, e.g. accepted 3 and followers 10
        // show as 3 / 10.
        battleFollowers.setText(battle.accepted + " / " + battle.followers);
    }

    @Click(R.id.battle_unfollow)
    void unFollow(){
        // Both buttons are hidden while the request runs, so it cannot be sent twice.
        followProgress.setVisibility(View.VISIBLE);
        battleUnFollow.setVisibility(View.GONE);
        battleFollow.setVisibility(View.GONE);
        doUnfollow();
    }

    @Background
    void doUnfollow(){
        try{
            // The API's return value is the new follower count, which processFollow stores.
            processFollow(UApplication.apiClient.battleUnfollow(battle.id), null);
        } catch (RetrofitError err){
            // When err is set, processFollow never reads the count, so 0 here has no effect.
            processFollow(0, err);
        }
    }

    @Click(R.id.battle_follow)
    void follow(){
        followProgress.setVisibility(View.VISIBLE);
        battleFollow.setVisibility(View.GONE);
        battleUnFollow.setVisibility(View.GONE);
        doFollow();
    }

    @Background
    void doFollow(){
        try{
            processFollow(UApplication.apiClient.battleFollow(battle.id), null);
        } catch (RetrofitError err){
            processFollow(0, err);
        }
    }

    @UiThread
    void processFollow(Integer followers, RetrofitError err){
        // The same detach guard as in bind.
        if (getActivity() == null || getView() == null) return;
        followProgress.setVisibility(View.GONE);
        if (err != null){
            UApplication.showError(err);
            // The buttons hidden for the request come back as they were.
            processFollow(-1, null);
        } else {
            // A count of 0 or more means a follow or unfollow succeeded; -1 only redraws. The flag
            // toggles between 0 and 1, e.g. 1 becomes 0 after an unfollow, and the battle is
            // refetched so its counts and flags are reloaded.
            if (followers >= 0){
                battle.isFollow = 1 - battle.isFollow;
                battle.followers = followers;
                getBattle();
            }
            invalidateFollowers();

            // Invited viewers get both buttons; otherwise only the button that changes the current
            // follow state is shown.
            if (battle.isInvited == 1){
                battleUnFollow.setVisibility(View.VISIBLE);
                battleFollow.setVisibility(View.VISIBLE);
            } else if (battle.isFollow == 0){
                battleUnFollow.setVisibility(View.GONE);
                battleFollow.setVisibility(View.VISIBLE);
            } else {
                battleUnFollow.setVisibility(View.VISIBLE);
                battleFollow.setVisibility(View.GONE);
            }
        }
    }

    void invalidateBattleDate(){
        SimpleDateFormat formatOut = new SimpleDateFormat("HH:mm, dd.MMM", Locale.getDefault());
        // Both battle_date and the time delta are in seconds and are scaled by 1000 for Date; e.g.
        // battle_date 1000 with delta 100 formats the instant 900 s after the epoch in the device
        // locale.
        battleDate.setText(formatOut.format(new Date(1000L * (battle.battle_date - REGISTERUSER.getInstance(getActivity().getApplicationContext()).getTimedelta()))));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns 0 for a missing key, so when arguments exist without the id, battleId
            // becomes 0 rather than null.
            battleId = getArguments().getInt(BATTLE_ID);
        }

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time when the host activity does not implement the listener
            // interface.
            mListener = (OnBattleFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnBattleFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callbacks reach the activity after detachment; bind checks for null before
        // using it.
        mListener = null;
    }

    public interface OnBattleFragmentInteractionListener {
        public void invalidateOptionsMenu(boolean v);
        public void onAccepted();
    }

}
