/*
 * Shows the signed-in user's clan and opens the clan screen on request. After the views bind, a
 * logged-in user (id above 0) starts getClanData on a background thread. It fetches the player's
 * profile with the stored access token, then the clan by its id, and records the clan through
 * apiClient when it differs from the user's stored one. It hands the clan to onClan, or a message
 * to onClanError, on the UI thread. Three containers switch between loading, clan data, and the
 * no-clan/retry state. onRetry starts the fetch again.
 */
package com.synorio.headquarters.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.synorio.headquarters.ClanActivity_;
import com.synorio.headquarters.R;
import com.synorio.headquarters.REGISTERUSER;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.models.UserVO;
import com.synorio.headquarters.social.wot.data.WotStorage;
import com.synorio.headquarters.social.wot.models.ClanVO;
import com.synorio.headquarters.social.wot.models.WotAccountHelperVO;
import com.synorio.headquarters.social.wot.models.WotAccountResponseVO;
import com.synorio.headquarters.social.wot.models.WotClanResponseVO;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EFragment(R.layout.fragment_clan)
public class ClanFragment extends Fragment {
    @ViewById(R.id.clan_data_container)
    LinearLayout dataContainer;
    @ViewById(R.id.progress_container)
    LinearLayout progressContainer;
    @ViewById(R.id.no_clan_container)
    LinearLayout noClanContainer;
    @ViewById(R.id.clan_name)
    TextView clanName;
    @ViewById(R.id.clan_moto)
    TextView clanMoto;
    @ViewById(R.id.clan_logo)
    ImageView clanLogo;
    @ViewById(R.id.clan_desc)
    TextView clanDesc;
    /**
     * Set only by onClan, and null until a clan has loaded.
     */
    ClanVO userClan;

    @AfterViews
    void afterViews() {
        // Both result panels start hidden; which one shows is decided when the fetch ends.
        noClanContainer.setVisibility(View.GONE);
        dataContainer.setVisibility(View.GONE);
        // A user id of 0 or below counts as not logged in, so nothing is fetched and only a toast
        // appears.
        if (REGISTERUSER.getInstance(getActivity().getApplicationContext()).getUserId()
                > 0) {
            progressContainer.setVisibility(View.VISIBLE);
            getClanData();
        } else {
            progressContainer.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getString(R.string.please_log_in), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        UApplication.googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Battles").setAction("Clans").build());
    }

    @Background
    void getClanData() {
        // The fragment may be detached by the time this runs off the main thread; then nothing is
        // fetched and no callback fires.
        if (getActivity() != null) {
            try {
                UserVO user = REGISTERUSER.getInstance(getActivity().getApplicationContext()).getUser();
                // The field list limits what the profile reply carries; only clan_id is read
                // below.
                WotAccountResponseVO u = UApplication.wotClient.getProfile(WotStorage.getInstance(getActivity()
                                .getApplicationContext()).get_wot_access_token(),
                        "YOUR_WOT_APPLICATION_ID", user.account_id,
                        "clan_id,global_rating,last_battle_time,statistics.all.battles,statistics.all.wins,statistics.all.losses");
                // An error status comes with no data map, and its message is shown.
                if (u.data == null) {
                    onClanError(u.error.message);
                    return;
                }
                // The reply's data map is keyed by account id; a missing entry, or a clan_id of 0
                // or below, ends in the "no clan" message.
                WotAccountHelperVO wotUser = u.data.get(user.account_id);
                if (wotUser != null && wotUser.clan_id > 0) {
                    WotClanResponseVO resp = UApplication.wotClient.getClan(wotUser.clan_id, "YOUR_WOT_APPLICATION_ID", "");
                    if (resp.data != null && resp.data.get(wotUser.clan_id) != null) {
                        ClanVO clan = resp.data.get(wotUser.clan_id);
                        // The client is told only when there is no stored clan or its id differs,
                        // for example stored 12 and fetched 34; equal ids skip the call.
                        if (user.clan == null || user.clan.clan_id != clan.clan_id) {
                            UApplication.apiClient.setClan(clan);
                        }
                        onClan(clan);
                    } else {
                        // A null data map is treated as an error, and the response's error message
                        // is shown. A missing entry for the clan is reported as no clan.
                        onClanError(resp.error != null ? resp.error.message : getString(R.string.clan_no));
                    }
                } else {
                    onClanError(getString(R.string.clan_no));
                }

            } catch (RetrofitError error) {
                onClanError(error.getMessage());
            }
        }
    }

    @UiThread
    void onClan(ClanVO clan) {
        // Checked again because the UI callback can arrive after the fragment has been detached.
        if (getActivity() != null) {
            noClanContainer.setVisibility(View.GONE);
            dataContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
            clanName.setText(clan.name);
            clanMoto.setText(clan.tag);
            // Kept for the clan button, which passes it on.
            userClan = clan;
        }
    }

    @UiThread
    void onClanError(String msg) {
        if (getActivity() != null) {
            // dataContainer is left as it was; only the loading and no-clan panels change.
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            progressContainer.setVisibility(View.GONE);
            noClanContainer.setVisibility(View.VISIBLE);
        }
    }

    @Click(R.id.clan_btn)
    void onClanClick() {
        // Passes userClan as the "clan" extra; it is null if no clan has loaded yet.
        startActivity(new Intent(getActivity(), ClanActivity_.class)
                .putExtra("clan", userClan));
    }

    @Click(R.id.clan_retry)
    void onRetry() {
        // Switches back to the loading state before refetching, so the user sees progress instead
        // of the old error.
        noClanContainer.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
        getClanData();
    }
}
