/*
 * Lets the user check several accounts and then either invite them to a battle or follow them,
 * depending on findType. An action-bar dropdown switches the list between search results in
 * wotAdapter and the user's following or followers in followingAdapter. Following and followers
 * pages load as the list is scrolled to its end. Checking rows opens a contextual action mode
 * whose add button sends one request per checked id on a background thread. onUsersInvited then
 * returns the last result to the caller and closes, or shows the error and stays open.
 */
package com.synorio.headquarters;

import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.synorio.headquarters.adapters.FollowingAdapter;
import com.synorio.headquarters.adapters.WotUsersAdapter;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.social.wot.data.WotStorage;
import com.synorio.headquarters.utils.NoConnectionActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EActivity(R.layout.activity_find_users)
@OptionsMenu(R.menu.activity_find_users)

public class FindUsersActivity extends NoConnectionActivity  implements ActionBar.OnNavigationListener {

    /**
     * Chooses which contextual menu is inflated, and whether the checked ids are invited to
     * battleId or followed.
     */
    public enum  FindType {
        invite,
        follow
    }

    // EXTRAS
    @Extra
    Integer battleId;

    /**
     * Defaults to invite when the launching intent carries no findType.
     */
    @Extra
    FindType findType = FindType.invite;

    // VIEWS
    @ViewById(R.id.progress_container)
    LinearLayout progressContainer;

    @ViewById(android.R.id.list)
    ListView list;

    SearchView searchView;

    @Bean
    WotUsersAdapter wotAdapter;

    @Bean
    FollowingAdapter followingAdapter;

    /**
     * Taken from UApplication in afterViews, so both background send methods depend on afterViews
     * having run first.
     */
    UClient apiClient;

    @AfterViews
    void afterViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActionBar bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        bar.setDisplayShowTitleEnabled(false);

