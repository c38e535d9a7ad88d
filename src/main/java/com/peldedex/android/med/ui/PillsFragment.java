/*
 * Lets the user type a name, query a remote pill service for it in the background and show the
 * matching pills in a list. Enter in the search field, or a tap on a list row, calls proceed,
 * which starts a ContentLoader. The loader clears the list, fetches and parses the reply off the
 * main thread, then hands the result to updatePillsList, which feeds PillsAdapter. setRefreshing
 * hides the keyboard and toggles the loading view around each load. When the host intent carries a
 * filter Service, its logo is shown and the adapter reserves a header row at position 0.
 */
package com.peldedex.android.med.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import com.peldedex.android.med.R;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.peldedex.android.med.io.PillsHandler;
import com.peldedex.android.med.io.model.Pill;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.ui.widget.DividerItemDecoration;
import com.peldedex.android.med.util.HttpUtil;
import com.peldedex.android.med.util.ImageLoader;
import com.peldedex.android.med.util.StringsUtil;
import com.peldedex.android.med.validator.Field;
import com.peldedex.android.med.validator.ValidatorForm;
import com.peldedex.android.med.validator.validations.NotEmpty;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;

public class PillsFragment extends BaseFragment {

    private static final String TAG = "PillsFragment";

    /**
     * Starts as the no-op instance so callbacks can be made before attach. onAttach and
     * onViewCreated both replace it with the host activity, which must implement Callbacks or the
     * cast throws ClassCastException.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * Read from the host intent. When it is non-null it drives the logo, the name watcher and the
     * adapter's header row.
     */
    private Service mFilter;
    private String mSearchFilter;
    /**
     * These three are filled from the tags of the row whose overflow button was tapped last.
     */
    private String mPillId;
    private String mPillName;
    private String mPillAccount;

    private RecyclerView mRecyclerView;
    private View mLoadingView;
    private ImageView mLogoView;
    private EditText mNameEdit;

    /**
     * Mirrors the search text, but only when a filter is present, since the watcher is added only
     * in that case.
     */
    private String mName;
    private ValidatorForm mValidatorForm;

    private TextView mEmptyView;
    private PillsAdapter mRecyclerAdapter;
    private int mType;
    private ImageLoader mImageLoader;
    /**
     * Set in onPause and cleared in onResume, so onResume can tell a return to the screen from a
     * first start.
     */
    private boolean mWasPaused = false;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. It tells the activity when the fragment is attached and when
     * its view has been created.
     */
    public interface Callbacks {
        public void onFragmentAttached(PillsFragment fragment);

        public void onFragmentViewCreated(Fragment fragment);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used until the fragment is attached.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {

        @Override
        public void onFragmentAttached(PillsFragment fragment) {
        }

        @Override
        public void onFragmentViewCreated(Fragment fragment) {
        }
    };

