/*
 * Tests the pills screen by typing an ingredient, pressing Enter and comparing the RecyclerView
 * with what the local web API server returns. The helper search() types, waits out the progress
 * container and then lays the list out by hand, so its rows exist for
 * findViewHolderForAdapterPosition. Each test starts the server and sets up a fresh PillsActivity
 * before searching.
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldedex.android.med.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The pills job: the typed ingredient is asked of the pillbox stand-in and its pills listed.
 */
@RunWith(RobolectricTestRunner.class)
public class PillsActivityTest {

    /** Types the ingredient, presses enter and waits for the answer; gives the list. */
    private static RecyclerView search(PillsActivity activity, String ingredient) throws Exception {
        EditText edit = activity.findViewById(R.id.search_edittext);
        edit.setText(ingredient);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        View progress = activity.findViewById(R.id.progressContainer);
        // Polls at most 100 times at 50 ms, so about 5 s. The first 5 rounds always run, giving
        // the request time to show the progress container; after that the loop ends once the
        // container is hidden. Each round idles the main looper so posted callbacks run.
        for (int i = 0; i < 100 && (i < 5 || progress.getVisibility() == View.VISIBLE); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Robolectric performs no real layout, so an explicit measure and a layout to 1000 by 2000
        // make the adapter bind its rows as children.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    @Test
    public void listsThePillsOfTheIngredient() throws Exception {
        webapi.WebApiServer.start();
        PillsActivity activity = Robolectric.setupActivity(PillsActivity.class);
        RecyclerView list = search(activity, "aspirin");
        // stubs/webapi/pills.json: two pills hold aspirin
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Aspirin 81 MG Oral Tablet",
                ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void emptyIngredientRefusedAndNoMatchListsNothing() throws Exception {
        webapi.WebApiServer.start();
        PillsActivity activity = Robolectric.setupActivity(PillsActivity.class);
        // A blank ingredient of one space is expected to leave the list empty and to set an error
        // on the field instead of searching.
        assertEquals(0, search(activity, " ").getAdapter().getItemCount());
        assertNotNull(((EditText) activity.findViewById(R.id.search_edittext)).getError());

        // A successful search fills the list first, so the zinc search that follows proves that an
        // empty answer clears earlier rows.
        search(activity, "aspirin");
        // no pill holds zinc: the answer is empty and the list is cleared
        assertEquals(0, search(activity, "zinc").getAdapter().getItemCount());
    }
}
