/*
 * Shows the about screen with an up arrow and the about title in the action bar; tapping up closes
 * it, and tapping the terms view opens the terms screen.
 */
package com.synorio.headquarters;

import android.content.Intent;

import com.synorio.headquarters.utils.NoConnectionActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;

@EActivity(R.layout.activity_about)
public class AboutActivity extends NoConnectionActivity {

    @AfterViews
    void afterViews(){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.action_about));
    }

    @OptionsItem(android.R.id.home)
    void onBack(){
        this.finish();
    }

    @Click(R.id.terms_of_user)
    void onTermsClick(){
        // Starts the generated TermsActivity_ subclass without finishing this one, so Back comes
        // here again.
        startActivity( new Intent(this, TermsActivity_.class));
    }
}
