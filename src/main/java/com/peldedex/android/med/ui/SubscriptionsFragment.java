/*
 * Shows a user's saved billing subscriptions in a list and lets them add a new account number or
 * pay from an existing row. In onCreate, the intent and arguments set the screen type (mType), an
 * optional Service filter and a search string. onViewCreated then builds the account-entry form,
 * picking between a plain field and a formatted meter field when a filter is set. Two loaders feed
 * the screen: id 515 loads service metadata into mServiceMetadata, and any other id loads
 * subscription rows into mCursor. Those rows go to SubscriptionsAdapter and, as Subscription
 * objects, to the host's Callbacks. A content observer registered between onStart and onStop
 * reloads the rows when the subscriptions data changes.
 */
package com.peldedex.android.med.ui;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Asset;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.io.model.Subscription;
import com.peldedex.android.med.model.Product;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.ui.widget.DividerItemDecoration;
import com.peldedex.android.med.ui.widget.HintEditText;
import com.peldedex.android.med.util.CurrencyUtils;
import com.peldedex.android.med.util.DialogHelper;
import com.peldedex.android.med.util.ImageLoader;
import com.peldedex.android.med.util.StringsUtil;
import com.peldedex.android.med.util.SubscriptionsHelper;
import com.peldedex.android.med.util.ThrottledContentObserver;
import com.peldedex.android.med.util.TimeUtils;
import com.peldedex.android.med.util.UIUtils;
import com.peldedex.android.med.validator.Field;
import com.peldedex.android.med.validator.ValidatorForm;
import com.peldedex.android.med.validator.validations.Equal;
import com.peldedex.android.med.validator.validations.NotEmpty;

import java.util.ArrayList;
import java.util.List;

import static com.peldedex.android.med.util.LogUtils.LOGD;

