/*
 * Shows a one-to-one chat with the user given by the friendId extra, exchanging messages through a
 * bound PushService. afterViews sets up the list and input, then getFriend loads the friend in the
 * background and onFriend, back on the UI thread, stores it and binds the service. Outgoing
 * messages and read receipts go to the service as Messenger messages; incoming ones come back
 * through the ChatResultReceiver passed in the bind intent. mBound, mBinding and mService track
 * the binding: onServiceConnected sets them and reloads history, onPause clears them and unbinds,
 * and onResume binds again once the friend is known. Scrolling to the top pulls earlier history
 * from the adapter.
 */
package com.synorio.headquarters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.synorio.headquarters.adapters.ChatMessagesAdapter;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.data.helpers.UserHelper;
import com.synorio.headquarters.data.models.ChatMessageVO;
import com.synorio.headquarters.data.models.UserVO;
import com.synorio.headquarters.services.PushService;
import com.synorio.headquarters.services.PushService_;
import com.synorio.headquarters.utils.NoConnectionActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EActivity(R.layout.activity_chat)
@OptionsMenu(R.menu.activity_chat)
public class ChatActivity extends NoConnectionActivity implements AbsListView.OnScrollListener{

    /**
     * User id of the chat partner; getFriend does nothing when it is absent.
     */
    @Extra
    Integer friendId;

    @ViewById(R.id.chat_list)
    ListView list;

    @ViewById(R.id.chat_query)
    EditText chatQuery;

    @ViewById(R.id.progressbar_holder)
    LinearLayout progressbarHolder;

    @Bean
    ChatMessagesAdapter adapter;

    @OptionsMenuItem(R.id.action_friend)
    MenuItem friendMenu;

    TextView friendName;

    ImageLoader imageLoader;

    UClient apiClient;

    UserVO friend;

    /**
     * Adapter size when the last history page was requested; onScroll compares against it so each
     * growth triggers only one further load.
     */
    private int prevTotalCount = 0;

    Messenger mService = null;
    /**
     * True only between onServiceConnected and an unbind or disconnect; sendMessage and markAsRead
     * check it before using mService.
     */
    boolean mBound = false;
    /** bindService was called and is not yet undone by unbindService. */
    boolean mBinding = false;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the service binder in a Messenger, the channel both sendMessage and markAsRead
            // use.
            mService = new Messenger(service);
            mBound = true;