    public PillsFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mValidatorForm = new ValidatorForm(getActivity());
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getActivity());
        }
        // The intent supplies the filter, the search text and the type. The type defaults to -1
        // when the intent has none.
        mFilter = getActivity().getIntent().getParcelableExtra("STATE_FILTER");
        mSearchFilter = getActivity().getIntent().getStringExtra("STATE_SEARCH");
        LOGD(TAG, "mSearchFilter: " + mSearchFilter);
        mType = getActivity().getIntent().getIntExtra("type", -1);
        if (getArguments() != null) {
            // Arguments override the intent's type and fall back to it when they carry none. The
            // arguments' search text is used only when the intent's is empty or missing.
            int startType = getArguments().getInt("type", mType);
            mType = startType;
            if (TextUtils.isEmpty(mSearchFilter)) {
                mSearchFilter = getArguments().getString("STATE_SEARCH");
            }
            LOGD(TAG, "mSearchFilter: " + mSearchFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_pills_list, container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Re-read here as well as in onAttach. A host that does not implement Callbacks fails with
        // ClassCastException.
        mCallbacks = ((PillsFragment.Callbacks) getActivity());
        mCallbacks.onFragmentViewCreated(this);

        mLogoView = (ImageView) rootView.findViewById(R.id.logo);
        ViewCompat.setTransitionName(mLogoView, getString(R.string.logo_trans));
        mNameEdit = (EditText) rootView.findViewById(R.id.search_edittext);

        // Set up the list of pills.
        initRecyclerView(rootView);

        mEmptyView = (TextView) rootView.findViewById(R.id.empty_view);
        mLoadingView = rootView.findViewById(R.id.progressContainer);

        // Tapping the field focuses it and asks for the soft keyboard again, since setRefreshing
        // hides the keyboard for each search.
        View.OnClickListener mFabListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNameEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mNameEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        mNameEdit.setOnClickListener(mFabListener);
        mNameEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    if (mValidatorForm.isValid()) {
                        proceed(mNameEdit.getText().toString());
                    }
                    // The key-down of enter is consumed even when validation fails, so it never
                    // reaches the field itself. Only key-down is acted on, so one press starts at
                    // most one search.
                    return true;
                }
                return false;
            }
        });
        // Every type requires a non-empty name.
        int type = mType;
        // The NotEmpty rule registered here is the one that isValid checks in the key listener.
        switch (type) {
            default:
                mValidatorForm.addField(
                        Field.using(mNameEdit).validate(NotEmpty.build(getActivity())));
                break;
        }

        rootView.findViewById(R.id.logo).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.fab).setVisibility(View.VISIBLE);

        if (mFilter != null) {
            mLogoView.setVisibility(View.VISIBLE);

            // The logo field takes priority over icon. A non-URL value is looked up as a drawable
            // resource name, and getIdentifier returns 0 when no such drawable exists, which
            // leaves the image unchanged. Empty values and URLs are handed to ImageLoader.
            String logo = TextUtils.isEmpty(mFilter.logo) ? mFilter.icon : mFilter.logo;
            if (!TextUtils.isEmpty(logo) && !StringsUtil.isURL(logo)) {
                int drawableId = getResources().getIdentifier(logo, "drawable",
                        getActivity().getPackageName());
                if (drawableId > 0) {
                    mLogoView.setImageResource(drawableId);
                }
            } else {
                mImageLoader.loadImage(logo, mLogoView);
            }

            // Keep track of the name typed in by the user.
            mNameEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    mName = s.toString();
                }

                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                }
            });
        }

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host activity is stored in mCallbacks here, so it is told about every attach.
        mCallbacks = (Callbacks) activity;
        mCallbacks.onFragmentAttached(this);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the layout manager's scroll position. mRecyclerView is already set at this
            // point, because onViewCreated runs before this callback.
            Parcelable listState = savedInstanceState.getParcelable("recycler");
            mRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    private void initRecyclerView(View rootView) {
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerAdapter = new PillsAdapter(getActivity());
        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWasPaused) {
            mWasPaused = false;
            LOGD(TAG, "Reloading data as a result of onResume()");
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
     * Starts a search for pills with the given name.
     */
    private void proceed(String pill) {
        // The keyboard and loading view are switched before the task starts. onPreExecute repeats
        // the call and also empties the list.
        setRefreshing(true);
        // A new task is built for each search, because an AsyncTask instance can be executed only
        // once.
        ContentLoader task = new ContentLoader(pill);
        task.execute();
    }

    /**
     * Shows the loaded pills in the list.
     *
     * @param list the Pills information.
     */
    private void updatePillsList(List<Pill> list) {
        // guard against calls that arrive before fragment attaching
        if (!isAdded()) {
            return;
        }

        // Null comes from a failed, empty or detached load. Returning here skips setData, so the
        // list stays as onPreExecute cleared it.
        if (list == null) {
            LOGD(TAG, "updatePillsList: not ready yet... no data.");
            return;
        }

        setRefreshing(false);
        // The empty view is hidden only when pills arrived. An empty list leaves its visibility as
        // it was.
        if (list.size() > 0) {
            hideEmptyView();
        }
        LOGD(TAG, "updatePillsList: list changed");

        mRecyclerAdapter.setData(list);
    }

    public void setRefreshing(boolean refreshing) {
        // The keyboard is hidden and kept hidden for the window whatever the flag says; only the
        // loading view follows refreshing. getActivity() is dereferenced, so this must only be
        // called while attached.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mNameEdit.getWindowToken(), 0);
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (mLoadingView != null) {
            mLoadingView.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        }
    }

    private void hideEmptyView() {
        // guard against calls that arrive before fragment attaching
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
     * Backs the list with the last List<Pill> given to setData, plus a header row when a filter is
     * present. It also serves as the click listener for each row's overflow popup menu.
     */
    private class PillsAdapter extends RecyclerView.Adapter<PillViewHolder> implements PopupMenu.OnMenuItemClickListener {

        LayoutInflater mInflater;
        List<Pill> mPills;
        Context mContext;
        /**
         * False after setData(null), which makes getItemCount return 0 and makes onBindViewHolder
         * skip binding.
         */
        private boolean mDataValid;

        public PillsAdapter(Context context) {
            this.mContext = context;
            mInflater = LayoutInflater.from(this.mContext);
        }

        public void setData(List<Pill> pills) {
            this.mPills = pills;
            mDataValid = this.mPills != null;
            notifyDataSetChanged();
        }

        public int getDataCount() {
            return mPills == null ? 0 : mPills.size();
        }

        @Override
        public int getItemCount() {
            // With a filter and three pills the count is 4: the header at 0 and the pills at 1 to
            // 3. With a filter but no pills the count is 0, so the header is never shown alone.
            int count = getDataCount();

            // item count will be 1 greater if there is a header
            if (hasHeader() && count > 0) {
                count++;
            }

            // item for footer
            if (hasFooter() && mPills != null) {
                count++;
            }

            return count;
        }

        private boolean hasHeader() {
            return mFilter != null;
        }

        private boolean hasFooter() {
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header only when a filter exists. Because hasFooter returns false,
            // every other position is a normal row.
            if (position == 0 && hasHeader()) {
                return PillViewHolder.VIEW_TYPE_FILTER_HEADER;
            }

            if (position == getItemCount() - 1 && hasFooter()) {
                return PillViewHolder.VIEW_TYPE_FOOTER;
            }

            return PillViewHolder.VIEW_TYPE_NORMAL;
        }

        @Override
        public PillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type chooses the layout, and the holder keeps the type so that binding can
            // tell header and footer holders apart from normal rows.
            View view = null;
            switch (viewType) {
                case PillViewHolder.VIEW_TYPE_FILTER_HEADER:
                    view = mInflater.inflate(R.layout.list_item_pills_header, parent, false);
                    break;
                case PillViewHolder.VIEW_TYPE_FOOTER:
                    view = mInflater.inflate(R.layout.list_item_footers, parent, false);
                    break;
                default:
                    view = mInflater.inflate(R.layout.list_item_pills, parent, false);
                    break;
            }
            PillViewHolder holder = new PillViewHolder(view, viewType);
            return holder;
        }

        @Override
        public void onBindViewHolder(final PillViewHolder holder, int position) {
            // do not bind anything to the filter header view
            if (holder.getType() == PillViewHolder.VIEW_TYPE_FILTER_HEADER) {
                return;
            }

            // do not bind anything to the footer view
            if (holder.getType() == PillViewHolder.VIEW_TYPE_FOOTER) {
                return;
            }

            if (!mDataValid) {
                return;
            }

            // the header takes the first position
            final Pill pill = mPills.get(hasHeader() ? position - 1 : position);

            // For example, with a header, adapter position 2 reads mPills.get(1); without a header
            // it reads mPills.get(2).
            final String splId = pill.SPL_ID;
            final String rxstring = pill.RXSTRING;
            final String version = pill.AUTHOR;
            final String iconUrl = pill.image_id;
            final String ingredients = pill.INGREDIENTS;

            holder.nameView.setText(rxstring);
            holder.accountView.setText(version);
            // Same rule as the filter logo: a non-URL value is looked up as a drawable name, and
            // anything else, including an empty value, goes to ImageLoader.
            if (!TextUtils.isEmpty(iconUrl) && !StringsUtil.isURL(iconUrl)) {
                int drawableId = getResources().getIdentifier(iconUrl, "drawable",
                        getActivity().getPackageName());
                if (drawableId > 0)
                    holder.photoView.setImageResource(drawableId);
            } else {
                mImageLoader.loadImage(iconUrl, holder.photoView);
            }
            // Rows whose layout has no R.id.actions view get no overflow menu.
            if (holder.actions != null) {
                // The listener reads the pill from the view's tags rather than from captured
                // values. The tags are rewritten on every bind, so a recycled holder reports the
                // pill it currently shows.
                holder.actions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        int id = view.getId();
                        if (id == R.id.actions) {
                            mPillId = (String) holder.actions.getTag(R.id.spl_id);
                            mPillName = (String) holder.actions.getTag(R.id.tag_name);
                            mPillAccount = (String) holder.actions.getTag(R.id.tag_account);
                            PopupMenu popupMenu = new PopupMenu(mContext, view);
                            popupMenu.getMenuInflater().inflate(R.menu.popup_pill_overflow, popupMenu.getMenu());
                            popupMenu.setOnMenuItemClickListener(PillsAdapter.this);
                            popupMenu.show();
                        }
                    }
                });
                holder.actions.setTag(R.id.spl_id, splId);
                holder.actions.setTag(R.id.tag_name, rxstring);
                holder.actions.setTag(R.id.tag_account, version);
            }
            // Tapping a row starts a new search that uses the pill's RXSTRING as the query.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    proceed(rxstring);
                }
            });
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            return false;
        }
    }

    /**
     * A view holder.
     */
    public class PillViewHolder extends RecyclerView.ViewHolder {
        /**
         * Distinct values returned by getItemViewType and switched on in onCreateViewHolder and
         * onBindViewHolder.
         */
        public static final int VIEW_TYPE_NORMAL = 1;
        public static final int VIEW_TYPE_FILTER_HEADER = 2;
        public static final int VIEW_TYPE_FOOTER = 3;

        private int type;

        protected View actions;
        protected TextView nameView;
        protected TextView accountView;
        protected ImageView photoView;
        protected TextView dateView;
        protected TextView lastView;

        public PillViewHolder(View view, int viewType) {
            super(view);
            this.type = viewType;
            if (type == VIEW_TYPE_FILTER_HEADER) {
                return;
            }

            if (type == VIEW_TYPE_FOOTER) {
                return;
            }

            nameView = (TextView) view.findViewById(R.id.name);
            accountView = (TextView) view.findViewById(R.id.account);
            dateView = (TextView) view.findViewById(R.id.date);
            lastView = (TextView) view.findViewById(R.id.last);
            photoView = (ImageView) view.findViewById(R.id.photo);
            actions = view.findViewById(R.id.actions);
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Background task to load a Pills query.
     */
    private class ContentLoader extends AsyncTask<String, Void, List<Pill>> {

        /**
         * Holds the query text. execute() is called with no arguments, so args in doInBackground
         * is empty and this field is used instead.
         */
        private String mName;

        private ContentLoader(String name) {
            this.mName = name;
        }

        @Override
        protected void onPreExecute() {
            setRefreshing(true);
            mRecyclerAdapter.setData(null);
        }

        @Override
        protected List<Pill> doInBackground(String... args) {
            Activity activity = getActivity();
            // getActivity() returns null once the fragment is detached. The handler needs the
            // activity, so the load gives up and returns null.
            if (activity == null) {
                return null;
            }
            try {
                // Uses form encoding. For example, "ibuprofen 200" becomes "ibuprofen+200", so
                // spaces and symbols survive in the query string.
                String name = URLEncoder.encode(mName, "UTF-8");
                String url = "https://pillbox.nlm.nih.gov/PHP/pillboxAPIService.php?key=YOUR_API_KEY&ingredient="
                        + name;
                LOGD(TAG, "ingredient=" + name);
                // A null or empty reply yields null, and so does any IOException or
                // XmlPullParserException, which is only logged.
                String result = HttpUtil.doGet(url);
                if (!TextUtils.isEmpty(result)) {
                    PillsHandler contentHandler = new PillsHandler(activity);
                    return contentHandler.parse(result, "Pills", "pill");
                }
            } catch (IOException | XmlPullParserException e) {
                LOGE(TAG, e.toString(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Pill> result) {
            // A result that arrives after the fragment has left its activity is dropped, because
            // its views and getActivity() are no longer usable.
            if (!isAdded() || (getActivity() == null)) {
                return;
            }
            // Clears both the fragment's loading view and the host's refresh indicator. The host
            // must be a BaseActivity.
            setRefreshing(false);
            ((BaseActivity) getActivity()).setRefreshing(false);
            LOGD(TAG, "Result: " + (result == null ? 0 : result.size()));
            updatePillsList(result);
        }
    }
}