public class SubscriptionsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "SubscriptionsFragment";

    /**
     * Search text from the intent extra STATE_SEARCH, or from the STATE_SEARCH argument when the
     * intent gives none; it becomes a LIKE filter on three columns in onCreateLoader.
     */
    private String mSearchFilter;
    /**
     * Set in onPause so that onResume reloads only on a return to the screen, not on the first
     * resume after onViewCreated has already started both loaders.
     */
    private boolean mWasPaused = false;

    private RecyclerView mRecyclerView;
    private SubscriptionsAdapter mRecyclerAdapter;
    private TextView mEmptyView;
    /**
     * Latest subscription cursor from the loader. payAll reads it and the adapter holds it;
     * onLoadFinished closes the previous one when a different cursor replaces it.
     */
    private Cursor mCursor;
    /**
     * Null until loader 515 finishes, so every lookup through it must handle its absence.
     */
    private ServiceMetadata mServiceMetadata = null;
    private View mLoadingView;
    /**
     * Created in onStart and unregistered in onStop, so it only fires while the fragment is
     * started.
     */
    private ThrottledContentObserver mSubsObserver;
    private Button mProceedButton, mProceedButtonAll;
    private View mRecurrentHeaderText;
    private String mAccount;
    /**
     * Alias for whichever of the two account fields is currently active; the click, key and
     * proceed handlers read it when they run, so they follow a switch between mAccountEdit1 and
     * mAccountEdit2.
     */
    private EditText mAccountEdit;
    private HintEditText mAccountEdit2;
    private EditText mAccountEdit1;
    private TextView mAccountEdit2Hint;
    private View mAccountEdit1Layout;
    private View mAccountEdit2Layout;
    private CheckedTextView mSubCheck1;
    private CheckedTextView mSubCheck2;
    /**
     * The check row the user last picked, set only when mFilter is non-null; proceed uses its text
     * as the new subscription's name.
     */
    private CheckedTextView mSubCheck;
    private View mForView;
    private ValidatorForm mValidatorForm;
    private ImageView mLogoView;
    private ImageLoader mImageLoader;
    /**
     * Screen type: 0 and 1 give the list-only mode (no logo, no quick action bar, Enter pays all),
     * and any other value, including the -1 default, gives the add-account mode.
     */
    private int mType;
    /**
     * Row values copied from the actions view's tags when its popup opens, because onMenuItemClick
     * only receives the MenuItem and needs to know which row to edit or delete.
     */
    private String mSubId, mSubName, mSubAccount;
    /**
     * Service passed in the STATE_FILTER extra; when non-null the list is narrowed to its tag, the
     * adapter shows a header row and the form offers the two account-entry modes.
     */
    private Service mFilter;
    /**
     * Re-entry guard for the meter watcher: its own setText call would otherwise run
     * afterTextChanged again and reformat without end.
     */
    private boolean ignoreOnPhoneChange = false;
    /**
     * Kept so the old watcher can be removed before a new one is added each time the meter mode is
     * chosen.
     */
    private TextWatcher mMeterWatcher;

    /**
     * Starts as the no-op sDummyCallbacks so callback calls made before onAttach do nothing
     * instead of throwing.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    public SubscriptionsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mValidatorForm = new ValidatorForm(getActivity());

        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getActivity());
        }
        // Absent extra leaves mFilter null, which selects the unfiltered list and the single-field
        // form.
        mFilter = getActivity().getIntent().getParcelableExtra("STATE_FILTER");
        mSearchFilter = getActivity().getIntent().getStringExtra("STATE_SEARCH");

        LOGD(TAG, "mSearchFilter: "+mSearchFilter);
        // Intent value is only the fallback; an "type" argument, when arguments exist, overrides
        // it on the next line.
        mType = getActivity().getIntent().getIntExtra("type", -1);
        if (getArguments() != null) {
            mType = getArguments().getInt("type", mType);
            if (TextUtils.isEmpty(mSearchFilter))
                mSearchFilter = getArguments().getString("STATE_SEARCH");
            LOGD(TAG, "mSearchFilter: "+mSearchFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_subscriptions, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Host activity must implement Callbacks, or this cast throws ClassCastException.
        mCallbacks = (Callbacks) getActivity();
        final ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            // Fires onFragmentViewCreated once after the first layout pass; the listener removes
            // itself so later layouts do not repeat the call.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The removal method was renamed in Jelly Bean, so older devices need the
                    // deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (vto.isAlive())
                            vto.removeOnGlobalLayoutListener(this);
                    } else {
                        if (vto.isAlive())
                            vto.removeGlobalOnLayoutListener(this);
                    }
                    mCallbacks.onFragmentViewCreated(SubscriptionsFragment.this);
                }
            });
        }

        mLogoView = (ImageView) view.findViewById(R.id.image);
        ViewCompat.setTransitionName(mLogoView, getString(R.string.shared_element_description));
        mForView = view.findViewById(R.id.subscription_form);
        mSubCheck1 = (CheckedTextView) view.findViewById(R.id.checkText1);
        mSubCheck2 = (CheckedTextView) view.findViewById(R.id.checkText2);
        mAccountEdit1Layout = view.findViewById(R.id.customerNumber1Layout);
        mAccountEdit2Layout = view.findViewById(R.id.customerNumber2Layout);
        mAccountEdit1 = (EditText) view.findViewById(R.id.customerNumber1);
        mAccountEdit2 = (HintEditText) view.findViewById(R.id.customerNumber2);
        mAccountEdit2Hint = (TextView) view.findViewById(R.id.customerNumber2Hint);
        // First field is active until the user taps the meter option; later code attaches
        // listeners and validation through this alias.
        mAccountEdit = mAccountEdit1;// default
        mProceedButton = (Button) view.findViewById(R.id.quick_action_button);
        mProceedButtonAll = (Button) view.findViewById(R.id.pay_all_action_button);

        initRecyclerView(view);

        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
        mLoadingView = view.findViewById(R.id.loading_view);

        // Shared by the field and both layouts so a tap anywhere on the input area focuses the
        // active field and asks for the soft keyboard.
        View.OnClickListener inputFocusClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAccountEdit.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mAccountEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        mAccountEdit.setOnClickListener(inputFocusClickListener);
        mAccountEdit1Layout.setOnClickListener(inputFocusClickListener);
        mAccountEdit2Layout.setOnClickListener(inputFocusClickListener);

        // Filtered mode: show the form with two entry options; mSubCheck1 starts selected with an
        // 11-character limit on the first field.
        if (mFilter != null) {
            mForView.setVisibility(View.VISIBLE);
            ((TextInputLayout)mAccountEdit1Layout).setHint(getString(R.string.insert_account_number_hint));
            mAccountEdit.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(11)});
            mAccountEdit.setTextIsSelectable(true);
            mSubCheck = mSubCheck1;
            // Switching to the plain account field: the previous field is removed from the
            // validator form, the visible layouts and backgrounds swap, and the field gets an
            // 11-character limit, an Enter handler and an Equal check built with 11.
            mSubCheck1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mValidatorForm.removeField(mAccountEdit);

                    mSubCheck = mSubCheck1;
                    mSubCheck1.setChecked(true);
                    mSubCheck2.setChecked(false);
                    mAccountEdit1Layout.setVisibility(View.VISIBLE);
                    mAccountEdit2Layout.setVisibility(View.GONE);
                    mAccountEdit = mAccountEdit1;
                    mSubCheck1.setBackgroundResource(R.drawable.t_subconnected_spark);
                    mSubCheck2.setBackgroundResource(R.drawable.t_subdisconnected_spark);
                    mAccountEdit.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(11)});
                    mAccountEdit.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_DPAD_CENTER:
                                    case KeyEvent.KEYCODE_ENTER:
                                        // Enter or D-pad centre acts as the screen's main button:
                                        // pay-all for types 0 and 1, add-account for the rest.
                                        if (mType == 0 || mType == 1)
                                            mProceedButtonAll.callOnClick();
                                        else
                                            mProceedButton.callOnClick();

                                        return true;
                                    default:
                                        break;
                                }
                            }
                            return false;
                        }
                    });
                    mValidatorForm.addField(Field.using(mAccountEdit).validate(Equal.build(getActivity(), 11)));
                }
            });

            // Switching to the meter field: it gets a "------- --" mask, which allows 7 digits, a
            // space and 2 more digits, and the Next action submits; the previous field's
            // validation is removed and none is added here.
            mSubCheck2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mValidatorForm.removeField(mAccountEdit);

                    mSubCheck = mSubCheck2;
                    mSubCheck1.setChecked(false);
                    mSubCheck2.setChecked(true);
                    mAccountEdit1Layout.setVisibility(View.GONE);
                    mAccountEdit2Layout.setVisibility(View.VISIBLE);
                    mAccountEdit = mAccountEdit2;
                    mAccountEdit2Hint.setText(R.string.insert_meter_reference);
                    mSubCheck2.setBackgroundResource(R.drawable.t_subconnected_spark);
                    mSubCheck1.setBackgroundResource(R.drawable.t_subdisconnected_spark);
                    // apply format
                    ((HintEditText)mAccountEdit).setHintText("------- --");
                    mAccountEdit.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter("------- --".length())});
                    // Minimum width is 10 mask characters × 40 = 400 pixels, wide enough for the
                    // full mask.
                    mAccountEdit.setMinWidth("------- --".length() * 40);

                    // Next submits (see the action listener below); no-extract keeps the landscape
                    // full-screen editor from covering the form.
                    mAccountEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                    mAccountEdit.removeTextChangedListener(mMeterWatcher);
                    mAccountEdit.addTextChangedListener(mMeterWatcher = new TextWatcher() {
                        // Edit kind noted in beforeTextChanged and used when the text is
                        // reformatted: 1 = one character typed, 2 = one character deleted, 3 = a
                        // space deleted, -1 = anything else such as a paste.
                        private int characterAction = -1;
                        private int actionPosition;

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // A one-character delete on a space at position start records start -
                            // 1, so the digit before the space is removed too; otherwise the
                            // reformat would just put the space back.
                            if (count == 0 && after == 1) {
                                characterAction = 1;
                            } else if (count == 1 && after == 0) {
                                if (s.charAt(start) == ' ' && start > 0) {
                                    characterAction = 3;
                                    actionPosition = start - 1;
                                } else {
                                    characterAction = 2;
                                }
                            } else {
                                characterAction = -1;
                            }
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (ignoreOnPhoneChange) {
                                return;
                            }

                            // Reformat: keep only digits, then re-insert the spaces where the hint
                            // has them, moving the cursor past a space only when a character was
                            // typed. Example: typing 8 after "1234567" gives "12345678" with the
                            // cursor at 8; a space goes in at index 7, making "1234567 8", and the
                            // cursor moves to 9.
                            int start = mAccountEdit2.getSelectionStart();
                            String value = mAccountEdit2.getText().toString();
                            // Backspace over the space in "1234567 8" with the cursor at 8:
                            // actionPosition is 6, so the text becomes "1234568" and the cursor
                            // moves to 6.
                            if (characterAction == 3) {
                                value = value.substring(0, actionPosition) + value.substring(actionPosition + 1, value.length());
                                start--;
                            }
                            StringBuilder builder = new StringBuilder(value.length());
                            for (int a = 0; a < value.length(); a++) {
                                String ch = value.substring(a, a + 1);
                                if ("0123456789".contains(ch)) {
                                    builder.append(ch);
                                }
                            }
                            ignoreOnPhoneChange = true;
                            String hint = mAccountEdit2.getHintText();
                            if (hint != null) {
                                for (int a = 0; a < builder.length(); a++) {
                                    // Hint positions that are spaces get a space inserted, and a
                                    // is bumped past it so the next digit is checked at the
                                    // following slot.
                                    if (a < hint.length()) {
                                        if (hint.charAt(a) == ' ') {
                                            builder.insert(a, ' ');
                                            a++;
                                            if (start == a && characterAction != 2 && characterAction != 3) {
                                                start++;
                                            }
                                        }
                                    } else {
                                        builder.insert(a, ' ');
                                        if (start == a + 1 && characterAction != 2 && characterAction != 3) {
                                            start++;
                                        }
                                        break;
                                    }
                                }
                            }
                            mAccountEdit2.setText(builder);
                            // Cursor is clamped to the new length because inserted or removed
                            // spaces can leave the old position past the end.
                            if (start >= 0) {
                                mAccountEdit2.setSelection(start > mAccountEdit2.length() ? mAccountEdit2.length() : start);
                            }
                            mAccountEdit2.onTextChange();
                            ignoreOnPhoneChange = false;
                        }
                    });

                    mAccountEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                                if (mType == 0 || mType == 1)
                                    mProceedButtonAll.callOnClick();
                                else
                                    mProceedButton.callOnClick();
                                return true;
                            }
                            return false;
                        }
                    });
                }
            });

        } else {
            // Unfiltered mode uses only the first field, with the same Enter/D-pad shortcut as the
            // filtered plain field.
            mAccountEdit1Layout.setVisibility(View.VISIBLE);
            mAccountEdit2Layout.setVisibility(View.GONE);
            mAccountEdit = mAccountEdit1;
            mAccountEdit.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_ENTER:
                                if (mType == 0 ||
                                        mType == 1) {
                                    mProceedButtonAll.callOnClick();
                                } else {
                                    mProceedButton.callOnClick();
                                }
                                return true;
                            default:
                                break;
                        }
                    }
                    return false;
                }
            });
        }

        if (mProceedButton != null) {
            mProceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validation gates both buttons; proceed passes a null subId and tags, so it
                    // inserts a new subscription for the typed account.
                    if (mValidatorForm.isValid()) {
                        proceed(null, mAccountEdit.getText().toString(), null);
                    }
                }
            });
        }

        if (mProceedButtonAll != null) {
            mProceedButtonAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mValidatorForm.isValid()) {
                        payAll();
                    }
                }
            });
        }

        // Types 0 and 1 show only the list; the other types also require a non-empty account field
        // and show the logo and quick action bar.
        switch (mType) {
            case 0:
            case 1:
                view.findViewById(R.id.image).setVisibility(View.GONE);
                view.findViewById(R.id.quick_action_bar).setVisibility(View.GONE);
                break;
            default:
                mValidatorForm.addField(Field.using(mAccountEdit).validate(NotEmpty.build(getActivity())));
                view.findViewById(R.id.image).setVisibility(View.VISIBLE);
                view.findViewById(R.id.quick_action_bar).setVisibility(View.VISIBLE);

                if (mFilter != null) {
                    mLogoView.setVisibility(View.VISIBLE);
                    // Logo is taken first, then icon. A non-URL name is looked up as a drawable in
                    // this package, and the image is left unchanged when the lookup returns 0.
                    // URLs and empty values go to ImageLoader.
                    String logoResUrl = (TextUtils.isEmpty(mFilter.logo)) ? mFilter.icon :  mFilter.logo;
                    if (!TextUtils.isEmpty(logoResUrl)&& !StringsUtil.isURL(logoResUrl)) {
                        Resources res = getResources();
                        int resId = res.getIdentifier(logoResUrl, "drawable", getActivity().getPackageName());
                        if (resId > 0) {
                            mLogoView.setImageResource(resId);
                        }
                    } else {
                        mImageLoader.loadImage(logoResUrl, mLogoView);
                    }

                    // Copies every edit of the active field into mAccount.
                    mAccountEdit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            mAccount = s.toString();
                        }
                    });
                }
                break;
        }

        LOGD(TAG, "Reloading data as a result of onCreate()");
        // Both loaders start here and again after each pause; the subscription loader also
        // restarts whenever the observer fires.
        reloadServiceMetadata();
        reloadSubData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity is assigned here so it receives the attached notification.
        mCallbacks = (Callbacks) context;
        mCallbacks.onFragmentAttached(this);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores the list's scroll position from the "recycler" key; mRecyclerView is already
        // set because onViewCreated runs before this callback.
        if (savedInstanceState != null ) {
            Parcelable recyclerInstanceState = savedInstanceState.getParcelable("recycler");
            mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerInstanceState);
        }
    }


    private void initRecyclerView(View view) {

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Both boolean decoration flags are true exactly when mType is neither 0 nor 1.
        mRecyclerView.addItemDecoration(new DividerItemDecoration(
                getActivity(), LinearLayoutManager.VERTICAL,
                mType != 0 && mType != 1,
                mType != 0 && mType != 1));
        // The list does not act as a nested-scrolling child.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerAdapter = new SubscriptionsAdapter(getActivity());
        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    /**
     * Adds a subscription for the given account when subId is null, and clears the active field in
     * every case except an empty account. An empty account instead focuses the field, opens the
     * keyboard and shows a required-field error.
     */
    public void proceed(String subId, String account, String tags) {
        if (TextUtils.isEmpty(account)) {
            mAccountEdit.requestFocus();
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(mAccountEdit, InputMethodManager.SHOW_IMPLICIT);
            mAccountEdit.setError(getString(R.string.error_field_required));
            return;
        }

        long createTime = System.currentTimeMillis();
        Subscription subscription = new Subscription();
        // Creation time in milliseconds doubles as the new subscription's id and its created and
        // updated times.
        subscription.id = "" + createTime;

        Service service = mFilter;
        // Without a filter, the service is looked up from the first comma-separated tag, so tags
        // "a,b" look up "a"; that needs loaded metadata and non-null tags.
        if (service == null && mServiceMetadata != null && tags != null)
            service = mServiceMetadata.getServiceIo(tags.split(",")[0]);
        if (service != null) {
            subscription.icon = TextUtils.isEmpty(service.icon) ? service.logo : service.icon;
            subscription.tagsString = service.tag;
        }

        // Name comes from the selected check row in filtered mode; otherwise it is the service
        // name, if any, followed by the anonymous label.
        subscription.name = mSubCheck != null ? mSubCheck.getText().toString() : ((service!=null?service.name+" ":"") + getString(R.string.text_anonymous));
        subscription.account = account;
        subscription.createTime = createTime;
        subscription.updateTime = createTime;

        Asset asset = new Asset();
        asset.name = service!=null?service.name:"";
        asset.thumb = subscription.icon;
        asset.image = subscription.icon;
        asset.tags = service==null?null:service.tags;

        // Tapping an existing row passes its subId, so no insert happens for it.
        if (subId == null) new SubscriptionsHelper(getActivity()).insertSub(subscription, false, true);
        mAccountEdit.setText("");
    }

    /**
     * Walks every subscription row and, for each with a last amount above zero, finds its service
     * by first tag or makes a placeholder Service with the row's name and tag, then builds a
     * Product named "service name + account" with that amount in KES. It returns at once if no
     * open cursor is present.
     */
    public void payAll() {
        if (mCursor == null || mCursor.isClosed()) {
            return;
        }

        // moveToPosition changes the shared cursor's position, which onBindViewHolder also moves.
        int count = mCursor.getCount();
        for (int i = 0; i < count; i++) {
            mCursor.moveToPosition(i);

            String subId = mCursor.getString(SubsQuery.SUBSCRIPTION_ID);
            String subName = mCursor.getString(SubsQuery.SUBSCRIPTION_NAME);
            String subAccount = mCursor.getString(SubsQuery.SUBSCRIPTION_ACCOUNT);
            String subIcon = mCursor.getString(SubsQuery.SUBSCRIPTION_ICON);
            long subUpdated = mCursor.getLong(SubsQuery.SUBSCRIPTION_UPDATED);
            String subTags = mCursor.getString(SubsQuery.SUBSCRIPTION_TAGS);
            double subLast = mCursor.getDouble(SubsQuery.SUBSCRIPTION_LAST);

            if (subLast > 0) {

                Service service = mServiceMetadata != null ? mServiceMetadata.getServiceIo(subTags.split(",")[0]) : null;

                if (service == null) {
                    service = new Service();
                    service.name = subName;
                    service.tag = subTags.split(",")[0];
                }

                Product product = new Product(service.name + " " + subAccount, "", subTags, 0, subLast, "KES", subIcon, false, service.discount);

            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the subscription rows when subscription content changes under the subs URI,
        // descendants included because of the true flag; the callback is throttled.
        mSubsObserver = new ThrottledContentObserver(new ThrottledContentObserver.Callbacks() {
            @Override
            public void onThrottledContentObserverFired() {
                onSubsContentChanged();
            }
        });
        getActivity().getContentResolver().registerContentObserver(
                WalletContract.Subs.buildSubsUri(getActivity()), true, mSubsObserver);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mWasPaused) {
            mWasPaused = false;
            LOGD(TAG, "Reloading data as a result of onResume()");
            // Pending throttled callback is dropped because the explicit reload below already
            // covers it.
            mSubsObserver.cancelPendingCallback();
            reloadServiceMetadata();
            reloadSubData();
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
        getActivity().getContentResolver().unregisterContentObserver(mSubsObserver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        LOGD(TAG, "onCreateLoader, id=" + id + ", data=" + data);
        CursorLoader cursorLoader;

        // Id 515 is the metadata loader; any other id builds the subscription query.
        if (id == 515) {
            LOGD(TAG, "Creating service metadata loader");
            cursorLoader = ServiceMetadata.createCursorLoader(getActivity());
        } else {
            // Data URI on the intent wins; otherwise the full subs URI, or a tag-filter URI built
            // on it with mFilter's tag when a filter is set.
            Uri sessionsUri = getActivity().getIntent().getData();
            if (sessionsUri == null) {
                sessionsUri = mFilter == null ? WalletContract.Subs.buildSubsUri(getActivity()) :
                        WalletContract.Subs.buildCategoryTagFilterUri(WalletContract.Subs.buildSubsUri(getActivity()), new String[] {mFilter.tag}, 1);
            }
            String mNewFilter = !TextUtils.isEmpty(mSearchFilter) ?
                    "lower(subscription_name) like lower(?)" +
                            " OR lower(account_name) like lower(?)" +
                            " OR lower(subscription_account) like lower(?)" : null;
            // the search text is passed as arguments, never inside the selection itself
            String[] selectionArgs = null;
            if (mNewFilter != null) {
                // Search "ab" becomes "%ab%", matching any value that contains it; the lower()
                // calls on both sides make the match case-insensitive.
                String pattern = "%" + mSearchFilter + "%";
                selectionArgs = new String[] {pattern, pattern, pattern};
            }
            LOGD(TAG, "onCreateLoader.." + sessionsUri.toString() + ", selection: "+mNewFilter+", search: "+mSearchFilter);
            // Sorted by due time ascending, then newest created first.
            cursorLoader = new CursorLoader(getActivity(), sessionsUri,
                    SubsQuery.PROJECTION, mNewFilter, selectionArgs, "subscription_due, subscription_created DESC");
        }

        return cursorLoader;
    }

    private void reloadServiceMetadata() {
        // Skipped when the fragment has no activity or is detached, since getLoaderManager needs a
        // live host.
        if (getActivity() == null || isDetached()) {
            return;
        }
        // restartLoader discards any running query so the metadata is always fetched again.
        getLoaderManager().restartLoader(515, null, this);
    }

    public void reloadSubData() {
        // Skipped unless the fragment is added and not being removed or detached, so observer
        // callbacks arriving late do nothing.
        if (!isAdded() || isRemoving() || isDetached()) {
            return;
        }

        // Spinner shows until updateSubscriptionsList or a null result hides it.
        setRefreshing(true);
        getLoaderManager().restartLoader(0, null, this);
    }

    private void onSubsContentChanged() {
        LOGD(TAG, "ThrottledContentObserver fired (subs). Content changed.");
        reloadSubData();
    }

    private void updateSubscriptionsList(Cursor cursor) {
        if (!isAdded()) {
            return;
        }

        if (cursor == null) {
            LOGD(TAG, "updateSubscriptionsList: not ready yet... no cursor.");
            return;
        }

        setRefreshing(false);

        // Add-account modes focus the account field once data arrives.
        if (mType != 0 && 1 != mType) {
            mAccountEdit.requestFocus();
        }

        // Empty view appears only in the list-only types 0 and 1; the add-account modes keep
        // showing the form on an empty list.
        if (cursor.getCount() > 0) {
            if (mType == 0 || 1 == mType) {
                if (mRecurrentHeaderText != null)
                    mRecurrentHeaderText.setVisibility(View.VISIBLE);
            }
            hideEmptyView();
        } else {
            if (mType == 0 || 1 == mType) {
                if (mRecurrentHeaderText != null)
                    mRecurrentHeaderText.setVisibility(View.GONE);
                showEmptyView();
            }
        }

        LOGD(TAG, "updateSubscriptionsList: list changed");
        mRecyclerAdapter.setCursor(cursor);
        // Host receives a fresh list built from all rows each time the subscription loader
        // finishes.
        mCallbacks.onSubscriptionsLoaded(getSubscriptions(cursor));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Null result ends the spinner and shows the empty message for either loader.
        if (cursor == null) {
            setRefreshing(false);
            showEmptyView();
            return;
        }

        // Loader 515 carries the service metadata. Its rows are copied into ServiceMetadata; the
        // loader closes the cursor.
        if (loader.getId() == 515) {
            mServiceMetadata = new ServiceMetadata(cursor);
        } else {
            // Previous cursor is closed only when the loader hands over a different one, never the
            // one being kept.
            if (mCursor != null && mCursor != cursor) {
                mCursor.close();
            }
            mCursor = cursor;
            updateSubscriptionsList(mCursor);
        }
    }

    /**
     * Null-checked because it can be called before the view exists or after it is gone.
     */
    public void setRefreshing(boolean refreshing) {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Ignored when the fragment is not added, as is showEmptyView below.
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

    private void showEmptyView() {
        if (!isAdded()) {
            return;
        }

        if (mEmptyView != null) {
            mEmptyView.setText(R.string.empty_subscription_list);
            mEmptyView.setVisibility(View.VISIBLE);
        }

        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Copies each row into a Subscription; a null or closed cursor gives an empty list, and the
     * cursor is left on its last row.
     */
    private List<Subscription> getSubscriptions(Cursor cursor) {
        List<Subscription> subscriptions = new ArrayList<>();
        if (cursor == null || cursor.isClosed())
            return subscriptions;

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);

            Subscription sub = new Subscription();
            sub.id = cursor.getString(SubsQuery.SUBSCRIPTION_ID);
            sub.name = cursor.getString(SubsQuery.SUBSCRIPTION_NAME);
            sub.account = cursor.getString(SubsQuery.SUBSCRIPTION_ACCOUNT);
            sub.icon = cursor.getString(SubsQuery.SUBSCRIPTION_ICON);
            sub.updateTime = cursor.getLong(SubsQuery.SUBSCRIPTION_UPDATED);
            sub.dueTime = cursor.getLong(SubsQuery.SUBSCRIPTION_DUE);
            sub.tagsString = cursor.getString(SubsQuery.SUBSCRIPTION_TAGS);
            sub.last = cursor.getDouble(SubsQuery.SUBSCRIPTION_LAST);


            subscriptions.add(sub);
        }

        return subscriptions;
    }

    /**
     * Placeholder with empty bodies, used while no host is attached.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onFragmentAttached(SubscriptionsFragment fragment) {

        }

        @Override
        public void onFragmentViewCreated(Fragment fragment) {
        }

        @Override
        public void onSubscriptionsLoaded(List<Subscription> subscriptions) {
        }
    };

    /**
     * Host interface: attachment, first layout of the view, and each finished subscription load.
     */
    public interface Callbacks {
        void onFragmentAttached(SubscriptionsFragment fragment);
        void onFragmentViewCreated(Fragment fragment);
        void onSubscriptionsLoaded(List<Subscription> subscriptions);
    }

    /**
     * Column indexes below follow PROJECTION's order, so SUBSCRIPTION_TAGS = 8 is the ninth entry;
     * adding or moving a column means updating both.
     */
    public interface SubsQuery {
        String[] PROJECTION = {
                "_id",
                "subscription_id",
                "subscription_name",
                "subscription_account",
                "subscription_icon",
                "subscription_created",
                "subscription_updated",
                "subscription_due",
                "subscription_tags",
                "subscription_last"
        };
        int _ID = 0;
        int SUBSCRIPTION_ID = 1;
        int SUBSCRIPTION_NAME = 2;
        int SUBSCRIPTION_ACCOUNT = 3;
        int SUBSCRIPTION_ICON = 4;
        int SUBSCRIPTION_CREATED   = 5;
        int SUBSCRIPTION_UPDATED     = 6;
        int SUBSCRIPTION_DUE = 7;
        int SUBSCRIPTION_TAGS = 8;
        int SUBSCRIPTION_LAST = 9;
    }

    /**
     * Holds one list row. Header (type 2) and footer (type 3) holders skip the view lookups and
     * leave every field null, so only type 1 holders may be bound.
     */
    public class SubscriptionViewHolder extends RecyclerView.ViewHolder {

        private int type;
        protected TextView nameView;
        protected TextView accountView;
        protected TextView lastView;
        protected TextView dateView;
        protected ImageView photoView;
        protected Button payButton;
        protected View actions;
        public SubscriptionViewHolder(View view, int type) {
            super(view);
            this.type = type;
            if (type == 2) return;
            if (type == 3) return;

            nameView = (TextView) view.findViewById(R.id.name);
            accountView = (TextView) view.findViewById(R.id.account);
            lastView = (TextView) view.findViewById(R.id.last_amount);
            dateView = (TextView) view.findViewById(R.id.date_next);
            photoView = (ImageView) view.findViewById(R.id.photo);
            payButton = (Button) view.findViewById(R.id.pay_button);
            actions = view.findViewById(R.id.actions);
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Binds the subscription cursor to rows, adding a header row in filtered mode and showing a
     * popup menu of edit, delete and refresh actions for each row.
     */
    private class SubscriptionsAdapter extends RecyclerView.Adapter<SubscriptionViewHolder> implements PopupMenu.OnMenuItemClickListener {
        Context mContext;
        LayoutInflater mInflater;
        private boolean mDataValid;
        private int mRowIdColumn;
        Cursor mCursor;

        /**
         * Header exists only in filtered mode.
         */
        private boolean hasHeader() {
            return mFilter != null;
        }
        /**
         * Footer is turned off, so view type 3 never occurs.
         */
        private boolean hasFooter() {
            return false;
        }

        public SubscriptionsAdapter(Context mContext) {
            this.mContext = mContext;
            mInflater = LayoutInflater.from(mContext);
        }

        public void setCursor(Cursor cursor) {
            mCursor = cursor;
            mDataValid = cursor != null;
            // _id column index read once per cursor for getItemId; -1 when there is no cursor.
            mRowIdColumn = mDataValid ? mCursor.getColumnIndex(BaseColumns._ID) : -1;
            notifyDataSetChanged();
        }

        public int getCursorCount() {
            return mCursor == null ? 0 : mCursor.getCount();
        }

        @Override
        public int getItemCount() {
            int count = getCursorCount();
            // Header counts only when there are rows: 3 rows with a filter give 4 items, and no
            // rows give 0, so an empty filtered list shows no header.
            if (hasHeader() && count > 0) count++;
            if (hasFooter() && mCursor != null) count++;
            return count;
        }

        @Override
        public long getItemId(int position) {
            if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
                return mCursor.getLong(mRowIdColumn);
            } else {
                return 0;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header in filtered mode, the last position the footer when
            // enabled; every other position is a subscription row (1).
            if (position == 0 && hasHeader()) {
                return 2;
            } else if (position == getItemCount()-1 && hasFooter()) {
                return 3;
            }
            return 1;
        }

        @Override
        public SubscriptionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            int layoutId;
            switch (viewType) {
                case 2:
                    layoutId = R.layout.item_category_header;
                    break;
                case 3:
                    layoutId = R.layout.item_loader_footer;
                    break;
                default:
                    layoutId = R.layout.item_subscription;
                    break;
            }
            View view = mInflater.inflate(layoutId, viewGroup, false);
            SubscriptionViewHolder viewHolder = new SubscriptionViewHolder(view, viewType);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final SubscriptionViewHolder viewHolder, int i) {
            if (viewHolder.getType() == 2) {
            } else
            if (viewHolder.getType() == 3) {
            } else {
                if (mCursor == null || mCursor.isClosed()) {
                    return;
                }

                // Header shifts cursor rows down by one: with a filter, list position 2 binds
                // cursor row 1.
                mCursor.moveToPosition(i + (hasHeader() ? -1 : 0));

                final String subId = mCursor.getString(SubsQuery.SUBSCRIPTION_ID);
                final String subName = mCursor.getString(SubsQuery.SUBSCRIPTION_NAME);
                final String subAccount = mCursor.getString(SubsQuery.SUBSCRIPTION_ACCOUNT);
                final String subIcon = mCursor.getString(SubsQuery.SUBSCRIPTION_ICON);
                long subUpdated = mCursor.getLong(SubsQuery.SUBSCRIPTION_UPDATED);
                long subDue = mCursor.getLong(SubsQuery.SUBSCRIPTION_DUE);
                final String subTags = mCursor.getString(SubsQuery.SUBSCRIPTION_TAGS);
                final double subLast = mCursor.getDouble(SubsQuery.SUBSCRIPTION_LAST);

                viewHolder.nameView.setText(subName);
                viewHolder.accountView.setText(subAccount);

                // Due date is shown only when positive; rows due within a day or a week share one
                // colour and later dates get the warning colour.
                if (subDue > 0) {
                    viewHolder.dateView.setVisibility(View.VISIBLE);
                    viewHolder.dateView.setText(getString(R.string.text_next_due,
                            TimeUtils.formatHumanFriendlyShortDate(mContext,
                                    subDue)));

                    long currentTime = UIUtils.getCurrentTime(mContext);
                    if (subDue <= (currentTime + DateUtils.DAY_IN_MILLIS)) {
                        viewHolder.dateView.setTextColor(ContextCompat.getColor(mContext, R.color.text_secondary_important_light));
                    } else
                    if (subDue <= (currentTime + DateUtils.WEEK_IN_MILLIS)) {
                        viewHolder.dateView.setTextColor(ContextCompat.getColor(mContext, R.color.text_secondary_important_light));
                    } else {
                        viewHolder.dateView.setTextColor(ContextCompat.getColor(mContext, R.color.text_secondary_warning_light));
                    }
                } else {
                    viewHolder.dateView.setVisibility(View.GONE);
                }

                // Last amount shows only when above zero, coloured by how near the due date is; a
                // missing due date of 0 falls in the within-a-day case.
                if (subLast > 0) {
                    viewHolder.lastView.setVisibility(View.VISIBLE);
                    viewHolder.lastView.setText(CurrencyUtils.convertToText(subLast, "KES", true, true, true));
                    long currentTime = UIUtils.getCurrentTime(mContext);
                    if (subDue <= (currentTime + DateUtils.DAY_IN_MILLIS)) {
                        viewHolder.lastView.setTextColor(ContextCompat.getColor(mContext, R.color.text_important_warning_dark));
                    } else
                    if (subDue <= (currentTime + DateUtils.WEEK_IN_MILLIS)) {
                        viewHolder.lastView.setTextColor(ContextCompat.getColor(mContext, R.color.text_important_warning_light));
                    } else {
                        viewHolder.lastView.setTextColor(ContextCompat.getColor(mContext, R.color.text_secondary_important_light));
                    }
                } else {
                    viewHolder.lastView.setVisibility(View.GONE);
                }

                // Pay button exists only outside the list-only types; it calls proceed with the
                // row's id, so no new subscription is inserted.
                if (mType == 0 || 1 == mType) {
                    viewHolder.payButton.setVisibility(View.GONE);
                } else {
                    viewHolder.payButton.setVisibility(View.VISIBLE);
                    viewHolder.payButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            proceed(subId, subAccount, subTags);
                        }
                    });
                }

                // Same icon rule as the logo: non-URL names are drawable lookups, and the image is
                // left as it was when the name is not found.
                if (!TextUtils.isEmpty(subIcon) && !StringsUtil.isURL(subIcon)) {
                    Resources res = getResources();
                    int resId = res.getIdentifier(subIcon, "drawable", getActivity().getPackageName());
                    if (resId > 0) {
                        viewHolder.photoView.setImageResource(resId);
                    }
                } else {
                    mImageLoader.loadImage(subIcon, viewHolder.photoView);
                }

                if (viewHolder.actions != null) {
                    viewHolder.actions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int id = v.getId();
                            if (id == R.id.actions) {
                                mSubId = (String) v.getTag(R.id.sub_id);
                                mSubName = (String) v.getTag(R.id.sub_name);
                                mSubAccount = (String) v.getTag(R.id.sub_account);
                                PopupMenu popup = new PopupMenu(mContext, v);
                                MenuInflater inflater = popup.getMenuInflater();
                                inflater.inflate(R.menu.actions_subscription, popup.getMenu());
                                popup.setOnMenuItemClickListener(SubscriptionsAdapter.this);
                                popup.show();
                            }
                        }
                    });
                    // Row values ride on the view as tags so the click handler reads the values of
                    // the row it is bound to at click time.
                    viewHolder.actions.setTag(R.id.sub_id, subId);
                    viewHolder.actions.setTag(R.id.sub_name, subName);
                    viewHolder.actions.setTag(R.id.sub_account, subAccount);
                }

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        proceed(subId, subAccount, subTags);
                    }
                });
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Uses the row stored in mSubId, mSubName and mSubAccount when the popup opened; each
            // handled item returns true.
            final SubscriptionsHelper helper = new SubscriptionsHelper(getActivity());
            switch (item.getItemId()) {
                case R.id.menu_subscriptions_refresh:
                    reloadSubData();
                    return true;
                case R.id.menu_subscriptions_edit:

                    DialogHelper.showEditDialog(getActivity(), mSubName, mSubAccount, new DialogHelper.Callbacks() {
                        @Override
                        public void onClick(MaterialDialog dialog, String input, long due, boolean isPositive) {
                            // Only a positive answer writes the dialog's input into the
                            // subscription_account column of the selected row.
                            if (isPositive) {
                                helper.update(mSubId, "subscription_account", input);
                            }
                        }
                    });
                    return true;
                case R.id.menu_subscriptions_delete:
                    // Snackbar appears before the delete is requested; no undo action is attached.
                    Snackbar.make(getActivity().findViewById(R.id.container), mSubAccount+" deleted.", Snackbar.LENGTH_LONG)
                            .show();
                    helper.deleteSub(mSubId);
                    return true;
                case R.id.menu_subscriptions_action_reload:
                    return true;
            }

            return false;
        }
    }
}
