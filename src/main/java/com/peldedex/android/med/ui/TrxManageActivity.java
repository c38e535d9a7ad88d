/*
 * Lets the user enter a new money transaction or edit one passed in the intent. Keypad buttons
 * drive a CalculatorBrain whose result shows in a resizing display, a title field in the toolbar
 * names the transaction, the income and expense labels set its sign, and three spinners pick an
 * account, one or more modes and a type or service. Data arrives in a fixed order: onStart
 * restarts the service metadata loader, its result starts the tag metadata loader, and only then
 * is the toolbar built, the spinners filled and any edited transaction copied into the form.
 * Listeners write fields such as mTitle, mTagAccount, mTagType, mServiceType, mTagModes and
 * mAmounts, and the save path reads them back. The insert menu item checks the title, account and
 * type, may ask for a date, writes one Trx per chosen mode (or one with no mode tag) through
 * TrxsHelper, lowers a chosen service's counter and leaves via goBack.
 */
package com.peldedex.android.med.ui;

import android.annotation.SuppressLint;
// ICU's DecimalFormat, which Android's java.text.DecimalFormat is built on: the JVM's has no "@" digits
import android.icu.text.DecimalFormat;
import android.icu.text.DecimalFormatSymbols;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldedex.android.med.Config;
import com.peldedex.android.med.R;
import com.peldedex.android.med.adapter.ExploreSpinnerAdapter;
import com.peldedex.android.med.io.model.Trx;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.ui.widget.AutoResizeTextView;
import com.peldedex.android.med.ui.widget.MultiSpinner;
import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.CalculatorBrain;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.ServicesHelper;
import com.peldedex.android.med.util.StringsUtil;
import com.peldedex.android.med.util.TrxsHelper;
import com.peldedex.android.med.util.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Also acts as the LoaderCallbacks for both metadata cursors and as the click listener for every
 * keypad button, which onClick tells apart by label, not by id.
 */
