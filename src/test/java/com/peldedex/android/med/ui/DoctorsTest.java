/*
 * Runs DoctorsActivity against the local web API server, which is started before each test, and
 * waits on Idle.until for the results to arrive. The first test passes a search term in the
 * intent, then checks the first page, the next page loaded on scroll, and the opening of a
 * doctor's detail. The second test types a term that finds nothing and expects the search field to
 * be shown instead of the list.
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Doctor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The doctors search against the betterdoctor stand-in (stubs/webapi/doctors.json).
 */
@RunWith(RobolectricTestRunner.class)
public class DoctorsTest {

    @Before
    public void startWebApi() throws Exception {
        // Started before each test so the activity's first request already has a server to reach.
        webapi.WebApiServer.start();
    }

    /**
     * Reads the rating bar of the row at a position; findViewHolderForAdapterPosition returns null
     * for a row that is not laid out, so only positions on screen can be read.
     */
    private static float rating(RecyclerView list, int position) {
        return ((RatingBar) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ratingBar))
                .getRating();
    }

    @Test
    public void searchFromTheSearchScreenListsBestRatedAndLoadsTheNextPage() throws Exception {
        DoctorsActivity activity = Robolectric.buildActivity(DoctorsActivity.class,
                new Intent().putExtra("STATE_SEARCH", "family")).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view_doctors_catalog);
        Idle.until(() -> list.getAdapter().getItemCount() > 0);
        // The first page holds 20 doctors; the ratings of rows 0, 1 and 19 are then checked for
        // descending order.
        assertEquals(20, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ada Abbott", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("Portland, Oregon", ((TextView) first.findViewById(R.id.address)).getText().toString());
        assertTrue(rating(list, 0) >= rating(list, 1) && rating(list, 1) >= rating(list, 19));

        NestedScrollView scroll = (NestedScrollView) activity.getFragmentManager().findFragmentByTag("doctors").getView();
        // Scrolls the fragment's scroll view by its content's full height to reach the end, which
        // loads the next page; a count of 21 means that page added one doctor.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        Idle.until(() -> list.getAdapter().getItemCount() == 21);
        assertEquals(21, list.getAdapter().getItemCount());

        // The row view saved before the scroll is clicked; the detail intent carries the whole
        // Doctor under STATE_FILTER, here the one with uid d01.
        first.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DoctorDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("d01", ((Doctor) detail.getParcelableExtra("STATE_FILTER")).uid);
    }

    @Test
    public void typedSearchWithNoResultShowsTheSearchFieldAgain() throws Exception {
        DoctorsActivity activity = Robolectric.setupActivity(DoctorsActivity.class);
        TextInputLayout empty = activity.findViewById(R.id.catalog_empty_view);
        EditText search = empty.getEditText();
        search.setText("nobody");
        // The search starts from the Enter key on the field; the wait ends once the empty view is
        // visible, and the list must then be gone.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Idle.until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_view_doctors_catalog).getVisibility());
    }
}
