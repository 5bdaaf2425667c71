/*
 * Fragment tied to the fragment_groups layout that adds no behavior of its own.
 */
package com.synorio.headquarters.fragments;

import android.support.v4.app.Fragment;

import com.synorio.headquarters.R;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_groups)
public class GroupsFragment extends Fragment {
}
