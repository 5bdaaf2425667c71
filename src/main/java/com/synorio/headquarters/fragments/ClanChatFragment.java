/*
 * Shows a clan's chat: the clan given as the "clan" argument fills the header and the action-bar
 * title, and a list backed by a MultiChatMessagesAdapter stacks its messages from the bottom. Once
 * the views are ready, the fragment binds to the push service with the clan id and a result
 * receiver, unless the base class already reports a binding. Text sent from the keyboard is
 * wrapped in a ClanMessageVO and handed to the bound service as a CLAN_CHAT Message. Incoming
 * messages go through onMessage. loadHistory shows a progress holder, and the adapter observer
 * hides it again on the next data change.
 */
package com.synorio.headquarters.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.synorio.headquarters.data.models.ChatMessageVO;
import com.synorio.headquarters.data.models.ClanMessageVO;
import com.synorio.headquarters.services.PushService;
import com.synorio.headquarters.services.PushService_;
import com.synorio.headquarters.social.wot.models.ClanVO;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_clan_chat)
public class ClanChatFragment extends BaseMultiChatFragment {
    private int prevTotalCount = 0;
    /**
     * Filled from the fragment arguments before the views are bound; afterViews reads its name and
     * tag directly, so a missing argument throws there.
     */
    @FragmentArg("clan")
    ClanVO clan;
    @ViewById(R.id.clan_name)
    TextView clanName;
    @ViewById(R.id.clan_moto)
    TextView clanMoto;
    @ViewById(R.id.clan_logo)
    ImageView clanLogo;
    @ViewById(R.id.clan_desc)
    TextView clanDesc;
    @ViewById(R.id.chat_query)
    EditText chatQuery;
    @ViewById(R.id.chat_list)
    ListView list;
    /**
     * The one adapter behind the list; getAdapter hands this same instance to the base class.
     */
    @Bean
    MultiChatMessagesAdapter adapter;
    ImageLoader imageLoader;
    UClient apiClient;
    @ViewById(R.id.progressbar_holder)
    LinearLayout progressbarHolder;

    @AfterViews
    void afterViews() {
        apiClient = UApplication.apiClient;
        imageLoader = UApplication.imageLoader;
        list.setAdapter(adapter);
        list.setDividerHeight(0);
        // Stacking from the bottom with normal transcript mode keeps the newest rows in view, and
        // new rows scroll the list only when its end is already visible.
        list.setStackFromBottom(true);
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        list.setOnScrollListener(this);
        // Any data change, including the first batch of loaded history, hides the holder that
        // loadHistory shows.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                progressbarHolder.setVisibility(View.GONE);
            }
        });
        // mBound comes from the base class; binding is skipped when it already reports a connected
        // service.
        if (!mBound) initSocket();
        chatQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's send action is consumed; other actions return false so their
                // default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    ClanMessageVO m = new ClanMessageVO();
                    m.clan_id = clan.clan_id;
                    m.text = v.getText().toString();
                    // The keyboard is hidden either way; the text stays for another try when the
                    // message could not be sent.
                    if (sendMessage(m))
                        v.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        // The motto field shows the clan tag.
        clanName.setText(clan.name);
        clanMoto.setText(clan.tag);

        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(clan.name);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start of the fragment sends one analytics event, category "Clan", action "Chat".
        UApplication.googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Clan").setAction("Chat").build());
    }

    @Override
    MultiChatMessagesAdapter getAdapter() {
        return adapter;
    }

    @UiThread
    void loadHistory() {
        // The holder stays visible until the adapter's observer sees a change.
        progressbarHolder.setVisibility(View.VISIBLE);
        adapter.loadClanMessages(clan.clan_id);
    }

    void initSocket() {
        // With a clan id of 0 no service is bound at all.
        if (clan.clan_id != 0) {
            Intent intent = new Intent(getActivity(), PushService_.class);
            intent.putExtra("receiver", new ChatResultReceiver());
            intent.putExtra("clanId", clan.clan_id);
            // BIND_AUTO_CREATE creates the service if it is not running; a false result means the
            // binding could not be made, and the user only sees a short toast.
            Boolean b = getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            mBinding = true;
            if (!b)
                Toast.makeText(getActivity(), "Not Binded :( ", Toast.LENGTH_SHORT).show();
        }
    }

    @UiThread
    void onMessage(ChatMessageVO m) {
        adapter.addMessage(m);
        // The vibration is skipped when the device returns no vibrator service.
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null)
            v.vibrate(200);
        // Position getCount() is one past the last row, so the list scrolls toward the newly added
        // message.
        list.smoothScrollToPosition(adapter.getCount());
    }

    /** Returns whether the message went to the service; without a bound service nothing is sent. */
    public boolean sendMessage(ClanMessageVO m) {
        if (!mBound) return false;
        // Create and send a message to the service
        Message msg = Message.obtain(null, PushService.CLAN_CHAT, 0, 0);
        Bundle b = new Bundle();
        b.putSerializable("message", m);

        msg.setData(b);
        try {
            mService.send(msg);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }
}
