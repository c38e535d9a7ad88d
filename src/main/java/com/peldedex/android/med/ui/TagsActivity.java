/*
 * Shows a list of tags in a fragment registered under the tag "tags list view" and opens
 * TagManageActivity to add a tag (request code 0) or edit one (request code 1), reloading the
 * changed row when that activity returns. getDataProvider builds and stores the provider that the
 * click, pin-dialog and undo handlers read, so it must run before any of them. Otherwise
 * mDataProvider is still null. Removing a row shows a snackbar whose undo action restores the last
 * removal and re-inserts the row.
 */
package com.peldedex.android.med.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import com.peldedex.android.med.R;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.provider.AbstractDataProvider;
import com.peldedex.android.med.provider.TagsDataProvider;
import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.TagsHelper;

public class TagsActivity extends BaseActivity implements ItemPinnedMessageDialogFragment.EventListener {
	private static final String TAG = LogUtils.makeLogTag(TagsActivity.class);

	/**
	 * Assigned only in getDataProvider and replaced on each call; null until then.
	 */
	private TagsDataProvider mDataProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag_list);
		getToolbar();
		AnalyticsHelper.sendScreenView("Tags");
		// The fragment is added only on first creation, because after recreation the
		// FragmentManager restores it and adding it again would stack a second list.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new RecyclerListViewFragment(), "tags list view").commit();
		}

		// Init Floating Action Button
		mFabButton = (FloatingActionButton) findViewById(R.id.fab);
		if (mFabButton != null) {
			mFabButton.setVisibility(View.VISIBLE);
			mFabButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// The current row count becomes the new tag's order, so the tag lands after
					// existing ones. With 3 tags the order sent is 3. The cast assumes the
					// fragment is already attached.
					int tagCount = ((RecyclerListViewFragment) getFragmentManager().findFragmentByTag(
							"tags list view")).getAdapter().getItemCount();
					Intent intentAdd = new Intent(TagsActivity.this, TagManageActivity.class);
					intentAdd.putExtra("title", getString(R.string.title_add_tag));
					intentAdd.putExtra("category", getIntent().getStringExtra("tags_type"));
					intentAdd.putExtra("icon", "");
					intentAdd.putExtra("color", TagsHelper.generateColor());
					intentAdd.putExtra("amount", 0);
					intentAdd.putExtra("value", 0);
					intentAdd.putExtra("order", tagCount);
					startActivityForResult(intentAdd, 0);
				}
			});
		}

		// Passing 0 for both animations shows this screen without a transition.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		enableDisableSwipeRefresh(false);
		// Register the floating action button to hide it when a specific quick
		// return behavior happens.
		registerHideableHeaderView(mFabButton);
	}

	@Override
	public void onStart() {
		super.onStart();
		String strTagName = getIntent().getStringExtra("tags_name");
		if (!TextUtils.isEmpty(strTagName)) {
			setTitle(strTagName);
		}
	}

	@Override
	public void onBackPressed() {
		// Opens the dashboard explicitly, then lets super finish this activity.
		Intent intent = new Intent(this, DashboardActivity.class);
		startActivity(intent);
		super.onBackPressed();
	}

	@Override
	protected int getSelfNavDrawerItem() {
		// Falls back to -1 when the launching intent carries no "tags_id" extra.
		return getIntent().getIntExtra("tags_id", -1);
	}

	// Handle result from sub-activity when it has done
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A null result intent skips the reload entirely. A missing "pos" extra yields -1, which
		// reloadTagMetadata receives unchanged.
		if (intent != null) {
			int position = intent.getIntExtra("pos", -1);

			Fragment f = getFragmentManager().findFragmentByTag("tags list view");
			// Add and edit results reload the same way. Any other request code is ignored.
			switch (requestCode) {
			case 0:
				((RecyclerListViewFragment) f).reloadTagMetadata(position);
				break;
			case 1:
				((RecyclerListViewFragment) f).reloadTagMetadata(position);
				break;
			}
		}
	}

	public void onItemPinned(int position) {
		final ItemPinnedMessageDialogFragment dialog = ItemPinnedMessageDialogFragment.newInstance(position);

		// The dialog reports its outcome through onNotifyItemPinnedDialogDismissed with the same
		// position.
		getFragmentManager().beginTransaction().add(dialog, "item pinned dialog").commit();
	}

	public void onItemRemoved(int position) {
		Snackbar snackbar = Snackbar.make(findViewById(R.id.container), R.string.snack_bar_text_item_removed,
				Snackbar.LENGTH_LONG);

		snackbar.setAction(R.string.snack_bar_action_undo, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemUndoActionClicked();
			}
		});
		snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.snackbar_action_color_done));
		snackbar.show();

		// log behavior of user removing tag
		AnalyticsHelper.sendEvent("Tags", "removetag", "" + position);
	}

	public void onItemClicked(int position) {
		Fragment f = getFragmentManager().findFragmentByTag("tags list view");
		AbstractDataProvider.Data datax = mDataProvider.getItem(position);
		// Clicking a pinned row unpins it and refreshes that row before the editor opens.
		if (datax.isPinned()) {
			// item is pinned
			datax.setPinned(false);
			((RecyclerListViewFragment) f).notifyItemChanged(position);
		}

		Intent intentEdit = new Intent(this, TagManageActivity.class);
		intentEdit.putExtra("pos", position);
		// The numeric id is sent as a string under "original_id", while "id" carries the tag
		// value. Position travels as "pos" and comes back in onActivityResult.
		intentEdit.putExtra("original_id", "" + datax.getId());
		intentEdit.putExtra("id", datax.getTag());
		intentEdit.putExtra("name", datax.getText());
		intentEdit.putExtra("abstract", datax.getAbstract());
		intentEdit.putExtra("category", datax.getCategory());
		intentEdit.putExtra("color", datax.getColor());
		intentEdit.putExtra("icon", datax.getIcon());
		intentEdit.putExtra("amount", datax.getAmount());
		intentEdit.putExtra("value", datax.getValue());
		intentEdit.putExtra("order", datax.getOrder());
		startActivityForResult(intentEdit, 1);
	}

	private void onItemUndoActionClicked() {
		// Only a non-negative position counts as a restored row. Any negative value leaves the
		// list untouched.
		int position = mDataProvider.undoLastRemoval();
		if (position >= 0) {
			Fragment f = getFragmentManager().findFragmentByTag("tags list view");
			((RecyclerListViewFragment) f).notifyItemInserted(position);
		}
	}

	@Override
	public void onNotifyItemPinnedDialogDismissed(int position, boolean keepPinnedItem) {
		Fragment f = getFragmentManager().findFragmentByTag("tags list view");
		AbstractDataProvider.Data datax = mDataProvider.getItem(position);

		// Passing false unpins the row, and the notify call redraws it either way.
		datax.setPinned(keepPinnedItem);
		((RecyclerListViewFragment) f).notifyItemChanged(position);
	}

	public AbstractDataProvider getDataProvider(TagMetadata tagMetadata) {
		// The category comes from the same "tags_type" extra the add flow sends, so the list and
		// new tags share one category.
		mDataProvider = new TagsDataProvider(this, tagMetadata, getIntent().getStringExtra("tags_type"));
		return mDataProvider;
	}

}
