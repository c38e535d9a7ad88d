/*
 * Fetches likely diagnoses for a symptom string from a remote web service on a background task and
 * lists them in a RecyclerView, with a progress view and an empty-result message. onCreate reads
 * the symptoms and filters from the host intent, and onViewCreated wires the list, empty and
 * loading views. onStart, and onResume after a pause, call restartDiagnosisLoader, which cancels
 * any running DiagnosisLoader and starts a new one. The loader clears the adapter, fetches a
 * token, downloads and parses the diagnosis array through DataHandler, then hands the list to
 * updateDiagnosisList on the UI thread. The adapter adds a header row whenever mFilter is set.
 */
package com.peldedex.android.med.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.DiagnosisHandler;
import com.peldedex.android.med.io.model.Diagnosis;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.sync.DataHandler;
import com.peldedex.android.med.ui.widget.DividerItemDecoration;
import com.peldedex.android.med.util.ApiMedicUtils;
import com.peldedex.android.med.util.HttpUtil;
import com.peldedex.android.med.util.ImageLoader;
import com.peldedex.android.med.util.StringsUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;

public class DiagnosisFragment extends BaseFragment{

    private static final String TAG = "DiagnosisFragment";

    /**
     * Read from the intent in onCreate; when non-null the adapter shows a header row and shifts
     * every data position down by one.
     */
    private Service mFilter;
    private RecyclerView mDiagnosisRecyclerView;
    private DiagnosisAdapter mDiagnosisRecyclerAdapter;
    private TextView mEmptyView;
    private DiagnosisLoader mDiagnosisLoader;
    /**
     * Set in onPause so that onResume reloads only after a pause; on first start only onStart
     * loads. Coming back from a stop, onStart and onResume both restart the loader, and the second
     * restart cancels the first.
     */
    private boolean mWasPaused = false;
    /**
     * Taken from the intent, falling back to the arguments when empty; in this class it is only
     * logged.
     */
    private String mSearchFilter;
    private View mLoadingView;
    /**
     * Spliced as-is between the brackets of the symptoms query parameter, so "10,14" becomes
     * symptoms=[10,14].
     */
    private String mSymptoms;
    /**
     * Overwritten from the background thread on every load.
     */
    private String mApiToken;

    private ImageLoader mImageLoader;

    /**
     * Starts as a no-op so it can be called before a host is bound. onAttach replaces it with
     * the host activity, which must implement Callbacks or that cast throws ClassCastException.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    private NestedScrollView mScrollView;

    /**
     * The host activity must implement this: onFragmentAttached is called from onAttach and
     * onFragmentViewCreated from onViewCreated.
     */
    public interface Callbacks {

        void onFragmentAttached(DiagnosisFragment fragment);
        void onFragmentViewCreated(Fragment fragment);
    }

    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onFragmentAttached(DiagnosisFragment fragment) {
        }