        // The order of the user_filters entries has to match onNavigationItemSelected: index 0 is
        // search, 1 is following and 2 is followers.
        String[] dropdownValues = getResources().getStringArray(R.array.user_filters);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(),
                android.R.layout.simple_spinner_item, android.R.id.text1, dropdownValues);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        getSupportActionBar().setListNavigationCallbacks(spinnerAdapter, this);

        apiClient = UApplication.apiClient;

        // The search adapter is shown first; the dropdown or a submitted search replaces it later.
        list.setAdapter(wotAdapter);

        // Set long click
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        list.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // Here you can do something when items are selected/de-selected,

                // such as update the title in the CAB
                setSubtitle(mode, list.getCheckedItemCount());
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Respond to clicks on the actions in the CAB
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();

                // Whichever menu is inflated must contain cab_add, because the findItem call below
                // dereferences its result without a check.
                if (findType == FindType.invite) {
                    inflater.inflate(R.menu.activity_find_users_invite, menu);
                }

                if (findType == FindType.follow) {
                    inflater.inflate(R.menu.activity_find_users_follow, menu);
                }

                MenuItem addItem = menu.findItem(R.id.cab_add);
                addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Marks the selection as confirmed, so the end of the mode sends it.
                        mode.setTag(true);
                        mode.finish();
                        return true;
                    }
                });

                return true;
            }

            // Only an end through the add button sends the request for the ids still checked at
            // that moment. Back or the close button drops the selection.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if (mode.getTag() == null) {
                    return;
                }
                // Here you can make any necessary updates to the activity when

                // the CAB is removed. By default, selected items are
                // deselected/unchecked.

                progressContainer.setVisibility(View.VISIBLE);

                if (findType == FindType.invite) {
                    // getCheckedItemIds is only filled when the current adapter reports stable
                    // ids. Otherwise the array is empty, the loop sends nothing and onUsersInvited
                    // is called at once with 0.
                    inviteUsers(list.getCheckedItemIds());
                }

                if (findType == FindType.follow) {
                    followUsers(list.getCheckedItemIds());
                }

            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Here you can perform updates to the CAB due to

                // an invalidate() request

                return false;
            }
        });

        // Any data change from the search adapter, including a finished search, hides the progress
        // view shown when the query was submitted.
        wotAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                progressContainer.setVisibility(View.GONE);
            }
        });


        followingAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                progressContainer.setVisibility(View.GONE);
                // A cleared list, as on a switch between following and followers, pages again
                // from the start.
                if (followingAdapter.getCount() < lastVisibleCount)
                    lastVisibleCount = 0;
            }
        });

        list.setDividerHeight(0);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True once the last row is in view. For example, first row 15 with 6 rows visible
                // out of 20 gives 21 >= 20.
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

                // Requests the next page only once per growth of followingAdapter, and only while
                // it is on screen. After a load at count 20, nothing more is requested until the
                // count passes 20. With an empty adapter nothing is requested here.
                if(loadMore && list.getAdapter() == followingAdapter && lastVisibleCount < followingAdapter.getCount()) {
                    lastVisibleCount = followingAdapter.getCount();

                    progressContainer.setVisibility(View.VISIBLE);
                    // Pages the same list the dropdown picked: index 1 is following, and any other
                    // index, here 2, is followers.
                    if (getSupportActionBar().getSelectedNavigationIndex() == 1) {
                        followingAdapter.loadFollowing(REGISTERUSER.getInstance(getApplicationContext()).getUserId(), false);
                    } else {
                        followingAdapter.loadFollowers(REGISTERUSER.getInstance(getApplicationContext()).getUserId(), false);
                    }
                }
            }
        });
    }

    @OptionsItem(android.R.id.home)
    void onBack() {
        finish();
    }

    /**
     * Runs off the UI thread. When followingAdapter is on screen the in-app follow call is used;
     * otherwise the external call is made with the stored access token. The first failing request
     * stops the loop, and res then holds the previous call's result, or 0 if the first call
     * failed.
     */
    @Background
    void followUsers(long[] accounts) {
        int res = 0;
        Log.e("getCheckedItemIds", "cnt "+accounts.length);

        for(long id : accounts) {
            try {
                if (followingAdapter == list.getAdapter()) {
                    res = apiClient.userFollow(id);
                } else {
                    // external
                    res = apiClient.userFollowExternal(
                            id,
                            WotStorage.getInstance(getApplicationContext()).get_wot_access_token()
                    );
                }


            } catch (RetrofitError err) {
                Log.e("inviteUsers", "" + err.getMessage());
                onUsersInvited(res, err);
                return;
            }
        }

        onUsersInvited(res, null);

    }


    /**
     * Runs the same loop as followUsers, but for battleId. In-app users are invited, and search
     * results are registered with the access token. res keeps only the last call's result, and a
     * failure reports 0 together with the error.
     */
    @Background
    void inviteUsers(long[] accounts) {
        int res = 0;
        Log.e("getCheckedItemIds", "cnt "+accounts.length);

        for(long id : accounts) {
            try {
                if (followingAdapter == list.getAdapter()) {
                    res = apiClient.battleInviteUser(battleId, id);
                } else {
                    // external
                    res = apiClient.battleRegisterAccount(
                        battleId,
                        id,
                        WotStorage.getInstance(getApplicationContext()).get_wot_access_token()
                    );
                }

            } catch (RetrofitError err) {
                onUsersInvited(0, err);
                return;
            }
        }

        onUsersInvited(res, null);

    }

    /**
     * Runs on the UI thread for both send methods. On success the invited extra carries res and
     * the activity finishes with RESULT_OK. On error it stays open.
     */
    @UiThread
    void onUsersInvited(int res, RetrofitError err) {
        progressContainer.setVisibility(View.GONE); //Hide progressbar
        if (err != null) {
            UApplication.showError(err);
        } else {
            Intent intent = new Intent();
            intent.putExtra("invited", res);

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);

        // Looks up the search item in the options menu inflated by super, so the super call has to
        // come first.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setQueryHint(getString(R.string.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Fewer than three characters shows a toast and sends nothing. For example, "ab"
                // is refused, while "abc" switches the list back to wotAdapter and starts the
                // search. Returning true marks the submit as handled.
                if (query.length() < 3) {
                    Toast.makeText(getApplicationContext(), "Запрос должен быть больше 3х символов", Toast.LENGTH_SHORT).show();
                } else {
                    list.setAdapter(wotAdapter);
                    progressContainer.setVisibility(View.VISIBLE);
                    wotAdapter.findUsers(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning true overrides SearchView's default close handling, which would clear
                // the query and collapse the view.
                return true;
            }
        });

        return ret;
    }

    private void setSubtitle(ActionMode mode, int selectedCount) {
        // With no rows checked the subtitle is cleared; otherwise the count becomes the title, so
        // three checked rows give the title 3.
        switch (selectedCount) {
            case 0:
                mode.setSubtitle(null);
                break;
            default:
                mode.setTitle(String.valueOf(selectedCount));
                break;
        }
        
    }

    @ItemClick(android.R.id.list)
    void onItemClick(int pos) {
        // Toggles the row's checked state. In multiple-modal mode, checking a row this way also
        // starts the action mode when none is active.
        list.setItemChecked(pos, !isItemChecked(pos));
    }

    private  boolean isItemChecked(int pos) {
        SparseBooleanArray sparseBooleanArray = list.getCheckedItemPositions();

        // Positions that were never checked are absent from the array and read as false.
        return sparseBooleanArray.get(pos);
    }


    @Override
    public boolean onNavigationItemSelected(int i, long l) {
        // Index 0 shows search results without loading anything. Indexes 1 and 2 reuse
        // followingAdapter, show the progress view and load the user's following or followers,
        // passing true where the scroll listener passes false.
        switch (i) {
            case 0:
                list.setAdapter(wotAdapter);
                break;

            case 1:
                list.setAdapter(followingAdapter);
                progressContainer.setVisibility(View.VISIBLE);
                followingAdapter.loadFollowing(REGISTERUSER.getInstance(getApplicationContext()).getUserId(), true);
                break;

            case 2:
                list.setAdapter(followingAdapter);
                progressContainer.setVisibility(View.VISIBLE);
                followingAdapter.loadFollowers(REGISTERUSER.getInstance(getApplicationContext()).getUserId(), true);
                break;
        }

        return true;
    }

    /**
     * Adapter count at the last page request from onScroll. The followingAdapter observer resets
     * it to 0 when the adapter shrinks.
     */
    private int lastVisibleCount = 0;

}
