/*
 * Each test starts from the same fixture: setUp stores three ACCOUNT tags ordered 0 to 2, opens
 * TagsActivity with the drawer's intent and waits until the list shows all three. stored() reads
 * the saved order as name@order sorted by tag_order_in_category, and texts() reads the rows on
 * screen. Tests check both, because the write and the list refresh happen separately. Swipes are
 * driven by calling the adapter's swipe hooks directly, and form edits by running
 * TagManageActivity and handing its result back to TagsActivity by hand.
 */
package com.peldedex.android.med.ui;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.peldedex.android.med.R;
import com.peldedex.android.med.adapter.DraggableSwipeableItemAdapter;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.AccountUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tags job as the drawer opens it: the user's accounts listed in their order, reordered by
 * drag, swiped to pin (and unpinned) or removed (and restored), added and edited through the form.
 */
@RunWith(RobolectricTestRunner.class)
public class TagsActivityTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private TagsActivity mActivity;
    private RecyclerListViewFragment mFragment;

    @Before
    public void setUp() {
        // A uid unique to this run, taken from nanoTime, is set as a system property and cleared
        // again in tearDown.
        System.setProperty("firebase.uid", "u" + System.nanoTime());
        // The active account is set before the activity is built.
        AccountUtils.setActiveAccount(mContext, "me@example.com");
        String[] names = {"Cash", "Bank", "Card"};
        for (int i = 0; i < names.length; i++) {
            ContentValues cv = new ContentValues();
            // Ids are ACCOUNT_ plus the upper-cased name, for example ACCOUNT_CASH.
            cv.put("tag_id", "ACCOUNT_" + names[i].toUpperCase());
            cv.put("tag_name", names[i]);
            cv.put("tag_category", "ACCOUNT");
            cv.put("tag_abstract", "Active");
            cv.put("tag_color", 0xFF00796B);
            // The order is the array index, so the list starts as Cash, Bank, Card at 0, 1 and 2.
            cv.put("tag_order_in_category", i);
            cv.put("tag_created", 1L);
            mContext.getContentResolver().insert(WalletContract.Tags.buildTagsUri(), cv);
        }
        // The drawer's intent for the accounts item
        Intent intent = new Intent(mContext, TagsActivity.class).putExtra("tags_id", 6)
                .putExtra("tags_name", "Accounts").putExtra("tags_type", "ACCOUNT");
        mActivity = Robolectric.buildActivity(TagsActivity.class, intent).setup().get();
        // The fragment is looked up by the tag "tags list view"; a different tag would leave this
        // null, and the wait below would then throw.
        mFragment = (RecyclerListViewFragment) mActivity.getFragmentManager().findFragmentByTag("tags list view");
        // The adapter check comes first, so the condition stays false until the fragment has set
        // up its list.
        waitFor(() -> mFragment.getAdapter() != null && texts().size() == 3);
    }

    @After
    public void tearDown() {
        System.clearProperty("firebase.uid");
    }

    /**
     * Idles the main looper and sleeps 10 ms per round for up to 500 rounds, about 5 s, then
     * asserts, so a condition that never holds fails here; an interrupted sleep becomes an
     * AssertionError.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView list() {
        return mActivity.findViewById(R.id.recycler_view);
    }

    /**
     * Reads the text of each row currently attached to the RecyclerView, in screen order.
     */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return texts;
    }

    /** The stored accounts, by their order in the category: "name@order". */
    private List<String> stored() {
        // Try-with-resources closes the cursor on every poll, which matters because waitFor may
        // call this hundreds of times.
        List<String> rows = new ArrayList<>();
        try (Cursor c = mContext.getContentResolver().query(WalletContract.Tags.buildTagsUri(),
                new String[]{"tag_name", "tag_order_in_category"}, "tag_category = ?",
                new String[]{"ACCOUNT"}, "tag_order_in_category")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "@" + c.getInt(1));
            }
        }
        return rows;
    }

    private DraggableSwipeableItemAdapter.MyViewHolder holder(int position) {
        return (DraggableSwipeableItemAdapter.MyViewHolder) list().findViewHolderForAdapterPosition(position);
    }

    /**
     * Stands for a finished swipe: the adapter chooses the action for the swipe result, its
     * perform and slide-end steps run, and the looper is idled for the updates they post.
     */
    private void swipe(int position, int result) {
        DraggableSwipeableItemAdapter adapter = (DraggableSwipeableItemAdapter) mFragment.getAdapter();
        SwipeResultAction action = adapter.onSwipeItem(holder(position), position, result);
        action.performAction();
        action.slideAnimationEnd();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves the form that TagsActivity started with the given name and amount and hands its result back. */
    private void save(ShadowActivity.IntentForResult started, String name, String amount) {
        TagManageActivity form = Robolectric.buildActivity(TagManageActivity.class, started.intent).setup().get();
        ((EditText) form.findViewById(R.id.create_tag_item1)).setText(name);
        ((EditText) form.findViewById(R.id.create_tag_item2)).setText(amount);
        // The create item is passed straight to onOptionsItemSelected; the form must finish for
        // its result to be complete.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_create));
        assertTrue(form.isFinishing());
        // The form's result is handed to TagsActivity by hand with the original request code, the
        // same path a real return would take.
        mActivity.onActivityResult(started.requestCode, shadowOf(form).getResultCode(),
                shadowOf(form).getResultIntent());
    }

    @Test
    public void listsTheAccountsAndAddsOne() {
        assertEquals("Accounts", mActivity.getTitle().toString());
        assertEquals(List.of("Cash", "Bank", "Card"), texts());

        // The fab starts the form for a result, so the launch is read with
        // getNextStartedActivityForResult.
        mActivity.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(TagManageActivity.class.getName(), started.intent.getComponent().getClassName());
        save(started, "Savings plan", "12.5");

        // The new account takes the next order, 3, after the three seeded ones, and its amount is
        // stored from the text "12.5".
        waitFor(() -> stored().contains("Savings plan@3"));
        try (Cursor c = mContext.getContentResolver().query(WalletContract.Tags.buildTagsUri(),
                new String[]{"tag_amount"}, "tag_name = ?", new String[]{"Savings plan"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(12.5, c.getDouble(0), 0);
        }
        waitFor(() -> texts().equals(List.of("Cash", "Bank", "Card", "Savings plan")));
    }

    @Test
    public void editingAnAccountRenamesItInPlace() {
        // Clicking the second row opens the form on Bank and passes its name in the "name" extra.
        list().getChildAt(1).performClick();
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals("Bank", started.intent.getStringExtra("name"));
        // The amount is left empty; Bank keeps order 1, so the rename happens in place.
        save(started, "Savings bank", "");

        waitFor(() -> stored().equals(List.of("Cash@0", "Savings bank@1", "Card@2")));
        waitFor(() -> texts().equals(List.of("Cash", "Savings bank", "Card")));
    }

    @Test
    public void aDragStoresTheNewOrder() {
        ((DraggableSwipeableItemAdapter) mFragment.getAdapter()).onMoveItem(0, 2);
        waitFor(() -> stored().equals(List.of("Bank@0", "Card@1", "Cash@2")));
    }

    @Test
    public void aPinnedAccountStaysAsideUntilUnpinned() {
        // A left swipe pins the row half out, at a slide of -0.5, and shows the pinned dialog; its
        // negative button slides the row back to 0.
        swipe(1, SwipeableItemConstants.RESULT_SWIPED_LEFT);
        assertEquals(-0.5f, holder(1).getSwipeItemHorizontalSlideAmount(), 0);
        ItemPinnedMessageDialogFragment dialog = (ItemPinnedMessageDialogFragment)
                mActivity.getFragmentManager().findFragmentByTag("item pinned dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, holder(1).getSwipeItemHorizontalSlideAmount(), 0);

        // A pinned account that is opened is unpinned first
        swipe(2, SwipeableItemConstants.RESULT_SWIPED_LEFT);
        // Opening a pinned row unpins it first, and neither pinning nor unpinning changes the
        // stored order.
        list().getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, holder(2).getSwipeItemHorizontalSlideAmount(), 0);
        assertEquals(List.of("Cash@0", "Bank@1", "Card@2"), stored());
    }

    @Test
    public void aRemovedAccountComesBackWithUndo() {
        // A right swipe removes Cash; the rows left keep their orders 1 and 2 and are not
        // renumbered.
        swipe(0, SwipeableItemConstants.RESULT_SWIPED_RIGHT);
        waitFor(() -> stored().equals(List.of("Bank@1", "Card@2")));
        waitFor(() -> texts().equals(List.of("Bank", "Card")));

        // The snackbar's undo action restores Cash with its original order 0, ahead of Bank and
        // Card again.
        mActivity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitFor(() -> stored().equals(List.of("Cash@0", "Bank@1", "Card@2")));
        waitFor(() -> texts().equals(List.of("Cash", "Bank", "Card")));
    }
}