public class TrxManageActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * True when the tag metadata has at least one SUB_TOPIC tag. It decides whether the second
     * spinner is made visible and whether the topic is forced to expense.
     */
    private boolean hasTopics;

    /**
     * Tapping either label sets mTopic; the active one gets the active text colour and the other
     * the inactive colour.
     */
    private TextView mIncomeView;
    private TextView mExpenseView;
    private static final String LOGTAG = "TrxManageActivity";

    // Values of mTopic
    private static final int TOPIC_INCOME = 1;
    /**
     * The topic only decides the sign: expense amounts are saved negated and shown negated back to
     * positive, and it picks the TOPIC_INCOME or TOPIC_EXPENSES tag.
     */
    private static final int TOPIC_EXPENSE = 2;

    // Loader ids
    private static final int TAG_METADATA_TOKEN = 4;
    /**
     * Loader ids, matched again in onCreateLoader and onLoadFinished to tell the two cursors
     * apart.
     */
    private static final int SERVICE_METADATA_TOKEN = 5;

    /**
     * Both stay null until their loaders finish; trySetUpToolbarView refuses to run while the tag
     * metadata is null.
     */
    private TagMetadata mTagMetadata = null;
    private ServiceMetadata mServiceMetadata = null;
    /**
     * The transaction being edited, or null for a new one. When set, saving updates it, keeps its
     * id for the first mode and keeps its createTime.
     */
    private Trx mTrx;
    /**
     * Set once the title view and spinners are built, so onStart does not reload and
     * trySetUpToolbarView does not build twice; a fresh tag metadata result clears it again.
     */
    private boolean mToolbarConfigured = false;
    /**
     * Exists only after trySetUpToolbarView has inflated it, so code that runs before then must
     * check it for null.
     */
    private EditText mTitleView;

    /**
     * Starts from the "ACCOUNT" intent extra and is then replaced by the first spinner's choice.
     */
    private String mTagAccount;
    /**
     * The type tag chosen in the third spinner; for a service choice it is the TYPE tag taken from
     * that service's own tags.
     */
    private String mTagType;
    private int mTopic = TOPIC_INCOME;
    /**
     * Mirrors the toolbar title field through its TextWatcher; an empty value blocks saving.
     */
    private String mTitle;
    /**
     * Set only when the third spinner picks a tag starting with "SERVICE". It adds the service tag
     * to saved transactions and chooses the service whose counter is lowered.
     */
    private String mServiceType;
    /**
     * Amount per mode, keyed 0..n-1 in the same order as mTagModes. insertTrx reads a missing key
     * as 0.0.
     */
    private SparseArray<Double> mAmounts = new SparseArray<>();
    private CalculatorBrain mCalculatorBrain;
    private AutoResizeTextView mCalculatorDisplay;
    /**
     * True while digit keys append to the display. After an operation it is false, so the next
     * digit replaces the shown result instead of extending it.
     */
    private Boolean userIsInTheMiddleOfTypingANumber = false;
    /**
     * Mode tags chosen in the second spinner; insertTrx writes one transaction per entry, and null
     * means one transaction with no mode tag.
     */
    private String[] mTagModes;
    /**
     * Significant-digit pattern with at least 1 and at most 12 digits. For example, 2/3 shows as
     * 0.666666666667. The point is the decimal separator in every locale, so the display parses.
     */
    DecimalFormat df = new DecimalFormat("@###########", new DecimalFormatSymbols(Locale.US));
    /**
     * When true, the display holds the total of the per-mode amounts typed in the modes dialog,
     * and display changes no longer overwrite mAmounts[0].
     */
    private boolean hasMultipleModes;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(final Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, or every lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trx_manage);

        // An optional title extra replaces the activity title; a missing or empty one keeps the
        // default.
        String title = getIntent().hasExtra("state_title") ? getIntent().getStringExtra
                ("state_title") : null;
        if (!TextUtils.isEmpty(title)) setTitle(title);

        // The parcel carries tags as one comma-joined string. Splitting it, for example "A,B" into
        // [A, B], lets the TagMetadata group lookups find the account, sub-topic, type and topic
        // tags.
        mTrx = getIntent().hasExtra("state_trx") ? (Trx) getIntent().getParcelableExtra("state_trx") : null;
        if (mTrx != null) mTrx.tags = StringsUtil.toList(mTrx.tagsString.split(","));

        mTagAccount = getIntent().getStringExtra("ACCOUNT");

        mIncomeView = (TextView) findViewById(R.id.income);
        mExpenseView = (TextView) findViewById(R.id.expense);

        // Same colour swap as populateTrx uses, so tapping a label and loading a transaction leave
        // the labels looking alike.
        mIncomeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTopic = TOPIC_INCOME;
                mExpenseView.setTextColor(getResources().getColor(R.color.inactive_item_text));
                mIncomeView.setTextColor(getResources().getColor(R.color.active_item_text));
            }
        });
        mExpenseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTopic = TOPIC_EXPENSE;
                mIncomeView.setTextColor(getResources().getColor(R.color.inactive_item_text));
                mExpenseView.setTextColor(getResources().getColor(R.color.active_item_text));
            }
        });

        mCalculatorBrain = new CalculatorBrain();
        mCalculatorDisplay = (AutoResizeTextView) findViewById(R.id.calculatorDisplay);
        // Touching the display hides the soft keyboard, which the title field may have opened.
        // Returning false lets the touch still reach the view.
        mCalculatorDisplay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mCalculatorDisplay.getWindowToken(), 0);
                return false;
            }
        });
        mCalculatorDisplay.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // In single-mode entry the amount follows the display: every text change is parsed
                // again into mAmounts[0]. So the display must always hold text that
                // Double.parseDouble accepts, which the keypad and the formatters produce.
                if (!hasMultipleModes) {
                    mAmounts.put(0, Double.parseDouble(s.toString()));
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });
        // These limits are set on the shared df before any key press or restore formats a result
        // with it.
        df.setMinimumFractionDigits(0);
        df.setMinimumIntegerDigits(1);
        df.setMaximumIntegerDigits(8);

        // Every keypad button shares onClick, which reads the button's label, so a layout can
        // place these ids anywhere as long as the labels match what CalculatorBrain expects.
        findViewById(R.id.key0).setOnClickListener(this);
        findViewById(R.id.key1).setOnClickListener(this);
        findViewById(R.id.key2).setOnClickListener(this);
        findViewById(R.id.key3).setOnClickListener(this);
        findViewById(R.id.key4).setOnClickListener(this);
        findViewById(R.id.key5).setOnClickListener(this);
        findViewById(R.id.key6).setOnClickListener(this);
        findViewById(R.id.key7).setOnClickListener(this);
        findViewById(R.id.key8).setOnClickListener(this);
        findViewById(R.id.key9).setOnClickListener(this);
        findViewById(R.id.key10).setOnClickListener(this);
        findViewById(R.id.key15).setOnClickListener(this);
        findViewById(R.id.key11).setOnClickListener(this);
        findViewById(R.id.key20).setOnClickListener(this);
        findViewById(R.id.key13).setOnClickListener(this);
        findViewById(R.id.key19).setOnClickListener(this);
        findViewById(R.id.key21).setOnClickListener(this);
        findViewById(R.id.key17).setOnClickListener(this);

        // These keys exist only in some layouts; findViewById returns null where they are absent,
        // so they are wired only when present.
        if (findViewById(R.id.key14) != null) findViewById(R.id.key14).setOnClickListener(this);
        if (findViewById(R.id.key16) != null) findViewById(R.id.key16).setOnClickListener(this);
        if (findViewById(R.id.key12) != null) findViewById(R.id.key12).setOnClickListener(this);
        if (findViewById(R.id.key22) != null) findViewById(R.id.key22).setOnClickListener(this);
        if (findViewById(R.id.key18) != null) findViewById(R.id.key18).setOnClickListener(this);
        if (findViewById(R.id.key23) != null) findViewById(R.id.key23).setOnClickListener(this);

        AnalyticsHelper.sendScreenView("New");
    }

    @Override
    public void onStart() {
        // Runs on the first start and on every return to the screen.
        super.onStart();

        // Service metadata loads on start until the toolbar is set up, and the tag metadata load
        // is chained after it. Spinner population needs both, and the third spinner lists
        // services. A return to the screen keeps the form as the user left it.
        if (!mToolbarConfigured) {
            reloadServiceMetadata();
        }
    }

    @Override
    public void onBackPressed() {
        // When the launcher asked for "state_finish", the dashboard is opened before the default
        // back handling finishes this screen.
        if (getIntent().getBooleanExtra("state_finish", false))
            startActivity(new Intent(this, DashboardActivity.class));

        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        // The cast requires every view registered with this listener to be a Button, as all the
        // key ids are.
        String buttonText = ((Button) v).getText().toString();

        // A substring test: a digit or "." label means number entry; any other label is an
        // operation passed to CalculatorBrain.
        if ("0123456789.".contains(buttonText)) {
            if (userIsInTheMiddleOfTypingANumber) {
                // A second decimal point is ignored, for example "3.1" followed by "." stays
                // "3.1", so the text stays parseable.
                if (!(".".equals(buttonText) && mCalculatorDisplay.getText().toString().contains(".")))
                    mCalculatorDisplay.append(buttonText);
            } else {
                // Starting a number with "." shows "0." rather than ".", keeping a leading digit.
                if (".".equals(buttonText)) {
                    mCalculatorDisplay.setText("0" + buttonText);
                } else {
                    mCalculatorDisplay.setText(buttonText);
                }
                userIsInTheMiddleOfTypingANumber = true;
            }
        } else {
            // The typed number is pushed to the brain only once. Two operations in a row reuse the
            // brain's state, because the flag is cleared here.
            if (userIsInTheMiddleOfTypingANumber) {
                mCalculatorBrain.setOperand(Double.parseDouble(mCalculatorDisplay.getText().toString()));
                userIsInTheMiddleOfTypingANumber = false;
            }
            mCalculatorBrain.performOperation(buttonText);
            // The result is shown in df's significant-digit form, which the display's TextWatcher
            // can parse back.
            mCalculatorDisplay.setText(df.format(mCalculatorBrain.getResult()));
        }
        // Once the text drops below five characters, the AutoResizeTextView's size is reset
        // through resetTextSize.
        if (mCalculatorDisplay.getText().length() < 5) {
            mCalculatorDisplay.resetTextSize();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the brain's result and memory are stored here; the typing flag, mAmounts and
        // mTagModes are not.
        outState.putDouble("OPERAND", mCalculatorBrain.getResult());
        outState.putDouble("MEMORY", mCalculatorBrain.getMemory());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved result goes back in as the operand. Setting the display fires its TextWatcher,
        // so in single mode mAmounts[0] follows the restored value.
        mCalculatorBrain.setOperand(savedInstanceState.getDouble("OPERAND"));
        mCalculatorBrain.setMemory(savedInstanceState.getDouble("MEMORY"));
        mCalculatorDisplay.setText(df.format(mCalculatorBrain.getResult()));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Returning true lets the inflated insert menu be shown.
        getMenuInflater().inflate(R.menu.trx_insert_menu, menu);
        configureStandardMenuItems(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Checks run in order: title, account, type. The first failure shows a Snackbar and
            // returns false without saving anything.
            case R.id.transaction_insert:
                if (TextUtils.isEmpty(mTitle)) {
                    Snackbar.make(findViewById(R.id.account_list_container), getString(R.string.give_a_name), Snackbar.LENGTH_LONG).show();
                    // The title field may not exist yet if the metadata loaders have not finished.
                    if (mTitleView != null) {
                        mTitleView.setError(getString(R.string.hint_name));
                        mTitleView.requestFocus();
                    }
                    return false;
                }
                if (mTagAccount == null) {
                    Snackbar.make(findViewById(R.id.account_list_container), getString(R.string.no_account_is_selected), Snackbar.LENGTH_LONG).show();
                    return false;
                }
                if (mTagType == null) {
                    Snackbar.make(findViewById(R.id.account_list_container), getString(R.string.no_transaction_type_is_selected), Snackbar.LENGTH_LONG).show();
                    return false;
                }

                // Captured once: it caps the date picker, and it becomes the group and updateTime
                // of every transaction in this save.
                final long now = System.currentTimeMillis();
                Calendar c = Calendar.getInstance(TimeZone.getDefault());
                if (PrefUtils.shouldShowCalendar(this)) {
                    DatePickerDialog dialog = new DatePickerDialog(this,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // newDate starts at the current moment and only year, month
                                    // and day are replaced, so the time of day is kept. Picking
                                    // yesterday at 14:05 gives yesterday at 14:05 as the id base
                                    // and createTime, while now stays the group.
                                    Calendar newDate = Calendar.getInstance();
                                    newDate.set(Calendar.YEAR, year);
                                    newDate.set(Calendar.MONTH, monthOfYear);
                                    newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                    insertTrx(newDate.getTimeInMillis(), now);
                                    // Saving and leaving happen only after a date is picked;
                                    // cancelling the dialog saves nothing and keeps the form open.
                                    goBack();
                                }
                            },
                            c.get(Calendar.YEAR),
                            c.get(Calendar.MONTH),
                            c.get(Calendar.DAY_OF_MONTH));
                    // Dates after today cannot be picked.
                    dialog.getDatePicker().setMaxDate(now);
                    dialog.setCancelable(true);
                    dialog.show();
                } else {
                    // Without the calendar, id base, createTime, group and updateTime all equal
                    // now.
                    insertTrx(now);
                    goBack();
                }
                // Reports the item handled even when the save waits for the date dialog.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after the toolbar is built, because it writes into mTitleView, and again from
     * onTagMetadataLoaded when there are no topics. For an edit it loads title, topic and amount;
     * for a new entry it only colours the labels to match mTopic.
     */
    private void populateTrx() {
        if (mTrx != null) {
            // Setting the text fires the title watcher, so mTitle is filled and an edit passes the
            // title check without typing.
            mTitleView.setText(mTrx.title);

            TagMetadata.Tag topicTag = mTrx == null ? null : mTagMetadata.getTrxGroupTag
                    (StringsUtil.toArray(mTrx.tags), "TOPIC");
            // A topic tag whose id contains "INCOME" means income. Any other topic tag, or none at
            // all, is treated as expense.
            if (topicTag != null && topicTag.getId().contains("INCOME")) {
                mTopic = TOPIC_INCOME;
                mExpenseView.setTextColor(getResources().getColor(R.color.inactive_item_text));
                mIncomeView.setTextColor(getResources().getColor(R.color.active_item_text));
            } else {
                mTopic = TOPIC_EXPENSE;
                mIncomeView.setTextColor(getResources().getColor(R.color.inactive_item_text));
                mExpenseView.setTextColor(getResources().getColor(R.color.active_item_text));
            }
            // A local two-decimal format that shadows the field. Expense amounts are stored
            // negative and shown positive, so a stored -12.5 appears as "12.5", and the display
            // watcher copies it into mAmounts[0] in single mode.
            DecimalFormat df = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
            mCalculatorDisplay.setText(df.format((mTopic == TOPIC_EXPENSE ? -1 : 1) * mTrx.amount));
        } else {
            // New entry: only the colours follow mTopic, which onTagMetadataLoaded has already set
            // to expense when there are no topics.
            if (mTopic == TOPIC_INCOME) {
                mExpenseView.setTextColor(getResources().getColor(R.color.inactive_item_text));
                mIncomeView.setTextColor(getResources().getColor(R.color.active_item_text));
            } else {
                mIncomeView.setTextColor(getResources().getColor(R.color.inactive_item_text));
                mExpenseView.setTextColor(getResources().getColor(R.color.active_item_text));
            }
        }
    }

    /**
     * One time value serves as both the id base and the group.
     */
    private void insertTrx(final long trxID) {
        insertTrx(trxID, trxID);
    }

    /**
     * Mode i pairs with mAmounts key i, so the order of mTagModes must match the order in which
     * amounts were stored.
     */
    private void insertTrx(final long trxID, final long transactionGroup) {
        if (mTagModes != null) {
            int i = 0;
            for (String tag : mTagModes) {
                insertTrx(i, tag, trxID, transactionGroup);
                i++;
            }
        } else {
            // With no modes chosen, a single transaction is written with amount mAmounts[0] and no
            // mode tag.
            insertTrx(0, null, trxID, transactionGroup);
        }

        // The title and type can only be set after both loaders have finished, so mServiceMetadata
        // is filled by the time a save passes validation. A service with a counter of 3 is saved
        // back with 2; a counter of 0 is left alone.
        ServiceMetadata.Service service = mServiceMetadata.getService(mServiceType);
        if (service != null && service.getCounter() > 0) {
            service.setCounter(service.getCounter() - 1);
            new ServicesHelper(this).insertService(service, mTagMetadata, true);
        }
    }

    private void insertTrx(final int index, final String tag, final long trxID, final long transactionGroup) {
        // Logs the mode index against how many amounts are held.
        LogUtils.LOGE(LOGTAG, index + " - " + mAmounts.size());

        Trx trx = new Trx();
        // An edit keeps the existing id for its first mode; every other mode gets its own id,
        // trxID + index. Three modes saved at time T get ids T, T+1 and T+2, and all of them share
        // group T.
        trx.id = mTrx != null && index == 0 ? mTrx.id : String.valueOf(trxID + index);
        trx.group = String.valueOf(transactionGroup);
        // The same title goes on every mode's transaction; only the id, amount and mode tag
        // differ.
        trx.title = mTitle;
        // Signed per-mode amount with a 0.0 default; for example, expense with 12.5 at this index
        // gives -12.5.
        trx.amount = (mTopic == TOPIC_EXPENSE ? -1 : 1) * mAmounts.get(index, 0.0);
        // An edit keeps its original createTime. A new entry uses trxID, the picked date or now,
        // shared by all modes.
        trx.createTime = mTrx != null ? mTrx.createTime: trxID;
        // updateTime equals the group, the moment of this save.
        trx.updateTime = transactionGroup;
        trx.mainTag = mTagType;
        // Location comes from saved preferences, not from a fresh fix.
        trx.lat = PrefUtils.getLatitude(this);
        trx.lng = PrefUtils.getLongitude(this);

        // Tag order is mode tag, account, type, optional service, then the topic tag last. The
        // account is left out only when it is null and a mode tag is present. Example: mode "M",
        // account "A", type "T", no service, expense gives [M, A, T, TOPIC_EXPENSES].
        String[] tags;
        if (mTagAccount == null && tag != null && mServiceType != null) {
            tags = new String[]{tag, mTagType, mServiceType, "TOPIC" + (mTopic == TOPIC_INCOME ? "_INCOME" : "_EXPENSES")};
        } else if (mTagAccount == null && tag != null) {
            tags = new String[]{tag, mTagType, "TOPIC" + (mTopic == TOPIC_INCOME ? "_INCOME" : "_EXPENSES")};
        } else if (tag == null && mServiceType != null) {
            tags = new String[]{mTagAccount, mTagType, mServiceType, "TOPIC" + (mTopic == TOPIC_INCOME ? "_INCOME" : "_EXPENSES")};
        } else if (tag == null) {
            tags = new String[]{mTagAccount, mTagType, "TOPIC" + (mTopic == TOPIC_INCOME ? "_INCOME" : "_EXPENSES")};
        } else if (mServiceType != null) {
            tags = new String[]{tag, mTagAccount, mTagType, mServiceType, "TOPIC" + (mTopic == TOPIC_INCOME ? "_INCOME" : "_EXPENSES")};
        } else {
            tags = new String[]{tag, mTagAccount, mTagType, "TOPIC" + (mTopic == TOPIC_INCOME ? "_INCOME" : "_EXPENSES")};
        }
        trx.tags = StringsUtil.toList(tags);

        // The second argument is true when editing.
        new TrxsHelper(this).insertTrx(trx, mTrx != null);
    }

    /**
     * Builds the toolbar form once per configuration: back arrow, title field, the three spinners,
     * then the edited values. It needs the tag metadata and a toolbar, and otherwise returns at
     * once.
     */
    private void trySetUpToolbarView() {
        Toolbar toolbar = getToolbar();
        if (mToolbarConfigured || mTagMetadata == null || toolbar == null) {
            LogUtils.LOGD(LOGTAG, "Not configuring Action Bar spinner.");
            return;
        }

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow leaves through goBack, which may open the dashboard, rather
                // than through onBackPressed.
                goBack();
            }
        });
        LogUtils.LOGD(LOGTAG, "Configuring Action Bar view.");
        // Set before the views are built, so nothing inside this setup can start a second
        // configuration.
        mToolbarConfigured = true;
        mTitleView = (EditText) LayoutInflater.from(this).inflate(R.layout.view_titlebar, toolbar, false);
        mTitleView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                mTitle = s.toString();
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        toolbar.addView(mTitleView, params);
        // The spinners must exist before populateTrx sets the display, and mTitleView must exist
        // before populateTrx writes the title, hence this order.
        showSecondaryFilters();

        populateTrx();
    }

    /**
     * For an edit, each spinner preselects the tag of its group found in the transaction's tags.
     * For a new entry only the account spinner preselects, using the "ACCOUNT" intent extra.
     */
    private void showSecondaryFilters() {
        TagMetadata.Tag accountTag = mTrx == null ? null : mTagMetadata.getTrxGroupTag(StringsUtil.toArray(mTrx.tags), "ACCOUNT");
        TagMetadata.Tag subTopicTag = mTrx == null ? null : mTagMetadata.getTrxGroupTag(StringsUtil.toArray(mTrx.tags), "SUB_TOPIC");
        TagMetadata.Tag typeTag = mTrx == null ? null : mTagMetadata.getTrxGroupTag(StringsUtil.toArray(mTrx.tags), "TYPE");

        // Spinner 0 shows category 1, spinner 1 shows category 3, and spinner 2 shows category 0,
        // the one whose list also includes services.
        populateSecondLevelFilterSpinner(0, 1, accountTag == null ? mTagAccount : accountTag.getId());
        populateSecondLevelFilterSpinner(1, 3, subTopicTag == null ? null : subTopicTag.getId());
        populateSecondLevelFilterSpinner(2, 0, typeTag == null ? null : typeTag.getId());

        showFilterBox(true);
    }

    private void showFilterBox(final boolean show) {
        View filtersBox = findViewById(R.id.filters_box);
        if (filtersBox != null) {
            filtersBox.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * index picks which of the three spinners to fill and which field its choice sets; typeIndex
     * picks the category whose tags it lists. select is the tag id to preselect, or null.
     */
    private void populateSecondLevelFilterSpinner(final int index, final int typeIndex, final String select) {
        final Spinner spinner = (Spinner) findViewById(index == 0 ? R.id.filter_spinner_1 : index == 1
                ? R.id.filter_spinner_2 : R.id.filter_spinner_3);

        // The second spinner is only made visible when SUB_TOPIC tags exist.
        if (hasTopics && index == 1) spinner.setVisibility(View.VISIBLE);

        final String secondLevelCategory = Config.Tags.EXPLORE_CATEGORIES[typeIndex];
        // Colour icons are shown only for the TYPE category; other items get 0.
        final boolean showIcons = "TYPE".equals(secondLevelCategory);
        List<TagMetadata.Tag> tags = mTagMetadata.getTagsInCategory(secondLevelCategory);

        List<ServiceMetadata.Service> services = null;
        // Only category 0 also lists services, appended after its tags.
        if (typeIndex == 0) {
            services = mServiceMetadata.getServicesInCategory("SERVICE");
        }

        // The flag is true only for the second spinner, which is also the only one given a footer.
        final ExploreSpinnerAdapter adapter = new ExploreSpinnerAdapter(this, false,
                index == 1);
        adapter.addHeader(getString(Config.Tags.EXPLORE_CATEGORY_ALL_STRING[typeIndex]));

        // Stays -1 when nothing matches, so no selection is restored. Positions count the header:
        // with a header and two tags, a match on the second tag gives count 3 and so index 2.
        int selectionIndex = -1;
        if (tags != null) {
            // Whether the category already provides a "none" sub-topic
            boolean SUB_TOPIC_NONE = false;
            for (TagMetadata.Tag tag : tags) {
                adapter.addItem(tag.getId(), tag.getName(), false, false,
                        showIcons ? tag.getColor() : 0);
                if (!TextUtils.isEmpty(select) && tag.getId().equals(select)) {
                    selectionIndex = adapter.getCount() - 1;
                }
                // Records whether the metadata already has a "none" sub-topic so that a second one
                // is not added.
                if (!SUB_TOPIC_NONE && "SUB_TOPIC_NONE".equals(tag.getId())) {
                    SUB_TOPIC_NONE = true;
                }
            }

            // Services are added only when the category has tags, since this block sits inside the
            // tags check.
            if (services != null) {
                for (ServiceMetadata.Service service : services) {
                    adapter.addItem(service.getId(), service.getName(), false, false,
                            showIcons ? service.getColor() : 0);
                    if (!TextUtils.isEmpty(select) && service.getId().equals(select)) {
                        selectionIndex = adapter.getCount() - 1;
                    }
                }
            }

            // A SUB_TOPIC list always ends with a "none" entry: the metadata's own one or a
            // synthetic one added here.
            if ("SUB_TOPIC".equals(secondLevelCategory) && !SUB_TOPIC_NONE) {
                adapter.addItem("SUB_TOPIC_NONE", getString(R.string.topic_none), false, false, 0);
                if (!TextUtils.isEmpty(select) && "SUB_TOPIC_NONE".equals(select)) {
                    selectionIndex = adapter.getCount() - 1;
                }
            }
        } else {
            LogUtils.LOGE(LOGTAG, "Can't populate spinner. Category has no tags: " + secondLevelCategory);
        }
        // The second spinner gets a footer with the multiple-modes label.
        if (index == 1) adapter.addFooter(getString(R.string.transaction_multiple));

        if (spinner instanceof MultiSpinner) {
            final ExploreSpinnerAdapter finalAdapter = adapter;
            ((MultiSpinner) spinner).setAdapter(this, getString(R.string.transaction_label),
                    adapter, new MultiSpinner.MultiSpinnerListener() {
                        @Override
                        public void onItemsSelected(List<ExploreSpinnerAdapter.ExploreSpinnerItem> items) {
                            final Dialog modesDialog = new Dialog(TrxManageActivity.this);
                            modesDialog.setContentView(R.layout.fragment_calculator_input);
                            modesDialog.setTitle(R.string.calculator_modes_label);
                            final LinearLayout container = (LinearLayout) modesDialog.findViewById(R.id
                                    .modes_layout);

                            final List<EditText> inputs = new ArrayList<>();
                            List<String> tags = new ArrayList<>();
                            int count = 0;
                            // Amounts are cleared on every new choice, so keys always start at 0
                            // and follow the order of the selected items.
                            mAmounts = new SparseArray<>();
                            boolean selected = false;
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).selected) {
                                    final EditText input = (EditText) LayoutInflater.from(TrxManageActivity.this)
                                            .inflate(R.layout.view_calculator_input, container, false);
                                    input.setHint(finalAdapter.getItem(i).title);
                                    container.addView(input);
                                    inputs.add(input);
                                    tags.add(finalAdapter.getItem(i).tag);
                                    selected = true;
                                    count++;
                                }
                            }

                            // Only the second spinner turns a choice into modes, and only when at
                            // least one item is selected.
                            if (index == 1 && selected) mTagModes = StringsUtil.toArray(tags);

                            ((Button) modesDialog.findViewById(R.id.ok)).setOnClickListener(new View
                                    .OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int i = 0;
                                    double total = 0.0;
                                    for (EditText input : inputs) {
                                        // A blank field counts as 0.0; other text must parse as a
                                        // double.
                                        double value = TextUtils.isEmpty(input.getText().toString()) ?
                                                0.0 : Double.parseDouble(input.getText().toString());
                                        total += value;
                                        mAmounts.put(i, value);
                                        i++;
                                    }
                                    // The flag is set before the display changes, so the display
                                    // watcher does not overwrite mAmounts[0] with the total.
                                    // Inputs "10", "" and "2.5" give {0: 10, 1: 0, 2: 2.5} and a
                                    // displayed total of 12.5.
                                    hasMultipleModes = true;
                                    mCalculatorDisplay.setText(StringsUtil.formatTextPlain(total));
                                    modesDialog.dismiss();
                                }
                            });

                            // The dialog opens only for two or more selections. One or none means
                            // a single mode whose amount follows the display.
                            if (count > 1) {
                                modesDialog.show();
                            } else {
                                hasMultipleModes = false;
                                mAmounts.put(0, Double.parseDouble(mCalculatorDisplay.getText().toString()));
                            }
                        }
                    });
        } else {
            // The ordinary spinner path: the same modes dialog runs through the adapter callbacks,
            // and the item-selected listener below stores single choices.
            spinner.setAdapter(adapter);
            final ExploreSpinnerAdapter finalAdapter1 = adapter;
            adapter.setCallbacks(new ExploreSpinnerAdapter.Callbacks() {
                @Override
                public void onItemsSelected(List<ExploreSpinnerAdapter.ExploreSpinnerItem> items) {
                    List<String> tags = new ArrayList<>();
                    final Dialog modesDialog = new Dialog(TrxManageActivity.this);
                    modesDialog.setContentView(R.layout.fragment_calculator_input);
                    modesDialog.setTitle(R.string.calculator_modes_label);
                    final LinearLayout container = (LinearLayout) modesDialog.findViewById(R.id
                            .modes_layout);

                    final List<EditText> inputs = new ArrayList<>();
                    int count = 0;
                    // Cleared on every new choice, as in the MultiSpinner path, so keys follow the
                    // order of the selected items.
                    mAmounts = new SparseArray<>();
                    boolean selected = false;
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).selected) {
                            final EditText input = (EditText) LayoutInflater.from(TrxManageActivity.this)
                                    .inflate(R.layout.view_calculator_input, container, false);
                            input.setHint(finalAdapter1.getItem(i).title);
                            container.addView(input);
                            inputs.add(input);
                            tags.add(finalAdapter1.getItem(i).tag);
                            selected = true;
                            count++;
                        }
                    }

                    // Only the second spinner updates mTagModes here; the log shows the resulting
                    // mode list.
                    if (index == 1) {
                        if (selected) mTagModes = StringsUtil.toArray(tags);
                        LogUtils.LOGE(LOGTAG, "Modes : " + StringsUtil.makeString(mTagModes));
                    }

                    ((Button) modesDialog.findViewById(R.id.ok)).setOnClickListener(new View
                            .OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int i = 0;
                            double total = 0.0;
                            for (EditText input : inputs) {
                                double value = TextUtils.isEmpty(input.getText().toString()) ?
                                        0.0 : Double.parseDouble(input.getText().toString());
                                total += value;
                                mAmounts.put(i, value);
                                i++;
                            }
                            // Set before the display text changes, so the watcher leaves the
                            // per-mode amounts alone.
                            hasMultipleModes = true;
                            mCalculatorDisplay.setText(StringsUtil.formatTextPlain(total));
                            modesDialog.dismiss();
                        }
                    });

                    // Two or more selections need per-mode amounts; otherwise the single amount is
                    // taken from the display.
                    if (count > 1) {
                        modesDialog.show();
                    } else {
                        hasMultipleModes = false;
                        mAmounts.put(0, Double.parseDouble(mCalculatorDisplay.getText().toString()));
                    }
                }
            });
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                    // The adapter's tag at this position is stored in the field that matches this
                    // spinner's index.
                    selectTag(adapter.getTag(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // With nothing selected an empty string is stored instead of a tag.
                    selectTag("");
                }

                private void selectTag(String tag) {
                    switch (index) {
                        case 0:
                            mTagAccount = tag;
                            break;
                        case 1:
                            // A plain selection on the second spinner means exactly one mode, with
                            // its amount taken from the display and following it.
                            hasMultipleModes = false;
                            // Replaces any earlier set of modes with just this tag, and the amount
                            // comes from the display.
                            mTagModes = new String[]{tag};
                            mAmounts.put(0, Double.parseDouble(mCalculatorDisplay.getText().toString()));
                            break;
                        case 2:
                            // A service choice also fixes the type: for a tag such as "SERVICE_X",
                            // the TYPE group tag among that service's comma-split tags becomes
                            // mTagType.
                            if (tag != null && tag.startsWith("SERVICE")) {
                                mServiceType = tag;
                                mTagType = mTagMetadata.getServiceGroupTag
                                        (mServiceMetadata.getService(tag).getTagsString().split(","),
                                                "TYPE").getId();
                            } else {
                                // A plain type choice sets only mTagType; mServiceType is not
                                // touched here.
                                mTagType = tag;
                            }
                            break;
                    }
                }
            });

            // The listener is attached first, so a restored selection that the Spinner reports
            // goes through selectTag like a user choice. The false argument skips the animation.
            if (selectionIndex >= 0) {
                LogUtils.LOGD(LOGTAG, "Restoring item selection to secondary spinner #" + index + ": " + selectionIndex);
                spinner.setSelection(selectionIndex, false);
                // For a multiple-choice adapter the item is also marked selected so the choice
                // list shows it ticked.
                if (adapter.isMultiple())
                    adapter.getItem(selectionIndex).selected = true;
            }
        }
    }

    private void reloadTagMetadata() {
        // restartLoader drops any earlier loader with this id, so every call runs a fresh query.
        getLoaderManager().restartLoader(TAG_METADATA_TOKEN, null, this);
    }

    /**
     * Clearing the configured flag lets trySetUpToolbarView build again against the new metadata.
     */
    public void onTagMetadataLoaded(TagMetadata tagMetadata) {
        mTagMetadata = tagMetadata;
        if (mToolbarConfigured) {
            mToolbarConfigured = false;
        }
        if (tagMetadata != null) {
            List<TagMetadata.Tag> topicTags = tagMetadata.getTagsInCategory("SUB_TOPIC");
            // Computed before trySetUpToolbarView, because filling the second spinner reads it.
            hasTopics = topicTags != null && !topicTags.isEmpty();
            trySetUpToolbarView();

            // The status bar takes the theme's dark primary colour scaled by 0.8.
            getLUtils().setStatusBarColor(UIUtils.scaleColor(ContextCompat.getColor(this, R.color.theme_primary_dark), 0.8f, false));

            // Without topics the entry is always an expense, and populateTrx runs again so the
            // labels and any edited values match.
            if (!hasTopics) {
                mTopic = TOPIC_EXPENSE;
                populateTrx();
            }
        }
    }

    private void reloadServiceMetadata() {
        getLoaderManager().restartLoader(SERVICE_METADATA_TOKEN, null, this);
    }

    private void onServiceMetadataLoaded(ServiceMetadata serviceMetadata) {
        mServiceMetadata = serviceMetadata;
        // Tag metadata is loaded only after service metadata, so the spinners, which need both,
        // are built once both exist.
        reloadTagMetadata();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any other id returns null.
        Loader<Cursor> loader = null;
        if (id == TAG_METADATA_TOKEN) {
            LogUtils.LOGD(LOGTAG, "Creating id metadata loader");
            loader = TagMetadata.createCursorLoader(this);
        } else if (id == SERVICE_METADATA_TOKEN) {
            LogUtils.LOGD(LOGTAG, "Creating service metadata loader");
            loader = ServiceMetadata.createCursorLoader(this);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int token = loader.getId();
        if (token == TAG_METADATA_TOKEN) {
            // The cursor is closed right after, so the metadata constructors must read everything
            // they need before returning.
            mTagMetadata = new TagMetadata(data);
            data.close();
            onTagMetadataLoaded(mTagMetadata);
        } else if (token == SERVICE_METADATA_TOKEN) {
            mServiceMetadata = new ServiceMetadata(data);
            data.close();
            onServiceMetadataLoaded(mServiceMetadata);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void goBack() {
        // Under "state_finish", every original extra is passed on to the dashboard. getExtras
        // cannot be null here, because the flag itself is an extra.
        if (getIntent().getBooleanExtra("state_finish", false)) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.putExtras(getIntent().getExtras());

            startActivity(intent);
        }

        // The screen closes in either case.
        finish();
    }
}
