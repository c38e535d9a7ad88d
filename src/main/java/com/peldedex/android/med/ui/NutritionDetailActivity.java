/*
 * Shows one nutrition item's name, brand and calories. onCreate first looks for a whole Nutrition
 * parcel in the intent. If there is none, it starts a background fetch by the string id extra, and
 * the result is shown from onPostExecute on the main thread. Both paths end in showNutrition,
 * which reads mNutrition, the only state shared between the activity and the loader.
 */
package com.peldedex.android.med.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Nutrition;
import com.peldedex.android.med.util.HttpUtil;
import com.peldedex.android.med.util.StringsUtil;

import java.net.URLEncoder;

import static com.peldedex.android.med.util.LogUtils.LOGE;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

/**
 * Shows one nutrition item: passed whole in the "STATE_FILTER" extra by the nutrition search, or
 * fetched by its item id in the "STATE_ID" extra (a dashboard service tagged SERVICE_NUTRITION).
 */
public class NutritionDetailActivity extends BaseActivity {
    private static final String TAG = makeLogTag(NutritionDetailActivity.class);

    /**
     * Set either from the intent or by the loader; it stays null until the fetch ends, and also if
     * the fetch fails.
     */
    private Nutrition mNutrition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nutrition_detail);
        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mNutrition = getIntent().getParcelableExtra("STATE_FILTER");
        if (mNutrition == null) {
            new NutritionLoader(getIntent().getStringExtra("STATE_ID")).execute();
        } else {
            showNutrition();
        }
    }

    private void showNutrition() {
        // A failed fetch leaves mNutrition null, so no view is filled in and the title is left as
        // it was.
        if (mNutrition == null || mNutrition.fields == null) {
            return;
        }
        setTitle(mNutrition.fields.item_name);
        ((TextView) findViewById(R.id.nutrition_name)).setText(mNutrition.fields.item_name);
        ((TextView) findViewById(R.id.nutrition_profile)).setText(mNutrition.fields.brand_name);
        // a brand has no calories of its own
        TextView caloriesView = (TextView) findViewById(R.id.nutrition_calories);
        // Items whose _type is "brand" hide the calories line; every other type, including a null
        // type, shows the calories formatted by StringsUtil.
        if ("brand".equals(mNutrition._type)) {
            caloriesView.setVisibility(View.GONE);
        } else {
            caloriesView.setText(getString(R.string.nutrition_calories,
                    StringsUtil.formatDouble(mNutrition.fields.nf_calories)));
        }
    }

    /**
     * Fetches one item's fields by its id; null on any failure.
     */
    private class NutritionLoader extends AsyncTask<Void, Void, Nutrition> {
        String mId;

        NutritionLoader(String id) {
            mId = id;
        }

        @Override
        protected Nutrition doInBackground(Void... params) {
            try {
                // The id is URL-encoded so that characters such as spaces or ampersands cannot
                // break the query string.
                String json = HttpUtil.doGet("https://api.nutritionix.com/v1_1/item?id="
                        + URLEncoder.encode(mId, "UTF-8") + "&appId=YOUR_APP_ID&appKey=YOUR_APP_KEY");
                Nutrition nutrition = new Nutrition();
                // The response body is parsed straight into Fields and wrapped in a new Nutrition,
                // so _type stays unset and the calories line is always shown for fetched items.
                nutrition.fields = new Gson().fromJson(json, Nutrition.Fields.class);
                return nutrition;
            } catch (Exception e) {
                // Any network, encoding or parsing error is logged here, and the task then returns
                // null.
                LOGE(TAG, e.toString(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Nutrition result) {
            mNutrition = result;
            showNutrition();
        }
    }
}