        @Override
        public void onFragmentViewCreated(Fragment fragment) {

        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getActivity());
        }

        // Intent extras are read on every onCreate; any missing key leaves the field null.
        mFilter = getActivity().getIntent().getParcelableExtra("STATE_FILTER");
        mSearchFilter = getActivity().getIntent().getStringExtra("STATE_SEARCH");
        LOGD(TAG, "mSearchFilter: " +mSearchFilter);
        mSymptoms = getActivity().getIntent().getStringExtra("symptoms");

        if (getArguments() != null) {
            // Arguments are consulted only when the intent carried no search text, so the intent
            // value wins.
            if (TextUtils.isEmpty(mSearchFilter)) {
                mSearchFilter = getArguments().getString("STATE_SEARCH");

            }
            LOGD(TAG, "mSearchFilter: " +mSearchFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_diagnosis, container,false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Casts the host again, so a host that is not a Callbacks fails here as well as in
        // onAttach.
        mCallbacks = (Callbacks) getActivity();
        mCallbacks.onFragmentViewCreated(this);

        mScrollView = (NestedScrollView) view.findViewById(R.id.nested_scrollview);
        initRecyclerViews(view);
        mEmptyView = (TextView) view.findViewById(R.id.error_textview);
        mLoadingView = view.findViewById(R.id.progressBarReport);

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host activity is stored in mCallbacks here, so it is told about every attach.
        mCallbacks = (Callbacks) activity;
        mCallbacks.onFragmentAttached(this);

        // onAttach runs before onCreate, so this loader is built before mSymptoms is read; it is
        // not executed here, and onStart's restart cancels and replaces it.
        mDiagnosisLoader = new DiagnosisLoader(mSymptoms);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // Restore data/Recycler view state
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The bundle is null on first creation; otherwise the Parcelable stored under "recycler"
        // is handed back to the layout manager to restore the scroll position.
        if (savedInstanceState != null) {
            // Restore the layout manager's saved state.
            Parcelable recyclerState = savedInstanceState.getParcelable("recycler");
            mDiagnosisRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
        }
    }
    private void initRecyclerViews(View view){
        //Diagnosis:
        mDiagnosisRecyclerView = (RecyclerView) view.findViewById(R.id.diagnosis_recycler);
        mDiagnosisRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mDiagnosisRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // With nested scrolling off, the list scrolls as part of the enclosing NestedScrollView
        // rather than on its own.
        mDiagnosisRecyclerView.setNestedScrollingEnabled(false);
        mDiagnosisRecyclerAdapter = new DiagnosisAdapter(getActivity());
        mDiagnosisRecyclerView.setAdapter(mDiagnosisRecyclerAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        restartDiagnosisLoader(mSymptoms);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWasPaused) {
            mWasPaused = false;
            LOGD(TAG, "Reloading data as a result of onResume()");
            restartDiagnosisLoader(mSymptoms);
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



    /*
    Diagnosis Loader
     */

    private void restartDiagnosisLoader(String symptoms) {
        // cancel(true) may interrupt the running download; an AsyncTask can execute only once, so
        // each reload needs a fresh instance.
        if (mDiagnosisLoader != null) {
            mDiagnosisLoader.cancel(true);
        }
        mDiagnosisLoader = new DiagnosisLoader(symptoms);
        mDiagnosisLoader.execute();
    }


    private void updateDiagnosisList(List<Diagnosis> data) {
        // Results can arrive after the fragment is detached, when views and resources are no
        // longer usable.
        if(!isAdded()) {
            return;
        }
        // A null list means the load failed or the activity was gone; the list stays cleared from
        // onPreExecute and no empty message is shown.
        if(data == null){
            LOGD(TAG, "updateDiagnosisList: not ready yet... no data.");
            return;
        }
        setRefreshing(false);

        // A non-empty result shows the list and hides the message; zero items hides the list and
        // shows the empty-search text.
        if(data.size() > 0) {
            hideEmptyView();
            mDiagnosisRecyclerView.setVisibility(View.VISIBLE);
        } else {
            showEmptyView();
            mDiagnosisRecyclerView.setVisibility(View.GONE);
        }
        LOGD(TAG, "updateDiagnosisList: list changed");
        mDiagnosisRecyclerAdapter.setData(data);

    }

    /**
     * Public so the host can drive the progress view; a null view before onViewCreated is ignored.
     */
    public void setRefreshing(boolean enable) {
        if(mLoadingView != null){
            mLoadingView.setVisibility(enable ? View.VISIBLE : View.GONE);
        }


    }

    private void hideEmptyView() {
        if(!isAdded()) {
            return;
        }
        if(mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
        if(mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    private void showEmptyView(){
        if(!isAdded()) {
            return;
        }
        if(mEmptyView != null) {
            mEmptyView.setText(R.string.message_diagnosis_list_empty_search);

            mEmptyView.setVisibility(View.VISIBLE);
        }
        if(mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /*
    Diagnosis RecyclerView Adapter
     */

    class DiagnosisViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView profileView;
        ImageView photoView;
        CheckBox checkBox;
        int type;
        DiagnosisViewHolder(View itemView, int type) {
            super(itemView);
            this.type = type;
            // Header and footer holders keep their view fields null; onBindViewHolder returns for
            // these types before touching them.
            if(type == DiagnosisAdapter.TYPE_HEADER) {
                return;
            }else if(type == DiagnosisAdapter.TYPE_FOOTER) {
                return;
            }
            nameView = (TextView) itemView.findViewById(R.id.issue_name);
            profileView = (TextView) itemView.findViewById(R.id.issue_profname);
            photoView = (ImageView) itemView.findViewById(R.id.issue_icon);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }

        public int getType() {
            return type;
        }
    }

    private class DiagnosisAdapter extends RecyclerView.Adapter<DiagnosisViewHolder>
            implements PopupMenu.OnMenuItemClickListener{

        Context mContext;
        LayoutInflater mInflater;
        List<Diagnosis> mDiagnosis;
        private static final int TYPE_HEADER = 2;
        private static final int TYPE_FOOTER = 3;
        private static final int TYPE_NORMAL = 1;

        private boolean mDataValid;

        public DiagnosisAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);

        }

        public void setData(List<Diagnosis> data) {
            mDiagnosis = data;
            // setData(null) marks the data invalid, so bound rows are left untouched until real
            // data arrives.
            mDataValid = mDiagnosis != null;

            notifyDataSetChanged();
        }

        public int getDataCount(){
            int dataCount = 0;

            dataCount = mDiagnosis == null ? 0 : mDiagnosis.size();


            return dataCount;
        }

        @Override
        public int getItemCount() {
            int dataCount = getDataCount();
            // The header counts only when there is at least one item, and the footer whenever the
            // list is non-null. For example, a filter with 3 diagnoses gives 4 rows. hasFooter
            // returns false, so no footer row is counted.
            if( hasHeader() && dataCount > 0 ) { dataCount++; }
            if( hasFooter() && mDiagnosis != null ) { dataCount++; }
            return dataCount;
        }

        private boolean hasHeader() {
            return mFilter != null;
        }

        private boolean hasFooter() {
            return false;

        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header only when a filter is set; because hasFooter is false,
            // every other position is a normal card.
            if (position == 0 && hasHeader()) {
                return TYPE_HEADER;
            } else if (position == getItemCount()-1 && hasFooter()) {
                return TYPE_FOOTER;
            } else {
                return TYPE_NORMAL;
            }
        }

        @Override
        public DiagnosisViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The default branch covers TYPE_NORMAL, so any unlisted type also inflates a
            // diagnosis card.
            int layout= 0;


            switch(viewType) {
                case TYPE_HEADER:
                    layout = R.layout.list_item_filter_header;
                    break;
                case TYPE_FOOTER:
                    layout = R.layout.list_item_diagnosis_footer;
                    break;
                default:
                    layout = R.layout.list_item_diagnosis_card;

            }
            final View view = mInflater.inflate(layout, parent, false);

            return new DiagnosisViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(DiagnosisViewHolder holder, final int position) {
            if(holder.getType() == TYPE_HEADER) {
                return;
            } else if(holder.getType() == TYPE_FOOTER) {
                return;
            }

            // Set false by onPreExecute's setData(null) while a reload is running.
            if (!mDataValid) {
                // no data available (yet)
                return;
            }

            // The header occupies position 0, so with a filter set, position 1 maps to list index
            // 0.
            final Diagnosis diagnosis = mDiagnosis.get(hasHeader() ? position - 1 : position);

            String issueID = diagnosis.Issue.ID;
            String issueName = diagnosis.Issue.Name;
            String issueProfName = diagnosis.Issue.ProfName;


            String iconURL = null;
            holder.nameView.setText(issueName);
            holder.profileView.setText(issueProfName);

            // A non-empty string that is not a URL is looked up as a drawable name in the app
            // package, and the image is set only when the lookup finds an id above 0. Any other
            // value goes to the image loader.
            if(!TextUtils.isEmpty(iconURL) && !StringsUtil.isURL(iconURL)){
                int resId = getResources().getIdentifier(iconURL, "drawable",
                        getActivity().getPackageName());

                if (resId > 0) {
                    holder.photoView.setImageResource(resId);
                }

            } else {
                mImageLoader.loadImage(iconURL, holder.photoView);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                }
            });
        }


        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return false;
        }


    }

    /*
    Diagnosis Loader
     */

    private class DiagnosisLoader extends AsyncTask<String, Void, List<Diagnosis>> {

        String mSymptoms;
        public DiagnosisLoader(String symptoms) {
            mSymptoms = symptoms;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; clearing the adapter makes bind calls
            // return early while the load is in flight.
            setRefreshing(true);

            mDiagnosisRecyclerAdapter.setData(null);

        }

        @Override
        protected List<Diagnosis> doInBackground(String... params) {
            // getActivity() is null once the fragment is detached, so the task returns null
            // without calling the service.
            Activity activity = getActivity();
            if(activity == null) {
                return null;
            }
            try {
                List<Diagnosis> diagnosisList = null;
                // A new token is requested on every load, using credentials held in string
                // resources.
                mApiToken = ApiMedicUtils.getToken(
                        "https://authservice.priaid.ch/login",
                        getString(R.string.api_medic_username),
                        getString(R.string.api_medic_password));

                StringBuilder diagnosisUrl = new StringBuilder();
                // Builds a GET query asking for English JSON output; mSymptoms is inserted without
                // encoding between the brackets.
                diagnosisUrl.append("https://healthservice.priaid.ch/diagnosis?")
                        .append("language=en-gb")
                        .append("&format=")
                        .append("json")
                        .append("&symptoms=[")
                        .append(mSymptoms)
                        .append("]&gender=male&year_of_birth=1988")
                        .append("&token=")
                        .append(mApiToken);

                String diagnosisjsonArray = HttpUtil.doGet(diagnosisUrl.toString());

                JSONObject diagnosisJson = new JSONObject();
                // The response must be a JSON array; it is wrapped under "diagnosis", the same key
                // DataHandler is created with, so that key's handler parses it. A response that is
                // not an array throws and is caught below.
                diagnosisJson.put("diagnosis", new JSONArray(diagnosisjsonArray));
                LOGD(TAG, diagnosisJson.toString());


                if(!TextUtils.isEmpty(diagnosisJson.toString())){
                    DataHandler d = new DataHandler(activity, new String[]{"diagnosis"});
                    d.applyData(new String[]{diagnosisJson.toString()}, "Thu, 1 January 2017 00:01:03 +3:00", true);
                    // The handler registered under "diagnosis" is cast to DiagnosisHandler to read
                    // the parsed list.
                    diagnosisList = ((DiagnosisHandler)d.getHandler("diagnosis")).getDiagnosis();

                }

                return diagnosisList;
            } catch (Exception ex){
                // Any network, token or parsing failure is logged and turns into a null result,
                // which updateDiagnosisList treats as no data.
                LOGE(TAG, ex.toString(),ex);
            }


            return null;
        }

        @Override
        protected void onPostExecute(List<Diagnosis> data) {
            // Runs on the UI thread; a detached fragment drops the result.
            if (!isAdded() || getActivity() == null) {
                return;
            }
            setRefreshing(false);

            ((BaseActivity)getActivity()).setRefreshing(false);

            updateDiagnosisList(data);
        }
    }

}
