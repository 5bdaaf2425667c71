/*
 * Shows the terms text from a string resource, rendered as HTML so the markup in the resource
 * becomes styled text. The action bar's Up button closes the screen.
 */
package com.synorio.headquarters;

import android.text.Html;
import android.widget.TextView;

import com.synorio.headquarters.utils.NoConnectionActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_terms)
public class TermsActivity extends NoConnectionActivity {

    @ViewById(R.id.terms_text)
    TextView termsText;

    @AfterViews
    void afterViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.action_terms));
        termsText.setText(Html.fromHtml(getString(R.string.terms)));
    }

    @OptionsItem(android.R.id.home)
    void onBack()
    {
        finish();
    }
}
