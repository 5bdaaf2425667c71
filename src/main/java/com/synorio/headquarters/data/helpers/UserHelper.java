/*
 * Shows user avatars and online state in Android views. Each display method joins the media root,
 * the avatar key and a size suffix into a URL, then hands it to the app-wide image loader held by
 * UApplication. A null avatar instead gets a bundled placeholder resource, and no request is made.
 */
package com.synorio.headquarters.data.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.synorio.headquarters.R;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.Config;
import com.synorio.headquarters.data.models.UserVO;

public class UserHelper
{
	public static void displayPreview(UserVO user, ImageView imageView)
	{
		if(user.avatar == null)
		{
			displayDefault(imageView);	
		}
		else
		{
			// Small size, so avatar key abc gives mediaUrl + abc_s.jpg.
			String url = Config.mediaUrl+user.avatar+"_s.jpg";			
			UApplication.imageLoader.displayImage(url, imageView);
		}
	}

	/**
	 * Expects a non-null avatar; displayMedium checks for null before calling it.
	 */
	public static String getMedium(UserVO user)
	{
		return Config.mediaUrl+user.avatar+"_m.jpg";
	}
	
	public static void displayMedium(UserVO user, ImageView imageView)
	{
		if(user.avatar == null)
		{
			displayDefault(imageView);	
		}
		else
		{			
			UApplication.imageLoader.displayImage(getMedium(user), imageView);
		}
	}
	
	public static void displayOriginal(UserVO user, ImageView imageView)
	{
		if(user.avatar == null)
		{
			displayDefault(imageView);	
		}
		else
		{
			// The full size has no suffix, so key abc gives mediaUrl + abc.jpg.
			String url = Config.mediaUrl+user.avatar+".jpg";			
			UApplication.imageLoader.displayImage(url, imageView);
		}
	}
	
	private static void displayDefault(ImageView imageView)
	{
		imageView.setImageResource(R.drawable.ic_contact_picture);
	}

	public static void displayOnlineStatus(Context ctx, UserVO user, TextView textView)
	{
		// Only is_online equal to 1 counts as online; 0 or any other value shows the offline
		// circle.
		Drawable status = ctx.getResources().getDrawable(user.is_online == 1 ? R.drawable.online_circle : R.drawable.offline_circle);
		// Puts the circle to the right of the text and clears any left, top or bottom drawable the
		// view had.
		textView.setCompoundDrawablesWithIntrinsicBounds(null, null, status, null);
	}
}
