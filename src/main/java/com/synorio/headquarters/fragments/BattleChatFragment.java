/*
 * Battle chat screen. Once its views exist it wires the list to a MultiChatMessagesAdapter, binds
 * PushService for the given battle id, and sends typed text as a BattleMessageVO through the
 * service's Messenger. History comes from adapter.loadBattleMessages behind a progress bar, which
 * the adapter's next data change hides. Messages from the service are appended on the UI thread
 * with a short vibration and a scroll to the end. Binding state and history paging come from
 * BaseMultiChatFragment.
 */
package com.synorio.headquarters.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.synorio.headquarters.R;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.adapters.MultiChatMessagesAdapter;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.data.models.BattleMessageVO;
import com.synorio.headquarters.data.models.ChatMessageVO;
import com.synorio.headquarters.services.PushService;
import com.synorio.headquarters.services.PushService_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.activity_chat)
public class BattleChatFragment extends BaseMultiChatFragment{


    /**
     * Boxed Long read from the fragment arguments; initSocket unboxes it when comparing with 0, so
     * the argument is required.
     */
    @FragmentArg("battle_id")
    Long battleId;
    @ViewById(R.id.chat_query)
    EditText chatQuery;
    @ViewById(R.id.chat_list)
    ListView list;
    @ViewById(R.id.progressbar_holder)
    LinearLayout progressbarHolder;

    @Bean
    MultiChatMessagesAdapter adapter;
    UClient apiClient;
    ImageLoader imageLoader;

    private int prevTotalCount = 0;

    @AfterViews
    void afterViews() {
        apiClient = UApplication.apiClient;
        imageLoader = UApplication.imageLoader;

        list.setAdapter(adapter);
        list.setDividerHeight(0);
        // Rows fill from the bottom, and the list follows new items only while the last row is
        // already in view, like a transcript.
        list.setStackFromBottom(true);
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        // The base class's onScroll drives history paging.
        list.setOnScrollListener(this);

        // Any data change, including an empty page, hides the progress bar that loadHistory shows.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                progressbarHolder.setVisibility(View.GONE);
            }
        });

        // Connects as soon as the views exist unless a connection is already up.
        if (!mBound) {
            initSocket();
        }
        chatQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's Send action is handled; any other action returns false, so
                // the EditText keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    BattleMessageVO m = new BattleMessageVO();
                    m.battle_id = battleId;
                    m.text = v.getText().toString();
                    // The text stays for another try when the message could not be sent.
                    if (sendMessage(m))
                        v.setText("");
                    // The keyboard is hidden after every send attempt, whether or not it
                    // succeeded.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    handled = true;
                }
                return handled;

            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        UApplication.googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Battle")
                .setAction("Chat")
                .build());
    }

    @Override
    MultiChatMessagesAdapter getAdapter() {
        return adapter;
    }

    @Override
    @UiThread
    void loadHistory(){
        // Runs on the UI thread because it touches views; the observer registered in afterViews
        // hides the bar again once the adapter reports a change.
        progressbarHolder.setVisibility(View.VISIBLE);
        adapter.loadBattleMessages(battleId);
    }

    @Override
    void initSocket() {
        // A battle id of 0 skips binding entirely and leaves mBinding false, so onPause has
        // nothing to release.
        if(battleId != 0){
            Intent intent = new Intent(getActivity(), PushService_.class);
            // The service hands incoming messages back through this receiver, which dispatches
            // the battle, group and clan chat codes to onMessage.
            intent.putExtra("receiver", new ChatResultReceiver());
            // The battle id goes to the service with the intent, alongside the receiver.
            intent.putExtra("battleId", this.battleId);

            Boolean b = getActivity().bindService(intent, mConnection,
                    Context.BIND_AUTO_CREATE);
            // Set even when bindService returns false, so onPause still unbinds this attempt.
            mBinding = true;
            if(!b) {
                Toast.makeText(getActivity(), "Not Binded :( ", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    @UiThread
    void onMessage(ChatMessageVO m){
        // Appends the message, vibrates for 200 ms when the device has a vibrator, then scrolls to
        // the end so the new row is in view.
        adapter.addMessage(m);
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (v!=null)
            v.vibrate(200);
        list.smoothScrollToPosition(adapter.getCount());
    }

    /** Returns whether the message went to the service; while unbound nothing is sent. */
    public boolean sendMessage(BattleMessageVO m){
        // mService is set only while mBound holds, so this check also protects the send below.
        if (!mBound) return false;
        // Create and send a message to the service
        Message msg = Message.obtain(null, PushService.BATTLE_CHAT, 0, 0);
        Bundle b = new Bundle();
        b.putSerializable("message", m);
        msg.setData(b);
        try {
            mService.send(msg);
            return true;
        } catch (RemoteException e) {
            // The service has gone away: the caller keeps the text.
            e.printStackTrace();
            return false;
        }
    }
}
