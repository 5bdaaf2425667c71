package com.synorio.headquarters.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synorio.headquarters.UApplication;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base of every screen. Once the screen is created it checks the connection: connected, it calls
 * onRetryClick; offline, it covers the screen with a message and a retry button, which checks
 * again and calls onRetryClick once the connection is back.
 */
public class NoConnectionActivity extends ActionBarActivity {

    private View noConnectionView;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // After onCreate, so the views and what afterViews sets up are ready for onRetryClick.
        super.onPostCreate(savedInstanceState);
        checkConnection();
    }

    /**
     * Runs when the screen starts connected, or when retry finds the connection back.
     */
    protected void onRetryClick() {
    }

    private void checkConnection() {
        if (UApplication.isConnectionAvailable()) {
            if (noConnectionView != null)
                noConnectionView.setVisibility(View.GONE);
            onRetryClick();
        } else {
            if (noConnectionView == null)
                noConnectionView = addNoConnectionView();
            noConnectionView.setVisibility(View.VISIBLE);
        }
    }

    private View addNoConnectionView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.WHITE);
        // Keeps taps from reaching the screen below.
        layout.setClickable(true);

        TextView text = new TextView(this);
        text.setText("No connection");
        text.setTextColor(Color.DKGRAY);
        layout.addView(text);

        Button retry = new Button(this);
        retry.setText("Retry");
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkConnection();
            }
        });
        layout.addView(retry);

        // Added to the window's decor view, so fragments added to the content later stay below it.
        ((ViewGroup) getWindow().getDecorView()).addView(layout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }
}
