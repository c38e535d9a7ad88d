/*
 * Lets the user choose a gender and tap a body location, then opens SymptomsActivity with the
 * location's numeric id and a gender string as extras. The list's rows and the integer array
 * resource are matched by position. The radio group is read only when a row is tapped, so the
 * choice current at that moment is the one sent.
 */
package com.peldedex.android.med.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.peldedex.android.med.R;
import com.peldedex.android.med.util.AnalyticsHelper;

/**
 * The symptom checker's first step: the user picks a gender and a body location, whose symptoms
 * {@link SymptomsActivity} lists.
 */
public class BodyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body);

        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final RadioGroup gender = (RadioGroup) findViewById(R.id.body_gender);
        // Indexed by the tapped row's position, so this array must hold ids in the same order as
        // the list's rows and have at least as many entries.
        final int[] locationIds = getResources().getIntArray(R.array.body_location_ids);
        ((ListView) findViewById(R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BodyActivity.this, SymptomsActivity.class);
                intent.putExtra("id", locationIds[position]);
                // Any state other than the female button being checked, including no button
                // checked, sends "male".
                intent.putExtra("gender",
                        gender.getCheckedRadioButtonId() == R.id.body_gender_female ? "female" : "male");
                startActivity(intent);
            }
        });
        AnalyticsHelper.sendScreenView("Body");
    }
}
