/*
 * Shows a checkable list of symptoms fetched from a remote health service for the body location id
 * and gender passed in the host activity's intent, and forwards the chosen symptom ids to
 * DiagnosisActivity. Each start, and each resume after a pause, runs a new SymptomsLoader: in the
 * background it gets a token, downloads the list and parses it through DataHandler, then hands the
 * result to SymptomsAdapter on the UI thread. Checking a box records the symptom id under its
 * adapter position in mSelectedSymptoms, and that map drives both the proceed button's visibility
 * and the extra it sends. The host activity must implement Callbacks and be a BaseActivity.
 */
package com.peldedex.android.med.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.SymptomsHandler;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.io.model.Symptom;
import com.peldedex.android.med.sync.DataHandler;
import com.peldedex.android.med.ui.widget.DividerItemDecoration;
import com.peldedex.android.med.util.ApiMedicUtils;
import com.peldedex.android.med.util.HttpUtil;
import com.peldedex.android.med.util.ImageLoader;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.StringsUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;

/**
 * A {@link Fragment} showing a list of symptoms.
 */
public class SymptomsFragment extends BaseFragment  {
    private static final String TAG = "SymptomsFragment";

    // Symptoms filter states
    public static final String STATE_FILTER = "STATE_FILTER";
    public static final String STATE_SEARCH = "STATE_SEARCH";
    /**
     * Gender text substituted into the request path; read from the "gender" extra in onCreate.
     */
    private String mGender;
    /**
     * Id substituted into the request path; defaults to 17 when the intent has no "id" extra.
     */
    private int mId;

    private SymptomsAdapter mSymptomsRecyclerAdapter;
    private RecyclerView mSymptomsRecyclerView;
    private TextView mEmptyView;
    private NestedScrollView mScrollView;
    private View mLoadingView;
    private String mSearchFilter;
    private SymptomsLoader mSymptomsLoader;
    private ImageLoader mImageLoader;
    /**
     * Set in onPause so onResume can tell a return from the first resume after onStart.
     */
    private boolean mWasPaused = false;
    /**
     * When non-null, the adapter puts a header row at position 0 and shifts every symptom down by
     * one.
     */
    private Service mFilter;
    private String mApiToken;

    private Button mProceedButton;

    /**
     * Maps adapter position to symptom id; cleared on every reload because positions are only
     * meaningful for the list they were taken from.
     */
    private HashMap<Integer, String> mSelectedSymptoms = new HashMap<>();

    /**
     * Starts as the no-op callbacks and is replaced by the host activity in onAttach and
     * onViewCreated.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    public interface Callbacks {

        /**
         * Called when fragment is attached to an activity.
         *
         * @param fragment A reference to the {@link SymptomsFragment} object associated with this
         *                 callback.
         */
        void onFragmentAttached(SymptomsFragment fragment);

