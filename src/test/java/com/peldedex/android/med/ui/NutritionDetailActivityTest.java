/*
 * Opens NutritionDetailActivity twice. The first time a Nutrition built in code is passed as a
 * parcelable extra, and the name and calories fill at once. The second time, after the local web
 * API server is started, only an id is passed, so the screen fetches the item and Idle.until waits
 * for its name to appear.
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Nutrition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * One nutrition item, passed whole by the search list or fetched by id for the dashboard's service.
 */
@RunWith(RobolectricTestRunner.class)
public class NutritionDetailActivityTest {

    private static String text(NutritionDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheItemPassedOrFetchedById() throws Exception {
        Nutrition passed = new Nutrition();
        passed.fields = new Nutrition.Fields();
        passed.fields.item_name = "Plain Yogurt";
        passed.fields.brand_name = "Dairy Dell";
        passed.fields.nf_calories = 61;
        NutritionDetailActivity byExtra = Robolectric.buildActivity(NutritionDetailActivity.class,
                new Intent().putExtra("STATE_FILTER", passed)).setup().get();
        assertEquals("Plain Yogurt", text(byExtra, R.id.nutrition_name));
        // The calorie view shows the integer nf_calories followed by " kcal", so 61 gives "61
        // kcal".
        assertEquals("61 kcal", text(byExtra, R.id.nutrition_calories));

        // Started only for the fetched case, because the passed item makes no request.
        webapi.WebApiServer.start();
        NutritionDetailActivity byId = Robolectric.buildActivity(NutritionDetailActivity.class,
                new Intent().putExtra("STATE_ID", "n19")).setup().get();
        Idle.until(() -> text(byId, R.id.nutrition_name).length() > 0);
        assertEquals("Greek Yogurt", text(byId, R.id.nutrition_name));
        // For the fetched item the brand appears in the profile view, which the passed case leaves
        // unchecked.
        assertEquals("Dairy Dell", text(byId, R.id.nutrition_profile));
        assertEquals("100 kcal", text(byId, R.id.nutrition_calories));
    }
}
