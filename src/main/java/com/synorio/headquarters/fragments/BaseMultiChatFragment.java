/*
 * Shared lifecycle for chat screens that talk to PushService through a Messenger. onResume calls
 * the subclass's initSocket; once the service connects, the connection callback stores the
 * Messenger, sets mBound and reloads history, and onPause unbinds whenever mBinding is set.
 * Incoming battle, group and clan messages arrive through ChatResultReceiver and go to onMessage.
 * Older history is paged in from onScroll when the list reaches its top, and prevTotalCount stops
 * a second request for the same adapter size.
 */
package com.synorio.headquarters.fragments;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;

import com.synorio.headquarters.adapters.MultiChatMessagesAdapter;
import com.synorio.headquarters.data.models.ChatMessageVO;
import com.synorio.headquarters.services.PushService;

public abstract class BaseMultiChatFragment extends Fragment implements AbsListView.OnScrollListener {


    /**
     * Adapter size recorded when the last history page was requested; another page is asked for
     * only after the adapter has grown past it.
     */
    int prevTotalCount = 0;

    abstract MultiChatMessagesAdapter getAdapter();
    abstract void loadHistory();
    /**
     * Implementations that bind set mBinding, which tells onPause there is a binding to release.
     */
    abstract void initSocket();
    abstract void onMessage(final ChatMessageVO m);

    /**
     * Starts over: empties the adapter and resets prevTotalCount to 0 so the next page counts as
     * new, then fetches.
     */
    void reloadHistory(){
        getAdapter().clearMessages();
        prevTotalCount = 0;
        loadHistory();
    }

    Messenger mService = null;
    /**
     * True only between onServiceConnected and a disconnect or onPause; mService is usable only
     * while it holds.
     */
    boolean mBound = false;
    /** initSocket called bindService, not yet undone by unbindService. */
    boolean mBinding = false;

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unbinding in onPause, so each resume connects again.
        initSocket();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Released even when the service has not connected yet or has disconnected since.
        if (mBinding){
            // Cleared first so a later onPause without a new bind does not unbind a second time.
            mBinding = false;
            mBound = false;
            mService = null;
            getActivity().unbindService(mConnection);
        }
    }

    /**
     * One instance is kept because unbindService must be given the same ServiceConnection that
     * bindService received.
     */
    protected ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            mBound = true;
            // Each new connection rebuilds the history from scratch, so a reconnect after a pause
            // replaces the list instead of appending to it.
            reloadHistory();
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mBound = false;
        }
    };

    /**
     * Receives results sent by the service; result codes other than the three chat codes are
     * ignored.
     */
    public class ChatResultReceiver extends ResultReceiver{

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode){
                // battle, group and clan chat messages
                case PushService.BATTLE_CHAT:
                case PushService.GROUP_CHAT:
                case PushService.CLAN_CHAT:
                    // All three codes carry the payload under the message key as a ChatMessageVO.
                    ChatMessageVO m = (ChatMessageVO)resultData.getSerializable("message");
                    onMessage(m);
                    break;
            }
        }

        public ChatResultReceiver() {
            // With a null Handler, onReceiveResult runs on whatever thread delivers the result, so
            // onMessage has to move to the UI thread itself, as BattleChatFragment does with
            // @UiThread.
            super(null);
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Pages in older history only when the first row is visible, the adapter has grown since
        // the last request, and the list is longer than the screen. Example: with 20 rows and
        // prevTotalCount 0, reaching the top stores 20 and requests once; further scroll events at
        // the top do nothing until a page lifts the count above 20.
        boolean loadMore = firstVisibleItem == 0;

        if (loadMore && prevTotalCount < getAdapter().getCount() && visibleItemCount < totalItemCount){
            prevTotalCount = getAdapter().getCount();
            loadHistory();
        }
    }
}
