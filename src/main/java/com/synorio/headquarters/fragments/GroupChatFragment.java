/*
 * Shows a group's chat and lets the user follow or unfollow the group. afterViews runs once the
 * views exist: it sets up the list and the send action, binds to PushService_ for the group if not
 * yet bound, and draws the follow buttons. A follow or unfollow click shows a spinner and calls
 * the API on a background thread. The returned follower count then goes to processFollow on the UI
 * thread. Sending goes through the bound service messenger and is refused until group.is_follow is
 * 1. onMessage appends an incoming message.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.synorio.headquarters.R;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.adapters.MultiChatMessagesAdapter;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.data.models.ChatMessageVO;
import com.synorio.headquarters.data.models.GroupMessageVO;
import com.synorio.headquarters.data.models.GroupVO;
import com.synorio.headquarters.services.PushService;
import com.synorio.headquarters.services.PushService_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_group_chat)
public class GroupChatFragment extends BaseMultiChatFragment {

	/**
	 * The same adapter instance feeds the list, carries the spinner observer and is handed to the
	 * base class through getAdapter.
	 */
	@Bean 
	MultiChatMessagesAdapter adapter;
	
	/**
	 * Filled from the "group" fragment argument; afterViews reads descr, followers and is_follow
	 * from it with no null check, and processFollow changes its fields in place.
	 */
	@FragmentArg("group")
	GroupVO group;

	@ViewById(R.id.group_users) TextView groupUsers;
	@ViewById(R.id.btn_follow) Button btnFollow;
	@ViewById(R.id.btn_unfollow) Button btnUnfollow;
	@ViewById(R.id.follow_progress) LinearLayout followProgress;
	@ViewById(R.id.friends_action_container) LinearLayout friendsActionContainer;
	@ViewById(R.id.chat_query) EditText chatQuery;
	
	@ViewById(R.id.chat_list) ListView list;
	@ViewById(R.id.progressbar_holder) LinearLayout progressbarHolder;
	@ViewById(R.id.group_desc) TextView groupDesc;

	
	/**
	 * Set in afterViews and used only by the background follow and unfollow calls.
	 */
	UClient apiClient;
	
	private int prevTotalCount = 0;
	
	@AfterViews
	void afterViews()
	{
		apiClient = UApplication.apiClient;	
		
		groupDesc.setText(group.descr);
		
		list.setAdapter(adapter);
		list.setDividerHeight(0);
        // Stacking from the bottom with normal transcript mode keeps the newest message in view,
        // scrolling on new data only while the last row is already visible.
        list.setStackFromBottom(true);
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);   
		// The listener is this fragment, so the base class is an AbsListView.OnScrollListener.
		list.setOnScrollListener(this);
		
		// Any adapter change hides the spinner, so the one shown by loadHistory stays up until the
		// first data arrives, and a single new message also hides it.
		adapter.registerDataSetObserver(new DataSetObserver() {
			
			@Override
			public void onChanged() {
				progressbarHolder.setVisibility(View.GONE);
				
			}
	    });
				
		// Guards against a second bind when the view is rebuilt while the base class still reports
		// a bound service.
		if(!mBound)
		{
			initSocket();
		}
		
		chatQuery.setOnEditorActionListener(
				
				new TextView.OnEditorActionListener() {
					
				    @Override
				    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				    	
				    	boolean handled = false;
				    		
				        // Only the Send action is handled; any other action returns false so the
				        // default editor handling still runs.
				        if (actionId == EditorInfo.IME_ACTION_SEND) 
				        {
				        	// Anything but 1 counts as not following: a toast is shown and the
				        	// typed text is kept.
				        	if(group.is_follow != 1)
							{
								Toast.makeText(getActivity(), R.string.please_group_follow, Toast.LENGTH_SHORT).show();
								return false;
							}
				        	
				        	GroupMessageVO m = new GroupMessageVO();
					        m.group_id = group.id;
					        m.text = v.getText().toString();
				        	
					        // The text stays for another try when the message could not be sent.
					        if(sendMessage(m))
				        		v.setText("");
				        	
				        	// The keyboard is hidden after every send attempt, whether or not the
				        	// message went out.
				        	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				        	imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				        	
				        	handled = true;
				        }
				        
				        return handled;
				    }
				});
		
		// Concatenation makes a string, since setText(int) would treat the count as a resource id.
		groupUsers.setText(""+group.followers);
		
		// -1 skips the toggle and only sets the buttons to match the is_follow value passed in.
		processFollow(-1);
	}
	
	
    @Override
    public void onStart() {
    	
        super.onStart();
    	
    	UApplication.googleTracker.send(
    	    new HitBuilders.EventBuilder()
    	        .setCategory("Group")
    	        .setAction("chat")
    	        .build());
    }
	
	

	@Click(R.id.btn_unfollow)
	void unFollow()
	{	
		
		// The tapped button stays hidden until processFollow finishes, which blocks repeat taps
		// while the request runs.
		followProgress.setVisibility(View.VISIBLE);
		btnUnfollow.setVisibility(View.GONE);
		
		doUnfollow();
	}
	
	@Background
	void doUnfollow()
	{
		// The API result is treated as the new follower count; a negative result leaves is_follow
		// unchanged and only restores the buttons.
		processFollow(apiClient.groupUnFollow(group.id));
	}
	
	@Click(R.id.btn_follow)
	void follow()
	{
		followProgress.setVisibility(View.VISIBLE);
		btnFollow.setVisibility(View.GONE);
		
		doFollow();
	}
	
	@Background
	void doFollow()
	{
		processFollow(apiClient.groupFollow(group.id));
	}
	
	// A negative count only refreshes the buttons; otherwise the follow state is toggled
	@UiThread
	void processFollow(Integer followers)
	{
		if(followers >= 0)
		{
			// Flips 0 to 1 or 1 to 0; for example, following a group with 11 followers where the
			// API returns 12 sets is_follow to 1 and the label to "12".
			group.is_follow = 1 - group.is_follow;
			
			group.followers = followers;
			groupUsers.setText(""+followers);
		}
		
		followProgress.setVisibility(View.GONE);
		
		// 0 shows Follow; any other value shows Unfollow.
		if(group.is_follow == 0)
		{
			btnUnfollow.setVisibility(View.GONE);
			btnFollow.setVisibility(View.VISIBLE);
		}
		else
		{
			btnUnfollow.setVisibility(View.VISIBLE);
			btnFollow.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	MultiChatMessagesAdapter getAdapter() {
		return adapter;
	}

	
	@UiThread
	@Override
	void loadHistory() 
	{
		// The spinner stays until the adapter observer set in afterViews sees a change.
		progressbarHolder.setVisibility(View.VISIBLE);
    	adapter.loadGroupMessages(group.id);
	}
	
	@Override
	void initSocket() 
	{	
		// A group id of 0 skips binding, so no push service is started.
		if(group.id != 0)
		{
			Intent intent = new Intent(getActivity(), PushService_.class);
			// The result receiver and group id travel as extras on the bind intent.
			intent.putExtra("receiver", new ChatResultReceiver());
			intent.putExtra("groupId", group.id);		

			Boolean bound = getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			mBinding = true;

			if(!bound)
				Toast.makeText(getActivity(), "Not Binded :( ", Toast.LENGTH_SHORT).show();
		}
	}
	
	@UiThread
	@Override
	void onMessage(ChatMessageVO m) 
	{
		adapter.addMessage(m);
		
		// Each incoming message gives a 200 ms vibration when a vibrator service exists.
		Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		if(v != null)
			v.vibrate(200);
	
		// getCount is one past the last index, so the scroll runs to the newest row.
		list.smoothScrollToPosition(adapter.getCount());
	}
	
	
	/** Returns whether the message went to the service; when not bound nothing is sent. */
	public boolean sendMessage(GroupMessageVO m)
	{	
		if(mBound)
		{
			// A GROUP_CHAT message with both int arguments 0; the message object travels as a
			// Serializable under "message".
			Message msg = Message.obtain(null, PushService.GROUP_CHAT, 0, 0);

			Bundle bundle = new Bundle();

			bundle.putSerializable("message", m);

			msg.setData(bundle);

			try {
				mService.send(msg);
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}}
