/*
 * Hosts the registration form. It shows a toolbar whose navigation icon closes the screen, adds a
 * RegisterFragment on first creation, reports a screen view and suppresses the opening transition.
 */
package com.peldedex.android.med.ui;

import android.os.Bundle;
import com.peldedex.android.med.R;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.peldedex.android.med.util.AnalyticsHelper;

/**
 * An activity hosting the registration form.
 */
public class RegisterActivity extends AppCompatActivity {

    Toolbar mActionBarToolbar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_register);

        Toolbar toolbar = getActionBarToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_input_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // After recreation the framework restores the fragment itself, so adding it again would
        // create a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new RegisterFragment(), "forms")
                    .commit();
        }

        Bundle extras = getIntent().getExtras();

        AnalyticsHelper.sendScreenView("Register");

        // Zero for both animations turns off the transition into this screen.
        overridePendingTransition(0, 0);
    }
    
    /**
     * Finds and installs the toolbar once and then caches it. It returns null if the layout has no
     * toolbar.
     */
    protected Toolbar getActionBarToolbar() {
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (mActionBarToolbar != null) {
                setSupportActionBar(mActionBarToolbar);
            }
        }
        return mActionBarToolbar;
    }

}
