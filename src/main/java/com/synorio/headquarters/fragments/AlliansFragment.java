/*
 * Fragment shown with the fragment_allians layout that does nothing but report an analytics event,
 * category Allianses and action List.
 */
package com.synorio.headquarters.fragments;

import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.synorio.headquarters.R;
import com.synorio.headquarters.UApplication;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_allians)
public class AlliansFragment extends Fragment {

    public AlliansFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sent from onStart, so each time the fragment becomes visible again it is counted again.
        UApplication.googleTracker.send(new HitBuilders.EventBuilder().
                setCategory("Allianses")
                .setAction("List")
                .build());
    }
}
