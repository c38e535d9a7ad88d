/*
 * Shows a paged, searchable list of doctors fetched over HTTP, below a horizontal row of tags that
 * each start a new search. A search term comes from the host intent or fragment arguments, from
 * the empty-state text field, or from a tapped tag. restartDoctorsLoader cancels any running
 * DoctorsLoader and starts a new one, whose background fetch asks for the next page by skipping
 * the doctors already held and parses the reply through DataHandler. updateDoctorsList appends the
 * result to the shared mDoctors list that DoctorsAdapter renders, and scrolling the outer
 * NestedScrollView requests the next page with the same term. The host activity is cast to both
 * Callbacks and BaseActivity, so it must be both.
 */
package com.peldedex.android.med.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.DoctorsHandler;
import com.peldedex.android.med.io.model.Doctor;
import com.peldedex.android.med.io.model.Rating;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.listener.EndlessParentScrollListener;
import com.peldedex.android.med.sync.DataHandler;
import com.peldedex.android.med.ui.widget.DividerItemDecoration;
import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.HttpUtil;
import com.peldedex.android.med.util.ImageLoader;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.StringsUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DoctorsFragment extends BaseFragment {
    private static final String TAG = "DoctorsFragment";

    /**
     * Implemented by the host activity, which is told when this fragment attaches and when its
     * view has been created.
     */
    public interface Callbacks {
        void onFragmentAttached(DoctorsFragment fragment);

        void onFragmentViewCreated(Fragment fragment);
    }

    /**
     * These no-op callbacks keep mCallbacks non-null until onAttach swaps in the activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onFragmentAttached(DoctorsFragment fragment) {

        }

        @Override
        public void onFragmentViewCreated(Fragment fragment) {

        }
    };
    private RecyclerView mDoctorsRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;


    private boolean mWasPaused = false;

    /**
     * Shared between the fragment, the adapter and the loader. A null list means no results are
     * held, and addData then replaces it instead of appending.
     */
    private List<Doctor> mDoctors = new ArrayList<>();
    private ImageLoader mImageLoader;
    private DoctorsAdapter mDoctorsRecyclerAdapter;
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * Read from the intent's "STATE_FILTER" extra; when it is non-null the doctors list shows a
     * header row at position 0.
     */
    private Service mFilter;
    /**
     * The current query, reused for every further page and shown as the activity title.
     */
    private String mSearchFilter;
    private DoctorsLoader mDoctorsLoader;
    private View mLoadingView;
    private TextInputLayout mEmptyView;
    /**
     * Fragment-level loading flag set by setRefreshing; it is separate from DoctorsAdapter's own
     * mIsLoading, which drives the loading row.
     */
    private boolean mIsLoading;
    private NestedScrollView mScrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getActivity());
        }
        // The intent extras win; fragment arguments are consulted only when the intent gave no
        // search text.
        mFilter = getActivity().getIntent().getParcelableExtra("STATE_FILTER");
        mSearchFilter = getActivity().getIntent().getStringExtra("STATE_SEARCH");
        LogUtils.LOGD(TAG, "mSearchFilter: " + mSearchFilter);
        if (getArguments() != null) {
            if (TextUtils.isEmpty(mSearchFilter)) {
                mSearchFilter = getArguments().getString("STATE_SEARCH");
            }
            LogUtils.LOGD(TAG, "mSearchFilter: " + mSearchFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_doctors, container, false);
    }

    @Override
    public void onViewCreated(View contentView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);

        // Throws ClassCastException unless the host activity implements Callbacks.
        mCallbacks = (Callbacks) getActivity();
        mCallbacks.onFragmentViewCreated(this);

        // Must be assigned before initRecyclerViews, because DoctorsAdapter's constructor attaches
        // the paging listener to this scroll view.
        mScrollView = (NestedScrollView) contentView.findViewById(R.id.scroll_view);

        initRecyclerViews(contentView);

        mEmptyView = (TextInputLayout) contentView.findViewById(R.id.catalog_empty_view);
        mEmptyView.getEditText().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter or D-pad center submits the typed text. Returning
                // true consumes that key, and every other key is passed on to the field.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    restartDoctorsLoader(mEmptyView.getEditText().getText().toString());
                    return true;
                }
                return false;
            }
        });
        mLoadingView = contentView.findViewById(R.id.loading);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = (Callbacks) context;
        mCallbacks.onFragmentAttached(this);

        mDoctorsLoader = new DoctorsLoader(mSearchFilter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // the search that the filter and search extras ask for; with none, the search field shows
        restartDoctorsLoader(mSearchFilter);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // restore the previous state/position of recycler view
            Parcelable parcelable = savedInstanceState.getParcelable("recycler");
            // Puts back the doctors list scroll position when the saved state holds a "recycler"
            // entry.
            mDoctorsRecyclerView.getLayoutManager().onRestoreInstanceState(parcelable);
        }
    }

    /**
     * Sets up the horizontal list of tags and the vertical list of doctors.
     */
    private void initRecyclerViews(View rootView) {
        // setup recycler view for tags catalog
        RecyclerView tagsRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_tags_catalog);
        LinearLayoutManager tagsLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        tagsRecyclerView.setLayoutManager(tagsLayoutManager);
        tagsRecyclerView.setNestedScrollingEnabled(true);
        TagsAdapter tagsRecyclerAdapter = new TagsAdapter(getActivity());
        tagsRecyclerAdapter.setData(getResources().getStringArray(R.array.recycler_view_catalog_array));
        tagsRecyclerView.setAdapter(tagsRecyclerAdapter);


        // setup recycler view for doctor catalog
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mDoctorsRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_doctors_catalog);
        RecyclerView.LayoutManager mLayoutManager = mLinearLayoutManager;
        mDoctorsRecyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(),
                LinearLayoutManager.VERTICAL);
        mDoctorsRecyclerView.addItemDecoration(dividerItemDecoration);
        // With nested scrolling off, the outer NestedScrollView does the scrolling. That is why
        // paging listens to the parent's scroll and not to this RecyclerView.
        mDoctorsRecyclerView.setNestedScrollingEnabled(false);
        mDoctorsRecyclerAdapter
                = new DoctorsAdapter(getActivity());
        mDoctorsRecyclerView.setAdapter(mDoctorsRecyclerAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // mWasPaused is set in onPause and cleared on the first resume after it; here it only
        // produces a log line.
        if (mWasPaused) {
            mWasPaused = false;
            LogUtils.LOGD(TAG, "Reloading data as a result of onResume()");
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

    /**
     * An empty or null term clears the adapter to a null list and shows the search field without
     * any request. Otherwise the term is stored and the previous loader is cancelled, because a
     * cancelled AsyncTask does not run onPostExecute and so cannot append stale results. A new
     * loader then starts; since its skip comes from the current count, the same term continues
     * paging.
     */
    private void restartDoctorsLoader(String search) {
        if (TextUtils.isEmpty(search)) {
            mDoctorsRecyclerAdapter.setData(null);
            showEmptyView();
            return;
        }

        mSearchFilter = search;

        if (mDoctorsLoader != null) {
            mDoctorsLoader.cancel(true);
        }
        mDoctorsLoader = new DoctorsLoader(mSearchFilter);
        mDoctorsLoader.execute();
    }

    /**
     * Needs the fragment attached because it uses getActivity. The page is appended, and a null
     * result leaves the list unchanged. For example, a failed first search with a null list leaves
     * the count at 0, so the empty search field reappears.
     */
    private void updateDoctorsList(List<Doctor> doctors) {
        if (!isAdded()) {
            return;
        }

        getActivity().setTitle(mSearchFilter);

        LogUtils.LOGD(TAG, "updateDoctorsList: list changed");

        // addData also clears the adapter's loading flag, so the loading row disappears in the
        // same notifyDataSetChanged.
        mDoctorsRecyclerAdapter.addData(doctors);

        mDoctorsRecyclerAdapter.notifyDataSetChanged();

        // The header is counted only when doctors exist, and the loading row was just cleared, so
        // the count is positive exactly when doctors are held.
        if (mDoctorsRecyclerAdapter.getItemCount() > 0) {
            hideEmptyView();
            mDoctorsRecyclerView.setVisibility(View.VISIBLE);
        } else {
            showEmptyView();
            mDoctorsRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * The empty view is hidden when loading starts, so that the search field an empty result
     * brings back stays; the loading view follows the flag.
     */
    public void setRefreshing(boolean loadingMore) {
        mIsLoading = loadingMore;
        if (mEmptyView != null && loadingMore) {
            mEmptyView.setVisibility(View.GONE);
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(loadingMore ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides both the search field and the spinner once results are on screen.
     */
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

    /**
     * Shows the search field so the user can type a query, and hides the spinner.
     */
    private void showEmptyView() {
        if (!isAdded()) {
            return;
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * The type codes are 1 for a doctor row, 2 for the header, 3 for the footer and 4 for the
     * loading row. Only the views of that type's layout are looked up, and the rest stay null, so
     * binding must check the type first.
     */
    class DoctorsViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView profileView;
        TextView addressView;
        RatingBar ratingBar;
        ImageView photoView;
        ProgressBar progressBar;
        int type;

        DoctorsViewHolder(View itemView, int viewType) {
            super(itemView);
            type = viewType;

            if (type == 2) {

            } else if (type == 3) {

            } else if (type == 4) {
                progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            } else {
                this.nameView = (TextView) itemView.findViewById(R.id.name);
                this.profileView = (TextView) itemView.findViewById(R.id.profile);
                this.addressView = (TextView) itemView.findViewById(R.id.address);
                this.photoView = (ImageView) itemView.findViewById(R.id.doctor_photo);
                this.ratingBar = (RatingBar) itemView.findViewById(R.id.ratingBar);
            }
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Adapter to display the doctors.
     */
    private class DoctorsAdapter extends RecyclerView.Adapter<DoctorsViewHolder>
            implements PopupMenu.OnMenuItemClickListener {

        Context mContext;
        LayoutInflater mInflater;
        private boolean mDataValid;
        private boolean mIsLoading;

        /**
         * Registers the paging listener on the fragment's scroll view, so mScrollView and
         * mLinearLayoutManager must already be set.
         */
        DoctorsAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);

            mScrollView.setOnScrollChangeListener(new EndlessParentScrollListener(mLinearLayoutManager) {

                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // The guard stops a second page request while one is pending; addData resets
                    // the flag when the result arrives.
                    if (!mIsLoading) {
                        mIsLoading = true;
                        // The flag is already set, so getItemCount now includes the loading row
                        // and the last index is that new row. For example, with 20 doctors and no
                        // header the count becomes 21 and the row is inserted at 20.
                        notifyItemInserted(getItemCount() - 1);

                        restartDoctorsLoader(mSearchFilter);
                    }
                }
            });
        }

        /**
         * Replaces a null list and otherwise appends, so a null page on an existing list changes
         * nothing. It sends no notification; updateDoctorsList does that.
         */
        void addData(List<Doctor> data) {
            mIsLoading = false;
            if (mDoctors == null) {
                setData(data);
            } else {
                if (data != null) {
                    mDoctors.addAll(data);
                }
            }
            mDataValid = mDoctors != null;
        }

        /**
         * Replaces the shared list. Null means no results, which makes getDataCount return 0.
         */
        void setData(List<Doctor> doctors) {
            mDoctors = doctors;
            mDataValid = mDoctors != null;
            notifyDataSetChanged();
        }

        int getDataCount() {
            return mDoctors == null ? 0 : mDoctors.size();
        }

        /**
         * For example, with a header, 20 doctors and a page loading: 20 + 1 + 1 = 22. The header
         * is not counted when no doctors are held.
         */
        @Override
        public int getItemCount() {
            int dataCount = getDataCount();
            if (hasHeader() && dataCount > 0) {
                dataCount += 1;
            }
            if (hasFooter() && mDoctors != null) {
                dataCount += 1;
            }

            if (mIsLoading) {
                dataCount += 1;
            }
            return dataCount;
        }

        private boolean hasFooter() {
            return false;
        }

        private boolean hasHeader() {
            return mFilter != null;
        }

        /**
         * The header takes position 0 and the loading row takes the last position while a page
         * loads; every other position is a doctor row.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0 && hasHeader()) {
                return 2;
            } else if (position == getItemCount() - 1 && hasFooter()) {
                return 3;
            } else if (position == getItemCount() - 1 && mIsLoading) {
                return 4;
            }
            return 1;
        }

        @NonNull
        @Override
        public DoctorsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View layout;
            int resource = R.layout.list_item_doctor;

            switch (viewType) {
                case 2:
                    resource = R.layout.header_list;
                    break;
                case 3:
                    resource = R.layout.footer_list;
                    break;
                case 4:
                    resource = R.layout.footer_loading;
                    break;
            }

            layout = mInflater.inflate(resource, parent, false);
            return new DoctorsViewHolder(layout, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull DoctorsViewHolder holder, int position) {
            // Header and footer rows have nothing to bind.
            if (holder.getType() == 2) {
                return;
            }
            if (holder.getType() == 3) {
                return;
            }

            if (holder.getType() == 4) {
                holder.progressBar.setIndeterminate(true);
                return;
            }

            // mDataValid is false while the list is null, so doctor rows are left unbound.
            if (!mDataValid) {
                return;
            }

            // Shifts by one when a header occupies position 0, so position 1 shows mDoctors[0].
            final Doctor doctor = mDoctors.get(hasHeader() ? position - 1 : position);

            final String doctorName = StringsUtil.formatName(doctor.profile.first_name, doctor.profile.last_name);

            String profile = "";
            // The first practice's name is shown when the doctor has a practice; otherwise the
            // profile title is shown.
            if (doctor.practices != null && doctor.practices.size() > 0) {
                profile = doctor.practices.get(0).name;
            } else {
                profile = doctor.profile.title;
            }

            String address = "";
            // The first practice's city and long state name are shown; without practices the
            // profile gender takes that line.
            if (doctor.practices != null && doctor.practices.size() > 0) {
                address = doctor.practices.get(0).visit_address.city + ", " + doctor.practices.get(0).visit_address.state_long;
            } else {
                address = doctor.profile.gender;
            }
            String imgUri = doctor.profile.image_url;
            float rating = 0f;
            // Takes the first non-null rating above 0 in list order; with none, the bar shows 0.
            if (doctor.ratings != null && doctor.ratings.size() > 0) {
                for (Rating r : doctor.ratings) {
                    if (r != null && r.rating > 0) {
                        rating = r.rating;
                        break;
                    }
                }
            }

            holder.nameView.setText(doctorName);
            holder.profileView.setText(profile);
            holder.addressView.setText(address);

            holder.ratingBar.setRating(rating);

            // Empty values and URLs go to ImageLoader. Any other value is treated as a drawable
            // name in the app package, and getIdentifier returns 0 when no such drawable exists.
            if (TextUtils.isEmpty(imgUri) || StringsUtil.isURL(imgUri)) {
                mImageLoader.loadImage(imgUri, holder.photoView);
            } else {
                // load from resources
                int photoId = getResources().getIdentifier(imgUri, "drawable",
                        getActivity().getPackageName());
                if (photoId > 0) {
                    holder.photoView.setImageResource(photoId);
                }
            }

            // Records an analytics event and opens DoctorDetailActivity with this doctor under
            // "STATE_FILTER".
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.sendEvent("Doctors", "viewdoctor", doctorName);

                    Intent intent = new Intent(getActivity(), DoctorDetailActivity.class);
                    intent.putExtra("STATE_FILTER", doctor);
                    startActivity(intent);
                }
            });
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return false;
        }
    }


    /**
     * Each instance fetches one page for the term captured in its constructor;
     * restartDoctorsLoader runs it with no execute arguments.
     */
    private class DoctorsLoader extends AsyncTask<String, Void, List<Doctor>> {

        String mSearch;

        DoctorsLoader(String search) {
            mSearch = search;
        }

        @Override
        protected void onPreExecute() {
            // Shows the spinner and hides the search field before the request starts.
            setRefreshing(true);
        }

        @Override
        protected List<Doctor> doInBackground(String[] objects) {
            // If the fragment has been detached, no request is made and null is returned.
            Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            try {
                // Skip equals the doctors already held, requesting 20 at a time. After 20 doctors
                // the next page asks for skip=20, and after setData(null) it asks for skip=0.
                int skip = mDoctorsRecyclerAdapter.getDataCount();
                // The term is URL-encoded as UTF-8, and results are sorted by rating, highest
                // first.
                String url = "https://api.betterdoctor.com/2016-03-01/doctors?query=" + URLEncoder.encode(mSearch, "UTF-8") + "&skip=" + skip +
                        "&user_location=-1.289409%2C36.771449&sort=rating-desc&limit=20&" +
                        "user_key=YOUR_API_KEY";

                // log the request without the api key
                LogUtils.LOGD(TAG, url.substring(0, url.indexOf("user_key=")));
                String json = HttpUtil.doGet(url);

                // Re-wraps the reply's "data" array under the key "doctors", the same name
                // DataHandler is built with, so that handler receives it.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("doctors", new JSONObject(json).getJSONArray("data"));

                LogUtils.LOGD(TAG, jsonObject.toString());

                if (!TextUtils.isEmpty(jsonObject.toString())) {
                    DataHandler dataHandler = new DataHandler(activity, new String[]{"doctors"});
                    dataHandler.applyData(new String[]{jsonObject.toString()}, "Thu, 1 January 2017 00:01:03 +3:00", true);

                    // The parsed doctors are read back from the handler registered under
                    // "doctors".
                    DoctorsHandler doctorsHandler = ((DoctorsHandler) dataHandler.getHandler("doctors"));
                    return doctorsHandler.getDoctors();
                }
            } catch (Exception ex) {
                // Any network, JSON or parsing failure is logged and ends in a null result, which
                // updateDoctorsList treats as no new doctors.
                LogUtils.LOGE(TAG, ex.toString(), ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<Doctor> result) {
            // Results that arrive after the fragment has detached are dropped.
            if (!isAdded() || getActivity() == null) {
                return;
            }

            updateDoctorsList(result);

            // Clears the fragment spinner and the activity's refresh indicator 100 ms after the
            // list updates. The cast requires the host to be a BaseActivity.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRefreshing(false);
                    if (getActivity() != null) {
                        ((BaseActivity) getActivity()).setRefreshing(false);
                    }
                }
            }, 100);

        }
    }


    /**
     * Holds the circular icon background, the icon itself and the tag label.
     */
    class TagsViewHolder extends RecyclerView.ViewHolder {
        View photoViewLayout;
        ImageView photoView;
        TextView textView;

        TagsViewHolder(View itemView, int viewType) {
            super(itemView);

            this.photoViewLayout = itemView.findViewById(R.id.photoLayout);
            this.photoView = (ImageView) itemView.findViewById(R.id.photo);
            this.textView = (TextView) itemView.findViewById(R.id.text);
        }
    }

    /**
     * Adapter to display the tags.
     */
    private class TagsAdapter extends RecyclerView.Adapter<TagsViewHolder>
            implements PopupMenu.OnMenuItemClickListener {

        Context mContext;
        LayoutInflater mInflater;
        String[] mTags;

        TagsAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * Filled once from the string array resource in initRecyclerViews.
         */
        public void setData(String[] strings) {
            mTags = strings;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mTags == null ? 0 : mTags.length;
        }

        @Override
        public TagsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = mInflater.inflate(R.layout.list_item_tag, parent, false);
            return new TagsViewHolder(layout, viewType);
        }

        @Override
        public void onBindViewHolder(final TagsViewHolder vh, int position) {
            vh.textView.setText(mTags[position]);

            // mutate() gives this item's circle its own drawable state, so tinting it does not
            // change other views that load the same resource.
            final int color = ContextCompat.getColor(vh.photoView.getContext(), R.color.accent);
            vh.photoViewLayout.setBackgroundResource(R.drawable.circle);
            ((GradientDrawable) vh.photoViewLayout.getBackground().mutate()).setColor(color);
            ((GradientDrawable) vh.photoViewLayout.getBackground().mutate()).setStroke(1, color);
            vh.photoView.setImageResource(R.drawable.ic_doctor_white_24dp);
            vh.photoView.setColorFilter(Color.WHITE);
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the list first makes the new search start at skip 0 and replace the
                    // previous results instead of appending to them.
                    mDoctorsRecyclerAdapter.setData(null);
                    // The position is read at click time, so a recycled holder uses its current
                    // position.
                    restartDoctorsLoader(mTags[vh.getAdapterPosition()]);
                }
            });
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return false;
        }
    }

}
