/*
 * Shows a vertical list of top-level tags, each row carrying a horizontal strip of the services
 * filed under that tag, plus a separate horizontal strip for services tagged "CATEGORY_MAIN". Two
 * cursor loaders, one for tag metadata and one for service metadata, feed both lists through
 * onLoadFinished, and each result is also handed to the host activity through Callbacks. Content
 * observers on the tags and services URIs restart the matching loader when data changes, and
 * onResume after a pause restarts both. The host activity must implement Callbacks, or onAttach
 * throws; on detach the callbacks fall back to a no-op object and the observers are unregistered.
 * Service items open a delete/share popup, and a tap on one reports the selection to the host.
 */
package com.peldedex.android.med.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.ImageLoader;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.ReportsHelper;
import com.peldedex.android.med.util.StringsUtil;
import com.peldedex.android.med.util.ThrottledContentObserver;
import com.peldedex.android.med.util.TrxsHelper;

import java.util.ArrayList;
import java.util.List;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;

public class DashboardFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	/**
	 * Loader ids; onLoadFinished reads loader.getId() to tell which metadata a cursor holds, so
	 * the two values must stay distinct.
	 */
	private static final int TAG_METADATA_TOKEN = 514;
	private static final int SERVICE_METADATA_TOKEN = 515;

	private RecyclerView mActivityRecyclerView;
	private static final String TAG = LogUtils.makeLogTag(DashboardFragment.class);

	private RecyclerView mRecyclerView;

	/**
	 * Static, so one value is shared by every instance of this fragment; it is written to and read
	 * back from the saved state under "auth_state_pending".
	 */
	private static boolean mAuthInProgress = false;
	private boolean mWidgetsDataIsFullReload = false;
	
	/**
	 * Last loaded metadata; both adapters read mServiceMetadata while binding, so rows bound
	 * before services arrive get no service strip until the next service load rebinds them.
	 */
	private TagMetadata mTagMetadata = null;
	private ServiceMetadata mServiceMetadata = null;
	private Context mAppContext;

    private ImageLoader mImageLoader;

	/**
	 * Listens to changes to the tags and services so the dashboard data is reloaded when they change.
	 */
	private ThrottledContentObserver mTagsObserver;
	private ThrottledContentObserver mServicesObserver;


	public interface Callbacks {
		public void onFragmentAttached(DashboardFragment fragment);
		public void onFragmentDetached(DashboardFragment fragment);
		public void onFragmentViewCreated(Fragment fragment);
		public void onServiceSelected(ServiceMetadata.Service service, View targetView, View sourceView);
		public void onTagMetadataLoaded(TagMetadata tagMetadata);
		public void onServiceMetadataLoaded(ServiceMetadata serviceMetadata);
	}

	/**
	 * Starts as the no-op implementation so callback calls made before onAttach or after onDetach
	 * do nothing instead of throwing a NullPointerException.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;
	private static Callbacks sDummyCallbacks = new Callbacks() {
		public void onFragmentAttached(DashboardFragment fragment) {}
		public void onFragmentDetached(DashboardFragment fragment) {}
		public void onFragmentViewCreated(Fragment fragment) {}
		public void onServiceSelected(ServiceMetadata.Service service, View targetView, View sourceView) {}
		public void onTagMetadataLoaded(TagMetadata tagMetadata) {}
		public void onServiceMetadataLoaded(ServiceMetadata serviceMetadata) {}
	};

	@Override
	public void setContentTopClearance(int clearance) {
		if (!isAdded()) {
			return;
		}

		mRecyclerView.scrollToPosition(0);
		mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), clearance,
				mRecyclerView.getPaddingRight(), mRecyclerView.getPaddingBottom());
	}

	/**
	 * Runs when the throttled observer on the tags URI fires; the host first receives null so it
	 * drops stale metadata, and fresh data reaches it later through onLoadFinished.
	 */
	private void onTagsContentChanged() {
		LOGD(TAG, "ThrottledContentObserver fired (tags). Content changed.");
		if (!isAdded()) {
			LOGD(TAG, "Ignoring ContentObserver event (Fragment not added).");
			return;
		}
		// clear out responses so we can reload them fresh from the DB:
		mCallbacks.onTagMetadataLoaded(null);
		LOGD(TAG, "Requesting tags cursor reload as a result of ContentObserver firing.");
		reloadTagMetadata();
	}

	private void onServicesContentChanged() {
		LOGD(TAG, "ThrottledContentObserver fired (services). Content changed.");
		if (!isAdded()) {
			LOGD(TAG, "Ignoring ContentObserver event (Fragment not added).");
			return;
		}
		// clear out responses so we can reload them fresh from the DB:
		mCallbacks.onServiceMetadataLoaded(null);
		LOGD(TAG, "Requesting services cursor reload as a result of ContentObserver firing.");
		reloadServiceMetadata();
	}

	/**
	 * restartLoader drops any loader already running under this id and queries again; the guard
	 * skips the restart until an application context and an activity exist and while the fragment
	 * is detached.
	 */
	private void reloadTagMetadata() {
		if (mAppContext == null || getActivity() == null || isDetached()) {
			return;
		}
		getLoaderManager().restartLoader(TAG_METADATA_TOKEN, null, this);
	}

	private void reloadServiceMetadata() {
		if (mAppContext == null || getActivity() == null || isDetached()) {
			return;
		}
		getLoaderManager().restartLoader(SERVICE_METADATA_TOKEN, null, this);
	}

	/**
	 * Set in onPause so that onResume reloads only after a real pause, not on the first resume
	 * after creation.
	 */
	private boolean mWasPaused = false;
	@Override
	public void onPause() {
		super.onPause();
		mWasPaused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		LOGD(TAG, "onResume..was paused: " + mWasPaused);

		if (mWasPaused) {
			mWasPaused = false;
			LOGD(TAG, "Reloading data as a result of onResume");
			// Pending throttled callbacks are cancelled because the two explicit reloads below
			// already pick up any change they would have reported.
			mTagsObserver.cancelPendingCallback();
			mServicesObserver.cancelPendingCallback();
			reloadTagMetadata();
			reloadServiceMetadata();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View source) {
		switch (source.getId()) {
		}
	}

	@Override
	public void animateReload() {}

	/**
	 * Determines if the RecyclerView can be scrolled up or not.
	 */
	@Override
	public boolean canRecyclerViewScrollUp() {
        return false;
	}

	public static DashboardFragment newInstance(Bundle args) {
		DashboardFragment fragment = new DashboardFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // HorizontalAdapter uses this loader to fetch service icons given as URLs.
        if(mImageLoader == null){
            mImageLoader = new ImageLoader(getActivity());
        }

		// Restores the values written by onSaveInstanceState under the same keys; the auth flag
		// defaults to false when absent.
		if (savedInstanceState != null) {
			mArguments = savedInstanceState.getParcelable("arguments");
			mAuthInProgress = savedInstanceState.getBoolean("auth_state_pending", false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Application context used by the loaders, the adapters and PrefUtils.
		mAppContext = getActivity().getApplicationContext();
        // Builds the strip that onLoadFinished fills with CATEGORY_MAIN services; the view is
        // looked up in the activity's hierarchy, not in the fragment's inflated root.
        initActivityRecyclerView(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout containing a recycler_view
		final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_grid, container, false);
		// The PayAdapter built here reads its fonts through getActivity(), so this must run while
		// the fragment is attached.
		initRecyclerView(root);

		mEmptyView = (TextView) root.findViewById(R.id.empty_view);
		mLoadingView = root.findViewById(R.id.loading_view);

		return root;
	}

    private PayAdapter mRecyclerAdapter;

	private View mLoadingView;

	private TextView mEmptyView;
	private Bundle mArguments;
    private HorizontalAdapter mActivityRecyclerAdapter;

    private void initActivityRecyclerView(Activity root) {

        mActivityRecyclerView = (RecyclerView) root.findViewById(R.id.rec_widget_content);
        mActivityRecyclerView.setLayoutManager(new LinearLayoutManager(mAppContext, LinearLayoutManager.HORIZONTAL, false));

        mActivityRecyclerView.setNestedScrollingEnabled(false);

        mActivityRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The Activity serves as the Context from which the adapter reads its default accent
        // color.
        mActivityRecyclerAdapter = new HorizontalAdapter(root);

        mActivityRecyclerView.setAdapter(mActivityRecyclerAdapter);

    }

	private void initRecyclerView(ViewGroup root) {
		mRecyclerView = (RecyclerView) root.findViewById(R.id.rec_widget_content);
			mRecyclerView.setLayoutManager(new LinearLayoutManager(mAppContext));

        mRecyclerView.setNestedScrollingEnabled(false);

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // One row per tag; rows stay empty until the tag loader delivers and setItems is called.
        mRecyclerAdapter = new PayAdapter(mAppContext);

        mRecyclerView.setAdapter(mRecyclerAdapter);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// onAttach has already checked that the activity implements Callbacks, so this cast holds.
		mCallbacks = (Callbacks) getActivity();

		// One-shot layout listener: on the first global layout it removes itself and then tells
		// the host the view exists, so the host sees a view that has been laid out. Jelly Bean and
		// later use removeOnGlobalLayoutListener; older releases only have the deprecated
		// removeGlobalOnLayoutListener.
		final ViewTreeObserver vto = view.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						if (vto.isAlive()) {
							vto.removeOnGlobalLayoutListener(this);
						}
					} else {
						if (vto.isAlive()) {
							vto.removeGlobalOnLayoutListener(this);
						}
					}
					mCallbacks.onFragmentViewCreated(DashboardFragment.this);
				}
			});
		}
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null) {
			// Scroll state saved under "recycler" by onSaveInstanceState; it is handed to the
			// layout manager so the list returns to its earlier position.
			Parcelable contentListState = savedInstanceState.getParcelable("recycler");
			mRecyclerView.getLayoutManager().onRestoreInstanceState(contentListState);
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void reloadFromArguments(Bundle arguments) {
		super.reloadFromArguments(arguments);

        reloadTagMetadata();
        reloadServiceMetadata();
	}


	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		// Fails fast, because every later step routes events through the activity as Callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new ClassCastException("Activity must implement fragment's callbacks.");
		}

		mAppContext = activity.getApplicationContext();
		mCallbacks = (Callbacks) activity;
		mCallbacks.onFragmentAttached(this);

		// A new pair of observers is created on each attach and unregistered in onDetach; each one
		// forwards its throttled signal to the matching content-changed method.
		mTagsObserver = new ThrottledContentObserver(new ThrottledContentObserver.Callbacks() {
			public void onThrottledContentObserverFired() {
				onTagsContentChanged();
			}
		});

		mServicesObserver = new ThrottledContentObserver(new ThrottledContentObserver.Callbacks() {
			public void onThrottledContentObserverFired() {
				onServicesContentChanged();
			}
		});

		// notifyForDescendants is true, so a change to any URI under the tags or services content
		// URI also fires the observer.
		activity.getContentResolver().registerContentObserver(WalletContract.Tags.CONTENT_URI, true, mTagsObserver);
		activity.getContentResolver().registerContentObserver(WalletContract.Services.CONTENT_URI, true, mServicesObserver);

	}

	@Override
	public void onDetach() {
		super.onDetach();

		if (getActivity() instanceof Callbacks) {
			((Callbacks) getActivity()).onFragmentDetached(this);
		}

		// Later loader or observer events then reach the no-op callbacks instead of a departing
		// host.
		mCallbacks = sDummyCallbacks;

		// Unregisters the observers created in onAttach so the resolver stops calling into this
		// fragment.
		getActivity().getContentResolver().unregisterContentObserver(mTagsObserver);
		getActivity().getContentResolver().unregisterContentObserver(mServicesObserver);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are read back in onCreate and onViewStateRestored.
		outState.putParcelable("arguments", mArguments);
		if (mRecyclerView != null) {
			outState.putParcelable("recycler", mRecyclerView.getLayoutManager().onSaveInstanceState());
		}
		outState.putBoolean("auth_state_pending", mAuthInProgress);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		LOGD(TAG, "onCreateLoader, id=" + id + ", data=" + data);
		Loader<Cursor> loader = null;
		if (id == TAG_METADATA_TOKEN) {
			LOGD(TAG, "Creating id metadata loader");
			loader = TagMetadata.createCursorLoader(mAppContext);
			return loader;
		}
		if (id == SERVICE_METADATA_TOKEN) {
			LOGD(TAG, "Creating service metadata loader");
			loader = ServiceMetadata.createCursorLoader(mAppContext);
			return loader;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Results that arrive while the fragment is detached, or that carry no cursor, are dropped
		// without touching the views.
		if (mAppContext == null || getActivity() == null || cursor == null || !isAdded()) {
			return;
		}
		
		final int token = loader.getId();
		// The label is only used for the log line below.
		final String word = (token == TAG_METADATA_TOKEN) ? "tags" : (token == SERVICE_METADATA_TOKEN) ? "services" : "unknown";
		LOGD(TAG, "Loader finished: " + word + " " + cursor.getCount());


		List<TagMetadata.Tag> tags;
		if (token == TAG_METADATA_TOKEN) {

						// The cursor stays owned by the loader after it has been read into the
						// metadata object.
						mTagMetadata = new TagMetadata(cursor);

				// The host receives the new tag metadata before the list is refilled.
				mCallbacks.onTagMetadataLoaded(mTagMetadata);
				// set top level tags, without the main tag
			    tags = mTagMetadata.getTagsInCategory("CATEGORY");

				// When the category has no tag list, the adapter keeps its previous rows.
				if (tags != null) {
					List<TagMetadata.Tag> _tags = new ArrayList<>(tags);
					_tags.remove(mTagMetadata.getTag("CATEGORY_MAIN"));
					mRecyclerAdapter.setItems(_tags);
				}

		} else if (token == SERVICE_METADATA_TOKEN) {
						// When a row index is pending, only that row is refreshed, with
						// mNotifyColumn as the payload, and the index is reset to -1; otherwise
						// every row rebinds and picks up the new service lists.
						mServiceMetadata = new ServiceMetadata(cursor);
						if (mNotifyRow != -1) {
							mRecyclerAdapter.notifyItemChanged(mNotifyRow, mNotifyColumn);
							mNotifyRow = -1;
						} else {
							mRecyclerAdapter.notifyDataSetChanged();
						}

                        // update activity RV by reloading all with current values
                        if(mActivityRecyclerAdapter != null){
                            // The main strip gets index 0 and color -1. Index 0 means icons use
                            // the theme accent color rather than per-service colors. Because -1 is
                            // neither 0 nor opaque black, names get the reverse text color and
                            // icons the category-back tint.
                            mActivityRecyclerAdapter.setData(0,-1, mServiceMetadata.getServicesByTag("CATEGORY_MAIN"));
                            mActivityRecyclerAdapter.notifyDataSetChanged();
                        }
						mCallbacks.onServiceMetadataLoaded(mServiceMetadata);

						// Data is initially loaded
						PrefUtils.markDataLoaded(mAppContext);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Row and column to refresh on the next service load; -1 means none is pending.
	 */
	private int mNotifyRow = -1, mNotifyColumn = -1;
	/**
	 * Built with the no-argument constructor, so the handler runs on the looper of the thread that
	 * creates the fragment. Message 1 carries a query string and reloads the fragment with
	 * arguments built from a search intent on the transactions search URI.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String query = (String) msg.obj;
				reloadFromArguments(BaseActivity.intentToFragmentArguments(new Intent(Intent.ACTION_SEARCH, WalletContract.Trxs.buildSearchUri(getActivity(), query))));

			}
			}
	};

	/**
	 * Outer list adapter: one row per tag, each row holding a nested HorizontalAdapter for that
	 * tag's services, plus the tag's popup menu.
	 */
	private class PayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements PopupMenu.OnMenuItemClickListener {

		private String mTagId;
		private String mTagName;
		private boolean isHeaderTagsWeighted = false;
		/**
		 * Both flags are false, so the item count equals the tag count and every row has type 1;
		 * for example, three tags give three type-1 rows.
		 */
		private boolean hasFooter() {
			return false;
		}

		private boolean hasHeader() {
			return false;
		}

		private final Context mContext;
		protected  Typeface fontRegular;
		protected  Typeface fontLight;

		LayoutInflater mInflater;

		List<TagMetadata.Tag> mTags = new ArrayList<>();

		PayAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			setHasStableIds(true);
			fontRegular = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/circular_book.ttf");
			fontLight = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/circular_light.ttf");

		}

		public void setItems(List<TagMetadata.Tag> tags) {
			mTags = tags;
			notifyDataSetChanged();

		}

		@Override
		public int getItemCount() {
			// With a header enabled, the extra slot would be added only when there is at least one
			// tag.
			int count = mTags == null ? 0 : mTags.size();
			if(hasHeader() && count > 0)
			count++;
			return hasFooter() && mTags != null ? count + 1 : count;
		}

		@Override
		public int getItemViewType(int position) {
			// View type codes: 2 for header, 3 for footer, 1 for a tag row; PayHolder and both
			// bind methods branch on these.
			return position == 0 && hasHeader() ? 2
					: position == this.getItemCount() - 1 && hasFooter() ? 3 : 1;
		}

		@Override
		public long getItemId(int position) {
			// With stable ids turned on, the id is just the position, so items are identified by
			// place, not by tag.
			return position;
		}

		@Override
		public PayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// When isHeaderTagsWeighted is false, index 1 picks item_header_wide.
			final int[] layout3 = {R.layout.item_header, R.layout.item_header_wide};
			View view = mInflater.inflate(viewType == 2 ? (layout3[isHeaderTagsWeighted ? 0 : 1])  : viewType == 3 ? R.layout.card_footer : R.layout.item_tags, parent, false);
			return new PayHolder(view, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {

			final PayHolder payHolder = (PayHolder) holder;

			// Only a first payload that is an Integer is treated as a column index; any other case
			// falls through to the full bind through the base implementation.
			if (payloads == null || payloads.isEmpty() || !(payloads.get(0) instanceof Integer)) {
				super.onBindViewHolder(payHolder, position, payloads);
				return;
			}
			if (mTags == null) {
				return;
			}
			// The position indexes mTags directly, which holds only while there is no header row.
			String id = mTags.get(position).getId();

			if (mServiceMetadata != null && payHolder.horizontalAdapter != null) {

				// The payload is the column of the horizontal list to refresh.
				// Update that child rather than redraw the entire row.
				payHolder.horizontalAdapter.setData(position,-1, mServiceMetadata.getServicesByTag(id));
				// Only the given column of the nested strip is redrawn, not the whole row.
				payHolder.horizontalAdapter.notifyItemChanged((Integer) payloads.get(0));

				mNotifyColumn = -1;
			}

		}

        @Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final PayHolder payHolder = (PayHolder) holder;

			// Header and footer rows carry no tag data.
			if (payHolder.getType() == 2) {

				return;
			}
			if (payHolder.getType() == 3) {
				return;
			}
			if (mTags == null) {
				return;
			}

			// The position maps straight to a tag because no header row comes before the tags.
			final TagMetadata.Tag item = mTags.get(position);
			final String tagId = item.getId();

			final String name = item.getName();
			final int tagColor = item.getColor();

			if(TextUtils.isEmpty(name)) {
				payHolder.nameView.setVisibility(View.GONE);
			} else {
				payHolder.nameView.setVisibility(View.VISIBLE);
				payHolder.nameView.setText(name);
			}

			// A tag color that is neither 0 nor Color.BLACK (opaque 0xFF000000) fills the row and
			// uses reverse text; either of those two values falls back to the default card colors.
			if (tagColor != 0 && tagColor != Color.BLACK) {
				//set background color
				payHolder.targetView.setBackgroundColor(tagColor);
				///set text color
				payHolder.nameView.setTextColor(ContextCompat.getColor(mAppContext, R.color.card_reverse_text));
			}
			else{
				payHolder.targetView.setBackgroundColor(ContextCompat.getColor(mAppContext, R.color.card_category_back));
				payHolder.nameView.setTextColor(ContextCompat.getColor(mAppContext, R.color.card_title_text));
				}
			// Passes the row position and tag color to the nested adapter; per-service colors
			// appear only where the index is 1 and the tag color is 0, so in row 1 with no color
			// each icon uses service.getColor(), while other rows use the accent color.
			if (mServiceMetadata != null && payHolder.horizontalAdapter != null) {
				payHolder.horizontalAdapter.setData(position, tagColor, mServiceMetadata.getServicesByTag(tagId));
				payHolder.horizontalAdapter.notifyDataSetChanged();
			}
			if (payHolder.actions != null) {
				if (tagColor != 0 && tagColor != Color.BLACK) {

					payHolder.actions.setColorFilter(ContextCompat.getColor(mAppContext, R.color.card_category_back));
					}

                // now set the events
                payHolder.actions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        switch (v.getId()) {
                            case R.id.actions: {
								// The id and name are read from the clicked view's tags, which are
								// set at each bind, so after recycling the menu still acts on the
								// tag currently shown; they are held in fields for
								// onMenuItemClick.
								mTagId = (String) v.getTag(R.id.tag_id);
								mTagName = (String) v.getTag(R.id.tag_name);

								PopupMenu popup = new PopupMenu(mContext, v);
								MenuInflater inflater = popup.getMenuInflater();
								inflater.inflate(R.menu.trx_actions, popup.getMenu());
								popup.setOnMenuItemClickListener(PayAdapter.this);
								popup.show();
                            }
                        }
                    }
                });
                payHolder.actions.setTag(R.id.tag_id, tagId);
                payHolder.actions.setTag(R.id.tag_name, name);
            }
            if (payHolder.targetView != null && payHolder.cardContainer != null ) {
                payHolder.targetView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {

                        payHolder.cardContainer.setVisibility(payHolder.cardContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                });
            }
			payHolder.targetView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(android.view.View v) {
					}
		});

		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			super.onViewRecycled((PayHolder) holder);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// The delete action shows a Snackbar on the activity's tag_bar view and then deletes
			// through ReportsHelper using the stored mTagId. Primary and share consume the click
			// without further action; any other item returns false.
			ReportsHelper reportsHelper = new ReportsHelper(mAppContext);
			switch(item.getItemId()) {
						case R.id.action_primary: {
							return true;
						}
						case R.id.action_delete: {
							Snackbar.make(getActivity().findViewById(R.id.tag_bar), mTagName +  " deleted.", Snackbar.LENGTH_LONG).show();
							reportsHelper.deleteReport(mTagId);
							return true;
						}
						case R.id.action_share: {
							return true;
						}
					}
			return false;
		        }

	/**
	 * Holds the views for each row type: type 2 only the container, type 3 only a text view, type
	 * 1 the full tag row with its own horizontal list and adapter, which are created once per
	 * holder and reused across binds.
	 */
	private class PayHolder extends RecyclerView.ViewHolder {
		protected TextView nameView;
		protected TextView abstractView;
		protected ImageView photoView;
		protected View targetView;
		protected View infoView;
        protected ImageButton actions;
        protected View cardContainer;
		private int type;
			private HorizontalAdapter horizontalAdapter;
			private RecyclerView horizontalList;

			public PayHolder(View itemView, int type) {
			super(itemView);
			this.type = type;
			if (type == 2) {
				this.cardContainer = itemView.findViewById(R.id.container);
				return;
			} else if(type == 3){
				nameView = (TextView) itemView.findViewById(R.id.text);
				return;
			}

			this.nameView = (TextView) itemView.findViewById(R.id.tv_header);
            // fontRegular belongs to the enclosing PayAdapter instance, which loaded it from the
            // app's assets.
            nameView.setTypeface(fontRegular);
            this.abstractView = (TextView) itemView.findViewById(R.id.tv_description);
            this.targetView = itemView.findViewById(R.id.holder);
			this.infoView = itemView.findViewById(R.id.info);
            this.actions = (ImageButton) itemView.findViewById(R.id.actions);
            this.photoView = (ImageView) itemView.findViewById(R.id.ti_points);

				this.horizontalList = (RecyclerView) itemView.findViewById(R.id.list);
				horizontalList.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
				horizontalList.setNestedScrollingEnabled(false);
				horizontalAdapter = new HorizontalAdapter(itemView.getContext());
				horizontalList.setAdapter(horizontalAdapter);
		}

		public int getType() {
			return type;
		}
	}
	}

	/**
	 * Adapter for one strip of services; mTagIndex and mTagColor, set through setData, decide how
	 * icons and names are colored.
	 */
	public class HorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private List<ServiceMetadata.Service> mServices;
        private int mTagColor;
        private int mTagIndex;
        private int mDefaultColor;

        HorizontalAdapter(Context context){
            mTagColor = mTagIndex = 0;
            // Accent color used for icon backgrounds unless per-service colors apply.
            mDefaultColor = ContextCompat.getColor(context, R.color.themeAccentColor);

        }


		/**
		 * Does not notify; every caller follows it with notifyDataSetChanged or notifyItemChanged.
		 */
		public void setData(int index, int color, List<ServiceMetadata.Service> services) {
            mTagIndex = index;
            mTagColor = color;
			if (mServices != services)
			mServices = services;
		}


		private class ItemViewHolder extends RecyclerView.ViewHolder {

			TextView nameView;
            TextView abstractView;
			ImageView photoViewCircle;
			ImageView photoViewNormal;
			ViewGroup photoViewCircleLayout;
            View photoViewNormalLayout;
            View trxActions;


            ItemViewHolder(View root) {
				super(root);
                            nameView = (TextView) root.findViewById(R.id.ti_title);
                abstractView = (TextView) root.findViewById(R.id.ti_description);
                photoViewNormal = (ImageView) root.findViewById(R.id.photo);
                photoViewNormalLayout = root.findViewById(R.id.photo_wrapper);
                photoViewCircle = (ImageView) root.findViewById(R.id.image);
                photoViewCircleLayout = (ViewGroup) root.findViewById(R.id.linp);
                trxActions = root.findViewById(R.id.actions);

			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int position) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service, parent, false);
            return new ItemViewHolder(root);
		}

        @Override
		public void onBindViewHolder(RecyclerView.ViewHolder hold, int location) {

			ItemViewHolder holder = (ItemViewHolder) hold;

			final View itemView = holder.itemView;
            final Context context = itemView.getContext();
			final ServiceMetadata.Service service =  mServices.get(location);

            // Picks the fill color. With index 1 and tag color 0, the service's own color is used;
            // otherwise the accent color is used, or 0 if the accent color resolves to 0. For
            // example, the main strip passes index 0, so it always uses the accent color.
            int color = mTagIndex == 1 && mTagColor == 0 ? service.getColor() : mDefaultColor!= 0 ? mDefaultColor : 0;
            ImageView imageView = null;
            // "DEAL" services show a rectangular photo with the abstract text at wrap-content
            // width; the others show a circular image with the name at the fixed card_photo_width.
            boolean isDeal = service.getCategory().equals("DEAL");
            int width = isDeal ? ViewGroup.LayoutParams.WRAP_CONTENT : getResources().getDimensionPixelSize(R.dimen.card_photo_width);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Layout params are replaced on each bind, because a recycled view may have held the
            // other kind of item.
            itemView.setLayoutParams(params);

            if(isDeal) {
                imageView = holder.photoViewNormal;
                holder.photoViewNormal.setVisibility(View.VISIBLE);
                holder.photoViewNormalLayout.setVisibility(View.VISIBLE);
                holder.photoViewCircleLayout.setVisibility(View.GONE);
                holder.nameView.setVisibility(View.GONE);
                holder.abstractView.setVisibility(View.VISIBLE);
            }
            else{
                imageView = holder.photoViewCircle;
                holder.photoViewCircleLayout.setVisibility(View.VISIBLE);
                holder.photoViewNormalLayout.setVisibility(View.GONE);
                holder.photoViewNormal.setVisibility(View.GONE);
                holder.nameView.setVisibility(View.VISIBLE);
                holder.abstractView.setVisibility(View.GONE);
            }

            // With tag color 0 or black, names get the category text color; otherwise names get
            // reverse text and the icon gets the category-back tint.
            if (mTagColor == 0 || mTagColor == Color.BLACK) {
                holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.card_category_text));
            }
            else {
                holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.card_reverse_text));
                imageView.setColorFilter(ContextCompat.getColor(context, R.color.card_category_back));
            }
            // A service in CATEGORY_MAIN, or one whose icon is not a URL, gets a padded circle
            // filled with the color and a white icon when the color is non-zero. mutate() keeps
            // the color change off other views that share the drawable. In every other case the
            // padding and fill are cleared and the tint is removed.
            if((service.getTagsString().contains("CATEGORY_MAIN") || !StringsUtil.isURL(service.getIcon())) && color != 0){
                holder.photoViewCircleLayout.setBackgroundResource(R.drawable.card_photo_background);
                int padding = getResources().getDimensionPixelSize(R.dimen.clickable_item_padding);
                holder.photoViewCircleLayout.setPadding(padding, padding, padding,padding);
                ((GradientDrawable) holder.photoViewCircleLayout.getBackground().mutate()).setColor(color);
                ((GradientDrawable) holder.photoViewCircleLayout.getBackground().mutate()).setStroke(1, color);
                imageView.setColorFilter(Color.WHITE);
            }
            else{
                holder.photoViewCircleLayout.setPadding(0,0,0,0);
                if(holder.photoViewCircleLayout.getBackground() != null) {
                    ((GradientDrawable) holder.photoViewCircleLayout.getBackground().mutate()).setColor(0);
                    ((GradientDrawable) holder.photoViewCircleLayout.getBackground().mutate()).setStroke(1, 0);
				}
				imageView.setColorFilter(null);
            }

            holder.nameView.setText(service.getName());
            holder.abstractView.setText(service.getName());
			try {

                // Icon lookup: an empty icon gets circle_background filled with the color; a URL
                // goes to the image loader; any other value is treated as a drawable name.
                // getIdentifier returns 0 when that name is not found, so the image is then left
                // as it was. Any exception is logged and binding goes on.
                if (TextUtils.isEmpty(service.getIcon()) || StringsUtil.isURL(service.getIcon())) {
                    if (TextUtils.isEmpty(service.getIcon())) {
                        imageView.setBackgroundResource(R.drawable.circle_background);
                        ((GradientDrawable) imageView.getBackground().mutate()).setColor(color);
                    } else
                        mImageLoader.loadImage(service.getIcon(), imageView);
                } else {
                    int ll = context.getResources().getIdentifier(service.getIcon(), "drawable", context.getPackageName());
                    if (ll > 0) {
                        imageView.setImageResource(ll);

                    }
                }
			}catch(Exception e){
				LOGE(TAG, e.getMessage(), e);
			}
            if(holder.trxActions != null){
                holder.trxActions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch(v.getId()){
                            case R.id.actions:{
                                PopupMenu popup = new PopupMenu(context, v);

                                MenuInflater inflater = popup.getMenuInflater();
                                inflater.inflate(R.menu.trx_actions, popup.getMenu());
                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
										// Delete shows a Snackbar and then removes the transaction
										// by service id. Share sends the app name, a hashtag, the
										// service name, its counter as a string and its id. Any
										// other item returns false.
										TrxsHelper acctHelper = new TrxsHelper(mAppContext);
										int i = item.getItemId();
										if (i == R.id.action_delete) {
											Snackbar.make(getActivity().findViewById(R.id.tag_bar), service.getName() + " deleted.", Snackbar.LENGTH_LONG).show();
											acctHelper.deleteTrx(service.getId());
											return true;
										} else if (i == R.id.action_share) {
											acctHelper.shareTrx(mAppContext, R.string.app_name, "#SwiftPay", service.getName(), service.getCounter() + "", service.getId());
											return true;
										}
                                        return false;
                                    }
                                });

                                popup.show();
                            }
                            break;

                        }
                    }
                });
            }

            // A final copy so the click listener can pass the icon as the source view and the
            // tapped item as the target.
            final ImageView photoView = imageView;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        mCallbacks.onServiceSelected(service, view, photoView);
                    }
                });
                // The item view is tagged with its adapter position.
                itemView.setTag(location);
            }

		@Override
        public int getItemCount()
        // Get the number of services in the list
        {
            // A strip that has not received data yet shows no items.
            return mServices == null ? 0 : mServices.size();
        }
    }
}