        /**
         * Called when view of fragment is created.
         *
         * @param fragment A reference to the {@link SymptomsFragment} object associated with this
         *                 callback.
         */
        void onFragmentViewCreated(Fragment fragment);
    }

    /**
     * A dummy implementation of the {@link SymptomsFragment.Callbacks} interface that does
     * nothing. Used only when this fragment has not been attached yet to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {

        @Override
        public void onFragmentAttached(SymptomsFragment fragment) {}

        @Override
        public void onFragmentViewCreated(Fragment fragment) {}
    };

    public SymptomsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getActivity());
        }

        // Filter and search values come from the host activity's intent, not from the fragment's
        // arguments.
        mFilter = getActivity().getIntent().getParcelableExtra(STATE_FILTER);
        mSearchFilter = getActivity().getIntent().getStringExtra(STATE_SEARCH);
        LOGD(TAG, "mSearchFilter: " + mSearchFilter);

        mId = getActivity().getIntent().getIntExtra("id", 17);

        mGender = getActivity().getIntent().getStringExtra("gender");

        Bundle args = getArguments();
        if (args != null) {

            // only set mSearchFilter if it hasn't been set above
            if (TextUtils.isEmpty(mSearchFilter)) {
                mSearchFilter = args.getString(STATE_SEARCH);
            }

            LOGD(TAG, "mSearchFilter: " + mSearchFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_symptoms, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Attach this fragment's host with a callback listener
        // to send view creation event
        mCallbacks = (Callbacks) getActivity();
        // The host must implement Callbacks, otherwise this cast throws ClassCastException.
        mCallbacks.onFragmentViewCreated(this);

        mScrollView = (NestedScrollView) view.findViewById(R.id.recent_nested_scrollview);

        // The recycler view is set up here so that onViewStateRestored, which runs later, can
        // reach its layout manager.
        initRecyclerViews(view);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
        mLoadingView = view.findViewById(R.id.loading_indicator);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity receives the attach event.
        mCallbacks = (Callbacks) getActivity();
        mCallbacks.onFragmentAttached(this);

        // restartSymptomsLoader cancels and replaces this task before anything is executed.
        mSymptomsLoader = new SymptomsLoader();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The proceed button is looked up in the activity's layout rather than the fragment's
        // view, so this waits until the activity has been created.
        mProceedButton = (Button) getActivity().findViewById(R.id.proceedButton);
        mProceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a comma-separated list of quoted ids: selections "10" and "15" give
                // "10","15", in the map's key order rather than list order.
                StringBuilder symptomsBuilder = new StringBuilder();
                for (Integer key : mSelectedSymptoms.keySet()) {
                    if (mSelectedSymptoms.containsKey(key)) {
                        if (!TextUtils.isEmpty(symptomsBuilder.toString())) {
                            symptomsBuilder.append(",");
                        }
                        symptomsBuilder.append("\"").append(mSelectedSymptoms.get(key)).append("\"");
                    }
                }
                Intent intent = new Intent(getActivity(), DiagnosisActivity.class);
                intent.putExtra("symptoms", symptomsBuilder.toString());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // restore the recyclerview states
        if (savedInstanceState != null) {
            Parcelable recent = savedInstanceState.getParcelable("recycler");
            // Needs the layout manager that initRecyclerViews set in onViewCreated.
            mSymptomsRecyclerView.getLayoutManager().onRestoreInstanceState(recent);
        }
    }

    private void initRecyclerViews(View view) {
        // initialize recyclerview for symptoms
        mSymptomsRecyclerView = (RecyclerView) view.findViewById(R.id.symptoms_recycler);
        mSymptomsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSymptomsRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL_LIST));
        // Nested scrolling is turned off because the list sits inside a NestedScrollView, which
        // does the scrolling.
        mSymptomsRecyclerView.setNestedScrollingEnabled(false);

        mSymptomsRecyclerAdapter = new SymptomsAdapter(getActivity());
        mSymptomsRecyclerView.setAdapter(mSymptomsRecyclerAdapter);
    }

    /*
     * ----- LIFECYCLE AND LOADERS -----
     */
    @Override
    public void onStart() {
        super.onStart();
        // After a stop the fragment is also paused, so onResume right after this restarts again
        // and that second start cancels this one.
        restartSymptomsLoader();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWasPaused) {
            // Reload data to ensure it is not stale.
            mWasPaused = false;
            LOGD(TAG, "Reloading data as a result of onResume()");
            restartSymptomsLoader();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mWasPaused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void restartSymptomsLoader() {
        // Any selection belonged to the previous list, so it is dropped and the proceed button is
        // hidden until a new box is checked.
        if (mSelectedSymptoms != null) {
            mSelectedSymptoms.clear();
        }
        if (mProceedButton != null) {
            mProceedButton.setVisibility(View.GONE);
        }

        if (mSymptomsLoader != null) {
            // AsyncTask instances run only once, so the running task is cancelled and a fresh one
            // is created for each load.
            mSymptomsLoader.cancel(true);
        }

        mSymptomsLoader = new SymptomsLoader();

        mSymptomsLoader.execute();
    }

    /**
     * Runs on the UI thread with the loader's result; null means the load failed or was cancelled
     * and leaves the views untouched.
     */
    private void updateSymptomsList(List<Symptom> data) {
        /*
         * Checks if the fragment is currently added to its parent activity.
         */
        if (!isAdded()) {
            return;
        }

        if (data == null) {
            LOGD(TAG, "updateSymptomsList: not ready yet... no data.");
            return;
        }

        setRefreshing(false);

        // An empty list shows the empty message; a non-empty one hides it along with the loading
        // indicator.
        if (data.size() > 0) {
            hideEmptyView();
        } else {
            showEmptyView();
        }

        LOGD(TAG, "updateSymptomsList: list changed");

        mSymptomsRecyclerAdapter.setData(data);
    }


    public void setRefreshing(boolean isRefresh) {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(isRefresh ? View.VISIBLE : View.GONE);
        }
    }

    private void hideEmptyView() {
        if (!isAdded()) {
            return;
        }

        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }

        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    private void showEmptyView() {
        if (!isAdded()) {
            return;
        }

        if (mEmptyView != null) {
            mEmptyView.setText(R.string.empty_symptoms_message);

            mEmptyView.setVisibility(View.VISIBLE);
        }

        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Header (type 2) and footer (type 3) holders leave all three view fields null, so only item
     * holders may be bound to a symptom.
     */
    class SymptomViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        ImageView photoView;
        CheckBox checkBox;

        int type;
        SymptomViewHolder(View itemView, int type) {
            super(itemView);

            this.type = type;

            // header
            if (type == 2) {
                return;
            }
            // footer
            if (type == 3) {
                return;
            }
            nameView = (TextView) itemView.findViewById(R.id.bp_title);
            photoView = (ImageView) itemView.findViewById(R.id.list_item_icon);
            checkBox = (CheckBox) itemView.findViewById(R.id.child_checkbox);
        }

        public int getType() {
            return type;
        }
    };

    private class SymptomsAdapter extends RecyclerView.Adapter<SymptomViewHolder>
            implements PopupMenu.OnMenuItemClickListener {

        Context mContext;
        LayoutInflater mInflater;
        private boolean mDataValid;
        List<Symptom> mSymptoms;

        public SymptomsAdapter(Context context) {

            mContext = context;
            mInflater = LayoutInflater.from(mContext);

        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            return false;
        }

        public void setData(List<Symptom> data) {
            mSymptoms = data;
            mDataValid = mSymptoms != null;
            this.notifyDataSetChanged();
        }

        public int getDataCount() {
            return mSymptoms == null ? 0 : mSymptoms.size();
        }

        @Override
        public int getItemCount() {
            int count = getDataCount();
            // For example, 5 symptoms with a filter set give 6 rows, while 0 symptoms give 0 rows
            // with no header.
            if (hasHeader() && getDataCount() > 0) {
                count ++;
            }
            // hasFooter returns false, so no footer row is ever counted.
            if (hasFooter() && mSymptoms != null) {
                count ++;
            }
            return count;
        }

        private boolean hasHeader() {
            return mFilter != null;
        }

        private boolean hasFooter() {
            return false;
        }

        // View types: 1 = item, 2 = header, 3 = footer
        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header only when a filter exists; every other position is an item
            // row.
            if (position == 0 && hasHeader()) {
                return 2;
            }
            if (position == getItemCount() - 1 && hasFooter()) {
                return 3;
            }
            return 1;
        }

        @Override
        public SymptomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layoutId = R.layout.symptom_list_item;
            switch (viewType) {
                case 2:
                    layoutId = R.layout.symptom_list_header;
                    break;
                case 3:
                    layoutId = R.layout.symptom_list_footer;
                    break;
            }
            View parentView = mInflater.inflate(layoutId, parent, false);

            SymptomViewHolder holder = new SymptomViewHolder(parentView, viewType);
            return holder;
        }

        @Override
        public void onBindViewHolder(final SymptomViewHolder holder, int position) {
            if (holder.getType() == 2) {
                return;
            }
            if (holder.getType() == 3) {
                return;
            }

            // While a load is running, onPreExecute sets the data to null, so item rows are not
            // bound.
            if (!mDataValid) {
                return;
            }

            // the header takes the first adapter position
            final Symptom symptom = mSymptoms.get(hasHeader() ? position - 1 : position);

            final String symptomId = symptom.ID;

            String symptomName = symptom.Name;

            holder.nameView.setText(symptomName);

            String photoUrl = null;
            // A value that is not a URL is treated as a drawable name in the app's package; a URL
            // or empty value goes to the image loader.
            if (!TextUtils.isEmpty(photoUrl) && !StringsUtil.isURL(photoUrl)) {
                int resourceId = getResources().getIdentifier(photoUrl , "drawable",
                        getActivity().getPackageName());
                if (resourceId > 0) {
                    holder.photoView.setImageResource(resourceId);
                }
            } else {
                mImageLoader.loadImage(photoUrl, holder.photoView);
            }

            if (holder.checkBox != null) {
                // The old listener is removed before the checkbox is reset, so reusing a holder
                // for another row cannot add or remove that row's selection.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setChecked(mSelectedSymptoms.containsKey(position));
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            mSelectedSymptoms.put(holder.getAdapterPosition(), symptomId);
                        } else {
                            mSelectedSymptoms.remove(holder.getAdapterPosition());
                        }
                        // The proceed button is visible exactly while at least one symptom is
                        // selected.
                        if (!mSelectedSymptoms.isEmpty()) {
                            mProceedButton.setVisibility(View.VISIBLE);
                        } else {
                            mProceedButton.setVisibility(View.GONE);
                        }
                    }
                });
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
    }

    private class SymptomsLoader extends AsyncTask<String, Void, List<Symptom>> {

        public SymptomsLoader() {
            super();
        }

        @Override
        protected void onPreExecute() {
            setRefreshing(true);
            mSymptomsRecyclerAdapter.setData(null);
        }

        @Override
        protected List<Symptom> doInBackground(String... params) {
            // Returns null if the fragment has already left its activity; onPostExecute then does
            // nothing.
            Activity activity = getActivity();
            if (activity == null) {
                return null;
            }

            try {
                String authServiceUrl = "https://authservice.priaid.ch/login";
                // A new token is requested on every load and kept in mApiToken for the symptoms
                // request.
                mApiToken = ApiMedicUtils.getToken(authServiceUrl, getString(R.string.api_token), getString(R.string.api_uid));

                // The [id] and [gender] placeholders in the path are filled from mId and mGender,
                // then the token is appended as a query parameter.
                String serviceUrl = StringsUtil.replace("https://healthservice.priaid.ch/symptoms/[id]/[gender]?language=en-gb&format=json",
                        "[id]", String.valueOf(mId));
                serviceUrl = StringsUtil.replace(serviceUrl, "[gender]", mGender);
                serviceUrl += "&token=" + mApiToken;
                String response = HttpUtil.doGet(serviceUrl);
                JSONObject data = new JSONObject();
                // The response must be a JSON array; it is wrapped under the "symptoms" key, the
                // form DataHandler reads for the "symptoms" handler.
                JSONArray symptoms = new JSONArray(response);
                data.put("symptoms", symptoms);
                LogUtils.LOGD(TAG, data.toString());

                if (!TextUtils.isEmpty(data.toString())) {
                    DataHandler datahandler = new DataHandler(activity, new String[]{"symptoms"});
                    datahandler.applyData(new String[]{data.toString()}, "Thu, 1 January 2017 00:01:03 +3:00", true);
                    SymptomsHandler handler = (SymptomsHandler) datahandler.getHandler("symptoms");
                    return handler.getSymptoms();
                }
            } catch (Exception e) {
                // Any failure in the token, request, parsing or handling is logged, and the method
                // returns null.
                LOGE(TAG, e.toString(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Symptom> data) {
            // Skips all UI work once the fragment is detached, since its views and activity cannot
            // be used.
            if (!isAdded() || getActivity() == null) {
                return;
            }
            setRefreshing(false);
            ((BaseActivity) getActivity()).setRefreshing(false);
            if (data == null) {
                // A failed load shows the empty message here, because updateSymptomsList returns
                // early on null.
                showEmptyView();
            }
            updateSymptomsList(data);
        }

    }
}
