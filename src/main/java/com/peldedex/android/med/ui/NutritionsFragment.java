/*
 * Searches a remote nutrition search service page by page and lists the hits. A search starts from
 * a term passed in the intent or arguments, a typed term, or a tapped tag. Every search goes
 * through restartNutritionsLoader, which cancels the previous background task and starts a
 * NutritionsLoader; that task fetches the next twenty hits after those already listed, parses them
 * through DataHandler, and hands the result to updateNutritionsList, which appends it to the
 * adapter. The fragment and adapter share the mNutritions list, so a new search clears it first to
 * start again from offset zero. Scrolling the outer scroll view to the end requests the next page,
 * and the search field shows whenever there is no term or no result.
 */
package com.peldedex.android.med.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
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
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.NutritionsHandler;
import com.peldedex.android.med.io.model.Nutrition;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.listener.EndlessParentScrollListener;
import com.peldedex.android.med.sync.DataHandler;
import com.peldedex.android.med.ui.widget.DividerItemDecoration;
import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.HttpUtil;
import com.peldedex.android.med.util.ImageLoader;
import com.peldedex.android.med.util.StringsUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;

public class NutritionsFragment extends BaseFragment {
    private static final String TAG = "NutritionsFragment";
    
    /**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
        public void onFragmentAttached(NutritionsFragment frag) {
		}

		@Override
        public void onFragmentViewCreated(Fragment frag) {
		}
	};
    /**
     * Service from the intent's STATE_FILTER extra; when it is non-null the list gets a header row
     * at position 0.
     */
    private Service mFilter;
    /**
     * Current search term: it sets the activity title after each load and is reused when scrolling
     * asks for the next page.
     */
    private String mSearchFilter;
    private RecyclerView mNutritionsRecyclerView;
    /**
     * Shared by the fragment and NutritionsAdapter; null means no list yet, and the next loaded
     * page is then adopted as the list rather than appended.
     */
    private List<Nutrition> mNutritions = new ArrayList<>();
    private NutritionsAdapter mNutritionsRecyclerAdapter;
    /**
     * Set in onPause and cleared in onResume, which only logs when it was set.
     */
    private boolean mWasPaused = false;
    private ImageLoader mImageLoader;
    /**
     * Holds the search field layout, shown whenever there is nothing to list and hidden while
     * loading.
     */
    private TextInputLayout mEmptyView;
    /**
     * Holds the dummy until onAttach casts the host activity; a host that does not implement
     * Callbacks throws ClassCastException there.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    private LinearLayoutManager mLinearLayoutManager;
    private NutritionsLoader mNutritionsLoader;
    /**
     * Set only through setRefreshing; the adapter keeps its own flag of the same name for the
     * loading row.
     */
    private boolean mIsLoading;
    private View mLoadingView;
    private NestedScrollView mScrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(getActivity());
		}
		// Both values come from the host activity's intent, so the activity must already be
		// attached here.
		mFilter = getActivity().getIntent().getParcelableExtra("STATE_FILTER");
		mSearchFilter = getActivity().getIntent().getStringExtra("STATE_SEARCH");
		LOGD(TAG, "mSearchFilter: " + mSearchFilter);
		if (getArguments() != null) {
			// The intent extra wins; the argument STATE_SEARCH is used only when the intent's
			// search is null or empty.
			if (TextUtils.isEmpty(mSearchFilter)) mSearchFilter = getArguments().getString("STATE_SEARCH");
			LOGD(TAG, "mSearchFilter: " + mSearchFilter);
		}
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.nutritions_fragment, container,
								false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mCallbacks = (Callbacks) getActivity();
		mCallbacks.onFragmentViewCreated(this);
		// The scroll view must be found before initRecyclerViews, because the NutritionsAdapter
		// constructor attaches its load-more listener to it.
		mScrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
		initRecyclerViews(view);
		mEmptyView = (TextInputLayout) view.findViewById(R.id.search);
		mEmptyView.getEditText().setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only a key-down of Enter or the D-pad centre key submits; other keys return
					// false and reach the field normally.
					if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
						// Clearing the list first makes the loader's offset zero, so the typed
						// term starts a fresh first page instead of appending to the old results.
						mNutritionsRecyclerAdapter.setData(null);
						restartNutritionsLoader(mEmptyView.getEditText().getText().toString());
						return true;
					}
					return false;
				}
			});
		mLoadingView = view.findViewById(R.id.loading);
    }
	
    @Override
    public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity is stored in mCallbacks here, so it is told about every attach.
		mCallbacks = (Callbacks) context;
		mCallbacks.onFragmentAttached(this);
		// This loader is created but not run; restartNutritionsLoader cancels whatever loader is
		// held before starting a new one.
		mNutritionsLoader = new NutritionsLoader(mSearchFilter, 0);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		// the search that the search extra asks for; with none, the search field shows
		restartNutritionsLoader(mSearchFilter);
    }

 	@Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState){
		super.onViewStateRestored(savedInstanceState);
		// Restores the list's scroll position from the recycler entry only when there is saved
		// state; the layout manager set in onViewCreated exists by now.
		if (savedInstanceState != null) {
			Parcelable recyclerState = savedInstanceState.getParcelable("recycler");
			mNutritionsRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
		}
    }
	
    private void initRecyclerViews(View v) {
		//init the tags
		RecyclerView tagsRecyclerView = (RecyclerView) v.findViewById(R.id.tags_recycler_view);
		// Horizontal strip of tag chips filled from the item_tags string array.
		tagsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
																  LinearLayoutManager.HORIZONTAL,
																  false));
		tagsRecyclerView.setNestedScrollingEnabled(true);
		TagsAdapter tagsRecyclerAdapter = new TagsAdapter(getActivity());
		tagsRecyclerAdapter.setData(getResources().getStringArray(R.array.item_tags));
		tagsRecyclerView.setAdapter(tagsRecyclerAdapter);
		
		// The layout manager is created before the adapter because the adapter constructor hands
		// it to the scroll listener.
		mLinearLayoutManager = new LinearLayoutManager(getActivity());
		mNutritionsRecyclerView = (RecyclerView) v.findViewById(R.id.nutritions_recycler_view);
		mNutritionsRecyclerView.setLayoutManager(mLinearLayoutManager);
		mNutritionsRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
		// Nested scrolling is off so the list scrolls with the enclosing NestedScrollView, whose
		// scroll changes drive loading of more pages.
		mNutritionsRecyclerView.setNestedScrollingEnabled(false);
		mNutritionsRecyclerAdapter = new NutritionsAdapter(getActivity());
		mNutritionsRecyclerView.setAdapter(mNutritionsRecyclerAdapter);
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
     * Typed and passed-in terms use type 0; tag taps call the two-argument form with type 1.
     */
    private void restartNutritionsLoader(String search){
		restartNutritionsLoader(search, 0);
    }

    private void restartNutritionsLoader(String search, int type){
		// An empty or null term loads nothing: it clears the list and shows the search field
		// instead.
		if (TextUtils.isEmpty(search)) {
			mNutritionsRecyclerAdapter.setData(null);
			showEmptyView();
			return;
		}
		mSearchFilter = search;
		// The previous task is cancelled so its result is not delivered, since a cancelled
		// AsyncTask calls onCancelled instead of onPostExecute; a new task is built because an
		// AsyncTask can execute only once.
		if (mNutritionsLoader != null) mNutritionsLoader.cancel(true);
		mNutritionsLoader = new NutritionsLoader(mSearchFilter, type);
		mNutritionsLoader.execute();
    }

    private void updateNutritionsList(List<Nutrition> nuts) {
		// Results that arrive after the fragment is detached are dropped.
		if (!isAdded()) {
			return;
		}
		// When the host is NutritionsActivity, its setTitle also puts this term into the
		// collapsing toolbar.
		getActivity().setTitle(mSearchFilter);
		LOGD(TAG, "updateNutritionsList: list changed");
		// addData appends the page and clears the adapter's loading flag, so the count below
		// covers data and header but no loading row.
		mNutritionsRecyclerAdapter.addData(nuts);
		mNutritionsRecyclerAdapter.notifyDataSetChanged();
		// For example, a first search with no hits leaves a count of 0, so the search field
		// returns and the list is hidden.
		if (mNutritionsRecyclerAdapter.getItemCount() > 0) {
			hideEmptyView();
			mNutritionsRecyclerView.setVisibility(View.VISIBLE);
		} else {
			showEmptyView();
			mNutritionsRecyclerView.setVisibility(View.GONE);
		}
    }

    /**
     * Holds the views of one list row; which views are looked up depends on the type: types 2 and
     * 3 none, type 4 only the progress bar, any other type the name, profile and calorie texts.
     */
    class NutritionsViewHolder extends RecyclerView.ViewHolder {
		TextView nameView;
		TextView profileView;
		TextView caloriesView;
		ProgressBar progressBar;
		int type;

		NutritionsViewHolder(View itemView, int type) {
			super(itemView);
			this.type = type;
			if (type == 2) return; //Header
			if (type == 3) return; //Footer
			if (type == 4) {
				progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
				return;
			}
			nameView = (TextView) itemView.findViewById(R.id.nutrition_name);
			profileView = (TextView) itemView.findViewById(R.id.nutrition_profile);
			caloriesView = (TextView) itemView.findViewById(R.id.nutrition_calories);
		}
		
		public int getType(){
			return this.type;
		}
    }

    /**
     * Shows the shared nutrition list with an optional header row and a trailing loading row, and
     * requests the next page when scrolling reaches the end.
     */
    private class NutritionsAdapter extends RecyclerView.Adapter<NutritionsViewHolder>
		implements PopupMenu.OnMenuItemClickListener {
		Context mContext;
		LayoutInflater mInflater;
		private boolean mDataValid;
		/**
		 * Shadows the fragment's mIsLoading; this one adds the trailing loading row and blocks
		 * repeated load-more requests until addData clears it.
		 */
		private boolean mIsLoading;
		private int mCaloriesColor;
		private int mCaloriesHighColor;
		private int mCaloriesLowColor;
	
		NutritionsAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mCaloriesColor = ContextCompat.getColor(mContext, R.color.calories);
			mCaloriesHighColor = ContextCompat.getColor(mContext, R.color.calories_high);
			mCaloriesLowColor = ContextCompat.getColor(mContext, R.color.calories_low);
			
			// The listener is set on the outer scroll view, so mScrollView must already be
			// assigned when this adapter is built.
			mScrollView.setOnScrollChangeListener(new EndlessParentScrollListener(mLinearLayoutManager) {
					@Override
					public void onLoadMore(int pag, int totalItems) {
						// Only one page request at a time: the flag stays set until addData runs
						// for the result.
						if (!mIsLoading) {
							mIsLoading = true;
							// The count now includes the loading row, so getItemCount() - 1 is its
							// position.
							notifyItemInserted(getItemCount() - 1);
							// Reusing the current term fetches the next page, since the loader's
							// offset is the current data count.
							restartNutritionsLoader(mSearchFilter);
						}
					}
				});
		}
	
		/**
		 * With no list yet, the given list is adopted; otherwise a null result adds nothing.
		 * The loading flag clears either way.
		 */
		void addData(List<Nutrition> nuts) {
			mIsLoading = false;
			if (mNutritions == null) {
				setData(nuts);
			} else {
				if (nuts != null) mNutritions.addAll(nuts);
			}
			mDataValid = mNutritions != null;
		}
	
		/**
		 * Replaces the list reference outright; passing null empties the list so the next load
		 * starts at offset zero.
		 */
		void setData(List<Nutrition> nuts){
			mNutritions = nuts;
			mDataValid = mNutritions != null;
			notifyDataSetChanged();
		}
	
		int getDataCount(){
			return mNutritions == null ? 0 : mNutritions.size();
		}
	
		@Override
		public int getItemCount() {
			// Example: 5 items with a filter and a page loading give 5 + 1 header + 1 loading row
			// = 7 rows.
			int itemCount = getDataCount();
			if (hasHeader() && itemCount > 0) itemCount++;
			if (hasFooter() && mNutritions != null) itemCount++;
			if (mIsLoading) itemCount++;
			return itemCount;
		}
		
		private boolean hasHeader(){
			//add header when a filter was passed in
			return mFilter != null;
		}
		
		private boolean hasFooter(){
			return false;
		}
		
		@Override
		public int getItemViewType(int position){
			//if position is 0 and we have header, show header
			if ((position == 0) && hasHeader()) return 2; //header
			//if position is last and has a footer, show footer
			if (position == getItemCount() - 1 && hasFooter()) return 3; //footer
			//if position is last and is loading, show footer
			if (position == getItemCount() - 1 && mIsLoading) return 4;
			// The type numbers 1 to 4 must match those handled in onCreateViewHolder and
			// NutritionsViewHolder.
			return 1; //item
		}
	
		@Override
		public NutritionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Any unknown type falls back to the item row layout.
			int res = R.layout.nutritions_list_item_row;
			switch(viewType){
			case 1: //item
				res = R.layout.nutritions_list_item_row;
				break;
			case 2: //header
				res = R.layout.nutritions_list_header_row;
				break;
			case 3: //footer
				res = R.layout.nutritions_list_footer_row;
				break;
			case 4: //loading indicator			
				res = R.layout.loading_row;
				break;
			}
			
			View view = mInflater.inflate(res, parent, false);
			NutritionsViewHolder vh = new NutritionsViewHolder(view, viewType);
			return vh;
		}
	
		@Override
		public void onBindViewHolder(NutritionsViewHolder vh, int position) {
			if (vh.getType() == 2) {//header
				return;
			} else if (vh.getType() == 3) { //footer
				return;
			} else if (vh.getType() == 4) { //loading indicator
				vh.progressBar.setIndeterminate(true);
				return;
			}
			
			// Without a list there is nothing to bind, so item rows keep whatever text they last
			// showed.
			if (!mDataValid) {
				return;
			}
			// With a header row the list index is one less than the position, for example position
			// 3 shows mNutritions.get(2).
			final Nutrition nut = mNutritions.get(hasHeader() ? position - 1 : position);
			boolean isBrand = false;				
			final String nutritionName = nut.fields.item_name;			
			if (!TextUtils.isEmpty(nut._type) && nut._type.equals("brand"))
				isBrand = true;
			// A hit whose _type is brand shows no brand name and no calories.
			final String nutritionProfile = isBrand ?  "" : nut.fields.brand_name;
			
			vh.nameView.setText(nutritionName);
			vh.profileView.setText(nutritionProfile);
			if (!isBrand) {
				vh.caloriesView.setText(getString(R.string.nutrition_calories, StringsUtil.formatDouble(nut.fields.nf_calories)));
				vh.caloriesView.setVisibility(View.VISIBLE);
				// Above 100 uses the high colour and below 40 the low colour, so exactly 100.0 or
				// 40.0 stays in the default colour.
				if (nut.fields.nf_calories > 100.0) {
					vh.caloriesView.setTextColor(mCaloriesHighColor);
				} else if (nut.fields.nf_calories < 40.0) {
					vh.caloriesView.setTextColor(mCaloriesLowColor);
				} else {
					vh.caloriesView.setTextColor(mCaloriesColor);
				}
			} else {
				vh.caloriesView.setVisibility(View.GONE);
			}

			// The listener captures this row's item, so a recycled view gets a new listener on
			// each bind; the tapped item goes to NutritionDetailActivity as its STATE_FILTER
			// extra.
			vh.itemView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						AnalyticsHelper.sendEvent("Nutritions", "viewnutrition", nutritionName);
						Intent intent = new Intent(getActivity(), NutritionDetailActivity.class);
						intent.putExtra("STATE_FILTER", nut);
						startActivity(intent);
					}
				});
		}
	
		@Override
		public boolean onMenuItemClick(MenuItem item){
			return false;
		}
    }

    class TagsViewHolder extends RecyclerView.ViewHolder {
		View photoViewLayout;
		ImageView photoView;
		TextView textView;
		
		TagsViewHolder(View itemView, int type) {
			super(itemView);
			photoViewLayout = itemView.findViewById(R.id.photoViewRectangle);
			photoView = (ImageView) itemView.findViewById(R.id.photoView);
			textView = (TextView) itemView.findViewById(R.id.textView);
		}
    }
	
    /**
     * Lists the tag strings as round icon chips; tapping one runs a search for that tag.
     */
    private class TagsAdapter extends RecyclerView.Adapter<TagsViewHolder>
		implements PopupMenu.OnMenuItemClickListener {
		Context mContext;
		LayoutInflater mInflater;
				String[] mTags;
		
		TagsAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		public void setData(String[] tags){
			mTags = tags;
			notifyDataSetChanged();
		}
		@Override
		public int getItemCount() {
			return mTags == null ? 0 : mTags.length;
		}
		
		@Override
		public TagsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			int res = R.layout.tags_list_item;
			
			View view = mInflater.inflate(res, parent, false);
			TagsViewHolder vh = new TagsViewHolder(view, viewType);
			return vh;
		}
		
		@Override
		public void onBindViewHolder(final TagsViewHolder vh, int position) {
			vh.textView.setText(mTags[position]);
			int icColor = ContextCompat.getColor(vh.photoView.getContext(), R.color.divider_line);
			// The background is mutated before tinting so this row's circle gets its own drawable
			// state and other views using the same drawable are not recoloured.
			vh.photoViewLayout.setBackgroundResource(R.drawable.ic_circle);
			((GradientDrawable) vh.photoViewLayout.getBackground().mutate()).setColor(icColor);
			((GradientDrawable) vh.photoViewLayout.getBackground().mutate()).setStroke(1, icColor);
			
			vh.photoView.setImageResource(R.drawable.ic_cocktail_white_24dp);
			vh.photoView.setColorFilter(Color.WHITE);
			vh.itemView.setOnClickListener(new View.OnClickListener() {				    
					@Override
					public void onClick(View v){
						// Clearing first restarts paging at offset zero; the position is read at
						// click time because the position bound earlier may be stale after the
						// list changes.
						mNutritionsRecyclerAdapter.setData(null);
						restartNutritionsLoader(mTags[vh.getAdapterPosition()], 1);
					}
				});
		}
		
		@Override
		public boolean onMenuItemClick(MenuItem item){
			return false;
		}
    }

	/**
	 * Fetches one page of hits off the main thread and delivers it on the main thread; the result
	 * is null when the fragment is detached or anything in the fetch or parse throws.
	 */
	private class NutritionsLoader extends AsyncTask<String, Void, List<Nutrition>> {
		String mSearch;
		int mType;

		NutritionsLoader(String search, int type) {
			super();
			mSearch = search;
			mType = type;
		}
		
		@Override
		protected void onPreExecute() {
			// Shows the loading view and hides the search field before the request starts.
			setRefreshing(true);
		}
		
		@Override
		protected List<Nutrition> doInBackground(String[] vals) {
			
			List<Nutrition> ret = null;
			Activity activity = getActivity();
			if (activity == null) {
				return null;
			}
			try {
				// results=from:to asks for the 20 hits after those the list already holds, with only the
				// listed fields.
				int skip = mNutritionsRecyclerAdapter.getDataCount();
				// Uri.encode escapes the term for use in the URL path.
				String url = "https://api.nutritionix.com/v1_1/search/" + Uri.encode(mSearch) +
					"?results=" + skip + ":" + (skip + 20) + "&fields=item_name,brand_name,item_id,nf_calories&appId=YOUR_APP_ID&appKey=YOUR_APP_KEY";
				LOGD(TAG, "search: " + mSearch);
				String result = HttpUtil.doGet(url);
				JSONObject json = new JSONObject();
				// Only the hits array is kept, wrapped under the nutritions key that the
				// DataHandler below is created for.
				json.put("nutritions", new JSONObject(result).getJSONArray("hits"));
				LOGD(TAG, json.toString());
				if (TextUtils.isEmpty(json.toString()))
					return ret;
				
				// DataHandler passes the JSON to its nutritions handler, whose parsed list is read
				// back after applyData.
				DataHandler handler = new DataHandler(activity, new String[]{"nutritions"});
				handler.applyData(new String[]{json.toString()}, "Thu, 1 January 2017 00:01:03 +3:00", true);
				NutritionsHandler nh = (NutritionsHandler) handler.getHandler("nutritions");
				ret = nh.getNutritions();
			} catch (Exception e) {
				// Any failure is logged and leaves ret null, which adds nothing to an existing
				// list when it reaches addData.
				LOGE(TAG, e.toString(), e);
			}
			return ret;
		}

		@Override
		protected void onPostExecute(List<Nutrition> result) {
			// A result for a detached fragment is discarded.
			if (isAdded() && getActivity() != null) {
				updateNutritionsList(result);
				// Refreshing is cleared 100 ms later on both the fragment and its host, which is
				// cast to BaseActivity here.
				new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							setRefreshing(false);
							if (getActivity() != null) ((BaseActivity) getActivity()).setRefreshing(false);
						}
					}, 100L);
			}
		}
	}

    /**
     * Sets the fragment's loading flag, not the adapter's, and hides the search field when
     * loading starts, so that the search field an empty result brings back stays.
     */
    public void setRefreshing(boolean value){
		mIsLoading = value;
		if (mEmptyView != null && value) mEmptyView.setVisibility(View.GONE);
		if (mLoadingView != null) mLoadingView.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides both the search field and the loading view; does nothing once detached.
     */
    private void hideEmptyView() {
		if (!isAdded()) {
			return;
		}
		if (mEmptyView != null) {
			mEmptyView.setVisibility(View.GONE);
		}
		if (mLoadingView != null) mLoadingView.setVisibility(View.GONE);
    }
	
    /**
     * Brings back the search field and hides the loading view so a new term can be typed; does
     * nothing once detached.
     */
    private void showEmptyView(){
		if (!isAdded()){
			return;
		}
		if (mEmptyView != null) {
			mEmptyView.setVisibility(View.VISIBLE);
		}
		if (mLoadingView != null) mLoadingView.setVisibility(View.GONE);
    }

    /**
     * A callback interface that all activities containing this fragment
     * must implement.
     */
    public interface Callbacks {

	public void onFragmentViewCreated(Fragment frag);

	public void onFragmentAttached(NutritionsFragment frag);

    }
}