            // Each new connection starts history from scratch, so a rebind after onResume does not
            // stack duplicate pages.
            reloadHistory();
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mBound = false;
        }
    };

    /** Returns whether the message went to the service; while unbound nothing is sent. */
    public boolean sendMessage(ChatMessageVO m) {
        if (!mBound) return false;

        // push a chat message to the service
        Message msg = Message.obtain(null, PushService.CHAT, 0, 0);

        Bundle b = new Bundle();
        b.putSerializable("message",m);
        msg.setData(b);

        try {
            mService.send(msg);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding waits until the friend is known, because before that getFriend's onFriend
        // performs the first bind.
        if(friend != null && adapter != null){
            adapter.setFriend(friend);
            initSocket();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mBound is cleared before unbinding, so sendMessage and markAsRead do nothing until the
        // next bind. A bind not yet connected is released too.
        if (mBinding) {
            mBinding = false;
            mBound = false;
            mService = null;
            unbindService(mConnection);
        }
    }

    void reloadHistory(){
        // prevTotalCount goes back to 0 with the cleared list, so the first scroll to the top
        // after reload can load again.
        adapter.clearMessages();
        prevTotalCount = 0;
        loadHistory();
    }

    @AfterViews
    void afterViews(){

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.chat_title));

        apiClient = UApplication.apiClient;
        imageLoader = UApplication.imageLoader;
        list.setAdapter(adapter);
        list.setDividerHeight(0);
        // Stacking from the bottom, together with transcript mode, keeps the newest messages in
        // view as rows are added.
        list.setStackFromBottom(true);
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        list.setOnScrollListener(this);

        // Any change to the adapter's data hides the progress bar that loadHistory showed.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                progressbarHolder.setVisibility(View.GONE);
            }
        });

        chatQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                ChatMessageVO m;
                // Only the send action is consumed; any other editor action returns false and
                // keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    m = new ChatMessageVO();
                    m.rid = friendId;
                    m.text = v.getText().toString();
                    // The text stays for another try when the message could not be sent.
                    if (sendMessage(m))
                        v.setText("");

                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

                    handled = true;
                }
                return handled;
            }
        });

        getFriend();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {

        // More history is requested only while the first row is visible.
        boolean loadMore = firstVisible == 0;

        if(loadMore) {

            // For example, after a first page of 20 messages prevTotalCount is 0, so reaching the
            // top records 20 and loads again; if that load adds nothing the count stays 20 and no
            // further request follows. A list that fits on screen never loads more.
            if (prevTotalCount < adapter.getCount() && visibleCount < totalCount) {
                prevTotalCount = adapter.getCount();
                loadHistory();
            }
        }
    }

    /**
     * Passed to the service inside the bind intent; results arrive with resultCode set to the
     * action and the data in the Bundle.
     */
    public class ChatResultReceiver extends ResultReceiver{

        public ChatResultReceiver(){
                // With no Handler, onReceiveResult is not posted to the main thread, so onMessage
                // relies on its UiThread marking to touch views.
                super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode,Bundle resultData){

            switch (resultCode){

                // new incoming message
                case PushService.CHAT:
                    onMessage((ChatMessageVO) resultData.getSerializable("message"));
                    break;

                // message was read
                case PushService.READ_CHAT:
                    adapter.setMessageRead(resultData.getLong("mid"));
                    break;

                default:
            }
        }
    }


    void initSocket(){

        // The receiver and friendId travel as intent extras, so the service learns of both when
        // the bind intent reaches it.
        Intent intent = new Intent(this,PushService_.class);
        intent.putExtra("receiver",new ChatResultReceiver());
        intent.putExtra("friendId",friendId);

        Boolean b = bindService(intent,mConnection ,BIND_AUTO_CREATE);
        // Set whatever bindService returned, so onPause later unbinds this attempt as well.
        mBinding = true;

        if(!b)
            Toast.makeText(this, "Not Binded :( ", Toast.LENGTH_SHORT).show();
    }

    @Background
    void getFriend(){

        if(friendId != null) {

            try {
                // A user id of 0 means no local user is stored yet, so the current user is fetched
                // and saved before the friend.
                if (REGISTERUSER.getInstance(this).getUserId() == 0)
                    REGISTERUSER.getInstance(getApplicationContext()).setUser(apiClient.getUser());

                onFriend(apiClient.getUser(friendId), null);
            } catch (RetrofitError err) {
                // Any RetrofitError from either request is handed to onFriend, which reports it
                // instead of storing a friend.
                onFriend(null, err);
            }
        }
    }

    @UiThread
    void onFriend(UserVO user,RetrofitError err){

        if(err != null)
            UApplication.showError(err);
        else {

            friend = user;
            adapter.setFriend(friend);
            // Bind only when not connected, so a connection made through onResume is not bound a
            // second time.
            if(!mBound)
                initSocket();

            getSupportActionBar().setTitle(getString(R.string.chat_title) + " - " + friend.nickname);

            if (friend.avatar != null)
                imageLoader.loadImage(UserHelper.getMedium(friend), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        friendMenu.setIcon(new BitmapDrawable(getResources(), loadedImage));
                    }
                });
            else if (friendMenu != null) // the menu, made after the first frame, has this icon already
                friendMenu.setIcon(getResources().getDrawable(R.drawable.ic_contact_picture));
        }
    }

    @OptionsItem(android.R.id.home)
    void onBack(){

        finish();
    }

    @UiThread
    void onMessage(ChatMessageVO m){

        adapter.addMessage(m);
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Vibrates for 200 ms on each incoming message when the device offers a vibrator.
        if(v != null)
            v.vibrate(200L);

        // Scrolls to the end so the newly added message comes into view.
        list.smoothScrollToPosition(adapter.getCount());

    }

    @UiThread
    void loadHistory(){

        // Shown here and hidden again by the data observer set in afterViews once the adapter
        // reports a change.
        progressbarHolder.setVisibility(View.VISIBLE);
        adapter.loadMessages();
    }

    public void markAsRead(ChatMessageVO m) {
        // Reports the message id as mid and the friend as sid under READ_CHAT; nothing is sent
        // while unbound.
        if (!mBound) return;

        // tell the service a message was read
        Message msg = Message.obtain(null, PushService.READ_CHAT, 0, 0);

        Bundle b = new Bundle();
        b.putLong("mid", m.id);
        b.putInt("sid", friendId);

        msg.setData(b);

        try {
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @OptionsItem(R.id.action_friend)
    void onAvatarClick() {
        // Opens the friend's profile, passing friendId as the userId extra.
        startActivity(new Intent(ChatActivity.this,ProfileActivity_.class).putExtra("userId",friendId));
    }
}
