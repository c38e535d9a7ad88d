/*
 * Drives the nutrition search screen under Robolectric against the local web API server that each
 * test starts first. Each test opens NutritionsActivity through open(), with or without a search
 * in the STATE_SEARCH extra. It then waits with Idle.until for the list or the search field to
 * change before checking counts, titles and row contents. The counts checked (5, then 4, then 20
 * and 25) are what the served nutrition data is expected to return for "juice", the second tag and
 * "e".
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Nutrition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The nutrition search against the nutritionix stand-in (stubs/webapi/nutritions.json).
 */
@RunWith(RobolectricTestRunner.class)
public class NutritionsTest {

    /**
     * Runs before each test, so every search below has a server to answer it.
     */
    @Before
    public void startWebApi() throws Exception {
        webapi.WebApiServer.start();
    }

    /**
     * Builds the activity and runs it through create, start and resume, with the given search in
     * the STATE_SEARCH extra; null opens it with no search, so the typed-search path is used.
     */
    private static NutritionsActivity open(String search) {
        return Robolectric.buildActivity(NutritionsActivity.class,
                new Intent().putExtra("STATE_SEARCH", search)).setup().get();
    }

    @Test
    public void typedSearchListsHitsAndOpensOne() throws Exception {
        NutritionsActivity activity = open(null);
        EditText search = ((TextInputLayout) activity.findViewById(R.id.search)).getEditText();
        search.setText("juice");
        // Only an ACTION_DOWN of Enter is dispatched, so the field must start the search on that
        // event alone.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        RecyclerView list = activity.findViewById(R.id.nutritions_recycler_view);
        // The answer arrives asynchronously, so the test waits until the adapter holds any item
        // before checking the full count of 5.
        Idle.until(() -> list.getAdapter().getItemCount() > 0);

        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("juice", activity.getTitle().toString());
        // findViewHolderForAdapterPosition returns a holder only for a bound row, so position 0
        // must be bound once the wait ends.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Orange Juice", ((TextView) row.findViewById(R.id.nutrition_name)).getText().toString());
        TextView calories = row.findViewById(R.id.nutrition_calories);
        assertEquals("112 kcal", calories.getText().toString());
        // Checks that the colour picked for a 112 kcal value is the calories_high colour.
        assertEquals(activity.getColor(R.color.calories_high), calories.getCurrentTextColor());
        // The click is expected to start NutritionDetailActivity with the tapped Nutrition
        // parcelled under STATE_FILTER; getNextStartedActivity takes that recorded intent.
        row.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(NutritionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Orange Juice", ((Nutrition) detail.getParcelableExtra("STATE_FILTER")).fields.item_name);
    }

    @Test
    public void noHitsTagSearchAndNextPage() throws Exception {
        // a search from the search screen that finds nothing brings the search field back
        NutritionsActivity activity = open("pizza");
        RecyclerView list = activity.findViewById(R.id.nutritions_recycler_view);
        View searchField = activity.findViewById(R.id.search);
        // Waiting for the field to become VISIBLE marks that the empty answer for "pizza" was
        // handled; the list is then expected to be GONE.
        Idle.until(() -> searchField.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, searchField.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // a tapped tag searches its name
        RecyclerView tags = activity.findViewById(R.id.tags_recycler_view);
        // Position 1 is the second tag; its name, Coffee, is expected to become both the search
        // and the title.
        tags.findViewHolderForAdapterPosition(1).itemView.performClick();
        Idle.until(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Coffee", activity.getTitle().toString());

        // the end of the outer scroll adds the hits after the first 20
        activity = open("e");
        RecyclerView all = activity.findViewById(R.id.nutritions_recycler_view);
        Idle.until(() -> all.getAdapter().getItemCount() > 0);
        assertEquals(20, all.getAdapter().getItemCount());
        // The root of the fragment tagged "nutritions" is cast to a NestedScrollView, and the list
        // sits inside it, so paging follows the outer scroll rather than the RecyclerView's own.
        NestedScrollView scroll = (NestedScrollView) activity.getFragmentManager().findFragmentByTag("nutritions").getView();
        // Scrolling by the full height of the child reaches the bottom, which is expected to fetch
        // the next page and grow the list from 20 to 25.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        Idle.until(() -> all.getAdapter().getItemCount() == 25);
        assertEquals(25, all.getAdapter().getItemCount());
    }
}
