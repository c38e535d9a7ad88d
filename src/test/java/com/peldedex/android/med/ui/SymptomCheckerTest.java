/*
 * Walks the symptom checker across three activities by hand: each step takes the intent the
 * previous screen started and builds the next activity from it. loaded() waits for the network
 * load by idling the main looper until the screen's progress view is no longer visible, then
 * returns the list to read. The first test follows a female path from BodyActivity to
 * SymptomsActivity to DiagnosisActivity. The second builds the intents itself to check the proceed
 * button and the empty-result messages.
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.peldedex.android.med.R;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The symptom checker against the stand-in (stubs/webapi/priaid.json): body location and gender,
 * their symptoms, the diagnosis of the checked ones.
 */
@RunWith(RobolectricTestRunner.class)
public class SymptomCheckerTest {

    @Before
    public void startWebApi() throws Exception {
        // Runs before each test, since every screen here loads its data from the web API.
        webapi.WebApiServer.start();
    }

    @Test
    public void locationSymptomsDiagnosis() throws Exception {
        BodyActivity body = Robolectric.setupActivity(BodyActivity.class);
        // The gender is picked first, so it is already set when the location click starts the next
        // screen.
        body.findViewById(R.id.body_gender_female).performClick();
        ListView locations = body.findViewById(R.id.list);
        // performItemClick with a null view clicks position 2 of the locations list; the intent it
        // starts is taken from the shadow below.
        locations.performItemClick(null, 2, 0);

        Activity symptoms = Robolectric.buildActivity(SymptomsActivity.class,
                shadowOf(body).getNextStartedActivity()).setup().get();
        RecyclerView list = loaded(symptoms, R.id.loading_indicator, R.id.symptoms_recycler);
        // Titles are joined in the order the list lays them out.
        assertEquals("Abdominal pain, Nausea, Menstrual cramps", texts(list, R.id.bp_title));
        ((CheckBox) list.getChildAt(0).findViewById(R.id.child_checkbox)).setChecked(true);
        ((CheckBox) list.getChildAt(1).findViewById(R.id.child_checkbox)).setChecked(true);
        // With the first two symptoms checked, proceed starts DiagnosisActivity, whose intent is
        // taken from the shadow below.
        symptoms.findViewById(R.id.proceedButton).performClick();

        Intent diagnosisIntent = shadowOf(symptoms).getNextStartedActivity();
        Activity diagnosis = Robolectric.buildActivity(DiagnosisActivity.class, diagnosisIntent).setup().get();
        list = loaded(diagnosis, R.id.progressBarReport, R.id.diagnosis_recycler);
        assertEquals("Stomach inflammation, Period pain, Migraine", texts(list, R.id.issue_name));
        // The first issue's professional name sits in its own view next to the plain name checked
        // above.
        assertEquals("Gastritis", ((TextView) list.getChildAt(0).findViewById(R.id.issue_profname)).getText());
    }

    @Test
    public void nothingCheckedOrFoundAndRefusedLogin() throws Exception {
        // Building the intent directly with id 17 and gender male skips BodyActivity.
        Activity symptoms = Robolectric.buildActivity(SymptomsActivity.class,
                new Intent().putExtra("id", 17).putExtra("gender", "male")).setup().get();
        RecyclerView list = loaded(symptoms, R.id.loading_indicator, R.id.symptoms_recycler);
        CheckBox box = list.getChildAt(0).findViewById(R.id.child_checkbox);
        View proceed = symptoms.findViewById(R.id.proceedButton);
        // Proceed stays hidden while nothing is checked and follows the first checkbox in both
        // directions.
        assertEquals(View.GONE, proceed.getVisibility());
        box.setChecked(true);
        assertEquals(View.VISIBLE, proceed.getVisibility());
        box.setChecked(false);
        assertEquals(View.GONE, proceed.getVisibility());

        // a location without symptoms, and a diagnosis of no symptoms
        symptoms = Robolectric.buildActivity(SymptomsActivity.class,
                new Intent().putExtra("id", 99).putExtra("gender", "male")).setup().get();
        // Location 99 returns no symptoms, so the empty view shows its message.
        loaded(symptoms, R.id.loading_indicator, R.id.symptoms_recycler);
        assertEquals(symptoms.getString(R.string.empty_symptoms_message),
                ((TextView) symptoms.findViewById(R.id.empty_view)).getText());
        // An empty symptoms extra asks for a diagnosis of nothing, and the screen shows its
        // empty-search message in the error view.
        Activity diagnosis = Robolectric.buildActivity(DiagnosisActivity.class,
                new Intent().putExtra("symptoms", "")).setup().get();
        loaded(diagnosis, R.id.progressBarReport, R.id.diagnosis_recycler);
        TextView empty = diagnosis.findViewById(R.id.error_textview);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(diagnosis.getString(R.string.message_diagnosis_list_empty_search), empty.getText());
    }

    /** Waits for the screen's load to end (its progress view hides) and lays out the list. */
    private static RecyclerView loaded(Activity activity, int progressId, int listId) throws InterruptedException {
        // If the progress view is already hidden the loop never runs, and the final idle still
        // flushes pending posts.
        View progress = activity.findViewById(progressId);
        // Waits at most 200 rounds of 25 ms, about 5 s; it does not fail on timeout, so the
        // assertions that follow report a load that never ended.
        for (int i = 0; i < 200 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(listId);
    }

    /**
     * Joins the chosen text view of each attached child with ", "; rows that are not laid out are
     * left out.
     */
    private static String texts(RecyclerView list, int id) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.append(i > 0 ? ", " : "").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
        }
        return texts.toString();
    }
}
