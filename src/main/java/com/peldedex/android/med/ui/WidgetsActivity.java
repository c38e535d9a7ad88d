package com.peldedex.android.med.ui;

import android.os.Bundle;
import android.view.View;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Widget;
import com.peldedex.android.med.util.AnalyticsHelper;

/**
 * The widget catalogue: a WidgetsFragment in R.id.main_content. Callers pass the "Account" the
 * added report is tagged with; the fragment adds the chosen widget as a report and returns to the
 * dashboard.
 */
public class WidgetsActivity extends BaseActivity implements WidgetsFragment.Callbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widgets);

        getToolbar().setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        AnalyticsHelper.sendScreenView("Widgets");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        WidgetsFragment frag = (WidgetsFragment) getFragmentManager().findFragmentById(R.id.main_content);
        if (frag != null && savedInstanceState == null) {
            frag.reloadFromArguments(intentToFragmentArguments(getIntent()));
        }
    }

    @Override
    public void onFragmentAttached(WidgetsFragment fragment) {
    }

    @Override
    public void onWidgetSelected(Widget widget, View v) {
        // choosing a widget asks for its period through the row's add action
        View actions = ((View) v.getParent()).findViewById(R.id.actions);
        if (actions != null) {
            actions.performClick();
        }
    }
}
