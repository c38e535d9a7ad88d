/*
 * Runs a single-exercise workout screen. It reads the exercise's name, icon and color from the
 * launching intent, tracks steps through a Google Fit sensor listener and elapsed time through a
 * chronometer, and writes both as fields of a Firebase record under the signed-in user's workouts.
 * The Start button expands the panel and clicks the FAB. The FAB either connects a fitness client,
 * asking for location permission first, or finds a step data source and registers a listener;
 * registration calls startFitness, which opens the record. While the listener is set, the FAB
 * pauses instead, and Stop clears all workout state. A live list below shows the five newest saved
 * workouts and lets the user delete one.
 */
package com.peldedex.android.med.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessStatusCodes;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.result.DailyTotalResult;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.fitness.result.DataSourcesResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.io.model.Workout;
import com.peldedex.android.med.ui.widget.WrapLinearLayoutManager;
import com.peldedex.android.med.util.ImageLoader;
import com.peldedex.android.med.util.MathUtils;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.StringsUtil;
import com.peldedex.android.med.util.TimeUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;

/**
 * Two fields carry the workout state between callbacks: a non-empty mWorkoutId means a workout
 * record is open, and a non-null mListener means a sensor listener is registered, which the FAB
 * reads as running.
 */
public class FitnessActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "FitnessActivity";

    // Request code for the location permission request.
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    private SlidingUpPanelLayout mSlidingLayout;
    private FloatingActionButton mFab;

    // Client used to interact with Google APIs.
    private GoogleApiClient mClient = null;
    /**
     * Assigned in registerFitnessDataListener before the sensor request completes, and set back to
     * null only in the success callback of a remove. Until that callback arrives, a tap on the FAB
     * still takes the pause branch.
     */
    private OnDataPointListener mListener;
    /**
     * Set in onPause and cleared in onResume; no other code here reads it.
     */
    private boolean mWasPaused = false;

    private View mStartView;
    private View mStopView;
    private Chronometer mTimerView;

    /**
     * Created while the activity is constructed on the main thread, so every runnable posted here
     * runs on the UI thread. This lets sensor and database callbacks touch views and adapter
     * state.
     */
    private Handler mHandler = new Handler();
    /**
     * Built lazily in initWorkout with one stored location for each new workout, and dropped on a
     * hard stop so the next workout starts a fresh list.
     */
    private List<Workout.Coordinate> mWorkoutCoordinates;

    private TextView mEmptyView;
    private View mLoadingView;

    /**
     * System uptime in milliseconds when a new workout begins; a hard stop sets it back to zero.
     */
    private long mWorkoutStartElapse;
    /**
     * System uptime in milliseconds when the FAB last paused the workout. On resume, startFitness
     * moves the chronometer base forward by the time since this moment, so the paused interval is
     * not counted.
     */
    private long mWorkoutPauseElapse;

    /**
     * Baseline for the cumulative step counter: the first positive count seen after a hard reset.
     * The steps written to the record are current minus baseline, so readings of 1200 and then
     * 1350 give 150 steps.
     */
    private long mWorkoutStartSteps;
    /**
     * Latest raw cumulative step count from the sensor listener. It is also read by
     * insertFitnessData when the recording subscription succeeds.
     */
    private long mWorkoutCurrentSteps;

    /**
     * These three fields are copied from the intent's service and are used to tint the FAB and to
     * fill each new record.
     */
    private String mWorkoutName;
    private String mWorkoutImage;
    private String mWorkoutColor;
    /**
     * String form of the workout's wall-clock start in milliseconds, so a start at 1000 ms gives
     * the id "1000". It also names the database child, and updateWorkout does nothing while it is
     * empty or null.
     */
    private String mWorkoutId;

    /**
     * Wall-clock start of the current workout. Negated, it becomes updateTime, and it is also used
     * to build the record's name.
     */
    private long mWorkoutStartTime;

    private DatabaseReference mRef;
    private FirebaseAuth mAuth;

    private RecyclerView mRecyclerView;
    private WorkoutAdapter mRecyclerAdapter;

    /**
     * Sets the layout and a toolbar whose navigation icon finishes the activity. The rest of the
     * view wiring is done in onPostCreate, once the base class has finished its own setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workouts);

        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setLogo(R.drawable.ic_folder);
        toolbar.setTitle("");

        setTitle("");
    }

    /**
     * Wires the views, the exercise header and the workout list. Firebase references are taken
     * first because initRecyclerView goes straight on to loadWorkouts, which uses both of them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Pull-to-refresh is switched off; loading is shown through the overridden setRefreshing,
        // which toggles the progress view.
        enableDisableSwipeRefresh(false);

        // Get the Firebase auth and database references
        mAuth = FirebaseAuth.getInstance();
        mRef = FirebaseDatabase.getInstance().getReference();

        mSlidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        mFab = (FloatingActionButton) findViewById(R.id.fab);
        mFab.setImageResource(R.drawable.ic_start);
        // mWorkoutColor has not been read from the intent yet, so this tint can fail. Any parse
        // error is only logged, and the tint is applied again once the service extra is read.
        try {
            int color = Color.parseColor(mWorkoutColor);
            mFab.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            LOGE(TAG, e.toString());
        }
        mFab.setOnClickListener(this);

        mEmptyView = (TextView) findViewById(R.id.empty_view);
        mLoadingView = findViewById(R.id.progress);

        // Get the exercise information from the intent
        Service service = getIntent().getParcelableExtra("service");

        // Without a service extra, the name, icon and color fields stay null: the header keeps its
        // layout defaults and new records get an empty exercise name.
        if (service != null) {
            mWorkoutName = service.name;
            mWorkoutImage = service.icon;
            mWorkoutColor = service.color;
            // An unparsable color only logs, leaving both the header background and the FAB tint
            // unchanged.
            try {
                int color = Color.parseColor(mWorkoutColor);
                View mProfileLayout = findViewById(R.id.profile_layout);
                mProfileLayout.setBackgroundColor(color);
                mFab.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {
                LOGE(TAG, e.toString());
            }

            TextView mProfileName = (TextView) findViewById(R.id.profile_name);
            mProfileName.setText(mWorkoutName);

            // Only a resource name is resolved here; a URL icon is not loaded in the header.
            // getIdentifier returns 0 for an unknown name, and the image is then left as it was.
            boolean isURL = StringsUtil.isURL(mWorkoutImage);
            if (!isURL) {
                int imgResId = getResources().getIdentifier(mWorkoutImage, "drawable", getPackageName());
                if (imgResId > 0) {
                    ImageView mProfileImage = (ImageView) findViewById(R.id.profile_image);
                    mProfileImage.setImageResource(imgResId);
                }
            }
        }

        // Get the timer and buttons
        mTimerView = (Chronometer) findViewById(R.id.time);
        // Start switches the panel into workout mode. It must make the stop view visible before
        // clicking the FAB, because onConnected only begins a workout while that view is showing.
        mStartView = findViewById(R.id.start);
        mStartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                mStartView.setVisibility(View.GONE);
                mStopView.setVisibility(View.VISIBLE);
                mTimerView.setVisibility(View.VISIBLE);
                mFab.setVisibility(View.VISIBLE);
                // Runs the same start path as a direct tap on the FAB, so permission, client
                // connection and listener registration all go through onClick.
                mFab.callOnClick();
            }
        });
        mStopView = findViewById(R.id.stop);
        mStopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Ends the workout completely, unlike a FAB tap, which only pauses it.
               stopWorkout();
            }
        });

        // Must follow the Firebase setup above, since it starts loading immediately.
        initRecyclerView();

    }

    /**
     * When a workout is running, subscribes to the Recording API so step data goes on being
     * recorded while the screen is in the background. A successful subscription also starts
     * InsertAndVerifyDataTask.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mWasPaused = true;
        if (mListener != null) {
            subscribe();
        }
    }

    /**
     * Only logs and clears the pause flag; the chronometer and listener are not touched here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        LOGD(TAG, "onResume..was paused: "+mWasPaused);
        if (mWasPaused) {
            mWasPaused = false;
        }
    }

    /**
     * Removes the sensor listener without a hard reset, which writes an endTime but leaves the
     * state fields as they are. It then cancels the recording subscription. Both calls return at
     * once when the client is missing or disconnected.
     */
    @Override
    protected void onDestroy() {
        unregisterFitnessDataListener();
        cancelSubscription();
        super.onDestroy();
    }

    /**
     * Sets up the workout list and starts loading the workouts.
     */
    private void initRecyclerView() {

        // The list sits inside the sliding layout, so nested scrolling is turned off and a
        // wrapping layout manager is used.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new WrapLinearLayoutManager(this));
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        mRecyclerAdapter = new WorkoutAdapter(this);
        mRecyclerView.setAdapter(mRecyclerAdapter);

        loadWorkouts();
    }

    /**
     * Load the workouts from firebase
     */
    private void loadWorkouts() {
        // The progress view stays visible until one of the listeners below reports data or
        // emptiness. With no signed-in user, nothing is queried and the progress view stays up.
        setRefreshing(true);
        final FirebaseUser user = mAuth.getCurrentUser();
        if(user != null) {

            // A one-shot read used only to choose between the empty view and the list; it adds no
            // rows.
            ValueEventListener workoutListener = new ValueEventListener() {
                // this is because our data changed
                public void onDataChange(DataSnapshot dataSnapshot) {
                    LOGD(TAG, "DataSnapshot changed.");

                    // With limitToLast(1), the snapshot holds at most one workout, which is enough
                    // to tell whether any exist.
                    if (dataSnapshot.hasChildren()) {
                        hideEmptyView();
                    } else {
                        showEmptyView();
                    }

                }

                // On a failed read the progress view is left showing.
                public void onCancelled(DatabaseError error) {
                    // The read failed
                }
            };

            // Orders by updateTime and takes the last child, so a user with any workouts gets a
            // non-empty snapshot.
            mRef.child(user.getUid()).child("workouts").orderByChild("updateTime")
                    .limitToLast(1).addListenerForSingleValueEvent(workoutListener);


            // Keeps the adapter in step with the database. Each callback maps the snapshot to a
            // Workout and skips it when that gives null.
            ChildEventListener childEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                    LOGD(TAG, "onChildAdded: " + dataSnapshot.toString());
                    // Firebase maps the child's fields onto Workout; adding hides the empty view
                    // so the first row becomes visible.
                    Workout workout = dataSnapshot.getValue(Workout.class);
                    if (workout != null) {
                        hideEmptyView();
                        mRecyclerAdapter.addItem(workout);
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                    LOGD(TAG, "onChildChanged: " + dataSnapshot.toString());
                    // The adapter finds the row to replace by matching the workout id; an id not
                    // in the list changes nothing.
                    final Workout workout = dataSnapshot.getValue(Workout.class);
                    if (workout != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LOGD(TAG, " mRecyclerAdapter.setItem: " + workout.name);
                                mRecyclerAdapter.setItem(workout, -1);
                            }
                        });
                    }
                }
                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    LOGD(TAG, "onChildRemoved: " + dataSnapshot.toString());
                    // A removal triggered from the row menu's delete comes back through here: the
                    // row is removed by id and a snackbar names the workout.
                    final Workout workout = dataSnapshot.getValue(Workout.class);
                    if (workout != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mRecyclerAdapter.removeItem(workout.id);
                                Snackbar.make(findViewById(R.id.main_content), "Removed workout: " + workout.name, Snackbar.LENGTH_LONG).show();
                            }
                        });
                    }

                }
                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                }
                @Override
                public void onCancelled(DatabaseError error) {
                    // Failed to read value
                }
            };
            // Live listener on the five latest records: updateTime is the negated start time, so
            // they come first. Adds are applied directly; changes and removals are posted to the
            // main handler.
            mRef.child(user.getUid()).child("workouts").orderByChild("updateTime")
                .limitToFirst(5).addChildEventListener(childEventListener);

        }
    }

    /**
     * Called once workouts are known to exist; hides both the empty message and the progress view.
     */
    private void hideEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the empty message and hides the progress view, so the two are never shown together.
     */
    private void showEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setText(R.string.no_message);
            mEmptyView.setVisibility(View.VISIBLE);
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }


    /**
     * Stands in for the base class's refresh indicator by toggling the progress view; it does
     * nothing if that view is missing from the layout.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Build a {@link GoogleApiClient} that connects to the Fitness sensors, recording and history
     * APIs. The client is only built once the location permission has been granted.
     */
    private void buildFitnessClient() {
        // Create the Google API Client
        if (mClient == null && checkPermissions()) {
            // The null check makes repeated calls harmless, which matters because a client set to
            // auto-manage may be registered only once per activity with the same id. With
            // auto-manage, Play services connects the client on build and follows the activity
            // lifecycle, so onConnected runs again when the screen returns.
            mClient = new GoogleApiClient.Builder(this)
                    .addApi(Fitness.SENSORS_API)
                    .addApi(Fitness.RECORDING_API)
                    .addApi(Fitness.HISTORY_API)
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.read"))
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.read"))
                    .addConnectionCallbacks(
                            new GoogleApiClient.ConnectionCallbacks() {

                                @Override
                                public void onConnected(Bundle bundle) {
                                    // When the stop view is hidden, or a workout id already
                                    // exists, connecting does nothing further.
                                    LOGD(TAG, "Connected!!!");
                                    // Connection starts a workout only when none is open and the
                                    // user has pressed start, which shows the stop button. This is
                                    // also how a new workout begins right after the permission is
                                    // granted, because building the client starts the connection;
                                    // the reconnect when the screen comes back starts none.
                                    if (TextUtils.isEmpty(mWorkoutId)
                                            && mStopView.getVisibility() == View.VISIBLE) {
                                        // Find the active data source and register the listener only
                                        // for a new workout. Otherwise it could be updating an existing
                                        // workout
                                        findFitnessDataSources();
                                    }
                                }

                                @Override
                                public void onConnectionSuspended(int i) {
                                    // If your connection to the sensor gets lost at some point,
                                    // you'll be able to determine the reason and react to it here.
                                    if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                                        LOGD(TAG, "Connection lost.  Cause: Network Lost.");
                                    } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                                        LOGD(TAG, "Connection lost.  Reason: Service Disconnected");
                                    }
                                }
                            }
                    )
                    .enableAutoManage(this, 0, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            // There is no retry: the user sees a snackbar and the FAB keeps its
                            // spinning progress icon until tapped again.
                            LOGD(TAG, "Google Play services connection failed. Cause: " + result.toString());
                            Snackbar.make(
                                    findViewById(R.id.main_content),
                                    "Exception while connecting to Google Play services: " +
                                            result.getErrorMessage(),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    })
                    .build();

        }
    }

    /**
     * Find available data sources and attempt to register on a specific {@link DataType}
     * for a new workout.
     */
    private void findFitnessDataSources() {
     // Used from onConnected, where a workout is always new because mWorkoutId was checked to be
     // empty.
     findFitnessDataSources(true);
    }

    /**
     * Find available data sources and attempt to register on a specific {@link DataType}.
     * If the application cares about a data type but doesn't care about the source of the data,
     * this can be skipped entirely, instead calling
     * {@link com.google.android.gms.fitness.SensorsApi
     * #register(GoogleApiClient, SensorRequest, OnDataPointListener)},
     * which also automatically finds all relevant sensors without explicitly enumerating them.
     */
    private void findFitnessDataSources(final boolean isNew) {
        // Note: Fitness.SensorsApi.findDataSources() requires the
        // ACCESS_FINE_LOCATION permission.
        Fitness.SensorsApi.findDataSources(mClient, new DataSourcesRequest.Builder()
                .setDataTypes(DataType.TYPE_STEP_COUNT_CUMULATIVE)
                // At least one datatype must be specified.
                .setDataSourceTypes(DataSource.TYPE_RAW)
                // Can specify whether data type is raw or derived.
                .build())
                .setResultCallback(new ResultCallback<DataSourcesResult>() {
                    // Runs when the source lookup completes. For each source found, it registers a
                    // listener if the data type matches one of the branches below.
                    @Override
                    public void onResult(@NonNull DataSourcesResult dataSourcesResult) {
                        LOGD(TAG, "Result: " + dataSourcesResult.getStatus().toString());
                        // Each branch checks that mListener is null, and
                        // registerFitnessDataListener sets that field before it returns. So only
                        // the first matching source gets a listener: with two sources returned,
                        // the second finds mListener already set and is skipped.
                        for (DataSource dataSource : dataSourcesResult.getDataSources()) {
                            LOGD(TAG, "Data source found: " + dataSource.toString());
                            LOGD(TAG, "Data Source type: " + dataSource.getDataType().getName());

                            //Let's register a listener to receive Activity data!
                            if (dataSource.getDataType().equals(DataType.TYPE_LOCATION_TRACK)
                                    && mListener == null) {
                                LOGD(TAG, "Data source for TYPE_LOCATION_TRACK found!  Registering.");
                                registerFitnessDataListener(dataSource, DataType.TYPE_LOCATION_TRACK, isNew);
                            }  else if (dataSource.getDataType().equals(DataType.TYPE_STEP_COUNT_DELTA)
                                        && mListener == null) {
                                    LOGD(TAG, "Data source for TYPE_STEP_COUNT_DELTA found!  Registering.");
                                registerFitnessDataListener(dataSource, DataType.TYPE_STEP_COUNT_DELTA, isNew);
                            } else if (dataSource.getDataType().equals(DataType.TYPE_DISTANCE_DELTA)
                                    && mListener == null) {
                                LOGD(TAG, "Data source for TYPE_DISTANCE_DELTA found!  Registering.");
                                registerFitnessDataListener(dataSource, DataType.TYPE_DISTANCE_DELTA, isNew);
                            } else if (dataSource.getDataType().equals(DataType.TYPE_STEP_COUNT_CADENCE)
                                    && mListener == null) {
                                LOGD(TAG, "Data source for TYPE_STEP_COUNT_CADENCE found!  Registering.");
                                registerFitnessDataListener(dataSource, DataType.TYPE_STEP_COUNT_CADENCE, isNew);
                            } else if (dataSource.getDataType().equals(DataType.TYPE_STEP_COUNT_CUMULATIVE)
                                    && mListener == null) {
                                LOGD(TAG, "Data source for TYPE_STEP_COUNT_CUMULATIVE found!  Registering.");
                                registerFitnessDataListener(dataSource, DataType.TYPE_STEP_COUNT_CUMULATIVE, isNew);
                            }
                        }
                    }
                });
    }


    /**
     * Register a listener to receive updates when step count estimates are available.
     *
     * @param dataSource the fitness data source
     * @param dataType   the data type
     * @param isNew      whether a new workout is started
     */
    private void registerFitnessDataListener(DataSource dataSource, DataType dataType, final boolean isNew) {

        // startFitness runs first, so for a new workout the id and the database record exist
        // before any data point can write steps. On a resume, it only shifts the chronometer base.
        startFitness(isNew);

        mListener = new OnDataPointListener() {
            @Override
            public void onDataPoint(DataPoint dataPoint) {
                // Every field of each data point goes through the same steps: its value is read as
                // an int and treated as a cumulative step count.
                for (Field field : dataPoint.getDataType().getFields()) {
                    Value val = dataPoint.getValue(field);

                        //Step count delta.
                        float distance = MathUtils.getDistanceRun(val.asInt());

                        LOGD(TAG, "Detected DataPoint: " +
                                dataPoint.getDataType().getName() + " " +
                                field.getName() + "=" + val + " distance=" + distance);

                        mWorkoutCurrentSteps = val.asInt();

                        // The baseline is cleared only by a hard stop, so pauses keep the original
                        // baseline. With a baseline of 1000, a pause at 1100 and a later reading
                        // of 1180, the record shows 180 steps.
                        if (mWorkoutStartSteps <= 0) {
                            mWorkoutStartSteps = mWorkoutCurrentSteps;
                        }

                        // The runnable reads the fields when it runs, half a second later, so it
                        // writes the latest delta. If Stop cleared the id in the meantime,
                        // updateWorkout skips the write.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateWorkout(mWorkoutId, "steps", (mWorkoutCurrentSteps - mWorkoutStartSteps));
                            }
                        }, 500);

                }
            }
        };

        // Asks for samples once a second from the chosen source; the result callback only logs,
        // and mListener stays set even if registration fails.
        Fitness.SensorsApi.add(
                mClient,
                new SensorRequest.Builder()
                        .setDataSource(dataSource) // Optional but recommended for custom data sets.
                        .setDataType(dataType) // Can be omitted if data source is specified
                        .setSamplingRate(1, TimeUnit.SECONDS)
                        .build(),
                mListener)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        if (status.isSuccess()) {
                            LOGD(TAG, "Listener registered!");
                        } else {
                            LOGD(TAG, "Listener not registered.");
                        }
                    }
                });
    }

    /**
     * Unregister the listener with the Sensors API.
     */
    private void unregisterFitnessDataListener() {
        // Soft removal: the record gets an endTime, but the id, step baseline and timer base are
        // kept so the same workout can be resumed.
        unregisterFitnessDataListener(false);
    }

    /**
     * Unregister the listener with the Sensors API.
     */
    private void unregisterFitnessDataListener(boolean resetAll) {
        // With no listener or no connected client, the method returns before resetFitness, so no
        // endTime is written and no view is changed.
        if (mListener == null || mClient == null || !mClient.isConnected()) {
            return;
        }

        // Runs before the asynchronous remove, so the endTime is written and the timer stops even
        // if the remove later fails.
        resetFitness(resetAll);

        // Waiting isn't actually necessary as the unregister call will complete regardless,
        // even if called from within onStop, but a callback can still be added in order to
        // inspect the results.
        Fitness.SensorsApi.remove(
                mClient,
                mListener)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            LOGD(TAG, "Listener was removed!");
                            mListener = null;
                        } else {
                            LOGD(TAG, "Listener was not removed.");
                        }
                    }
                });
    }


    /**
     * Starts or resumes the visible timer and switches the FAB to its stop icon. For a new workout
     * it also creates the id and the database record; for a resume it keeps both.
     */
    private void startFitness(boolean isNew) {

        mTimerView.setVisibility(View.VISIBLE);

        if (isNew) {
            // The wall-clock time doubles as the record key, so two workouts started in the same
            // millisecond would share one record.
            mWorkoutStartTime = System.currentTimeMillis();
            mWorkoutId = String.valueOf(mWorkoutStartTime);
            mWorkoutStartElapse = SystemClock.elapsedRealtime();

            // Create the workout in the database
            initWorkout();

            // Reset the timer
            mTimerView.setBase(SystemClock.elapsedRealtime());

        } else {
            // Moves the base forward by the paused span. A base of 10000 paused at 70000 shows 60
            // s; resuming at 100000 gives a delta of 30000 and a new base of 40000, which still
            // shows 60 s.
            long delta = SystemClock.elapsedRealtime() - mWorkoutPauseElapse;
            mTimerView.setBase(mTimerView.getBase() + delta);
        }

        mTimerView.start();
        // On each tick, the elapsed milliseconds are captured and written as the duration half a
        // second later. A tick after Stop finds the id cleared and writes nothing.
        mTimerView.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                final long elapsed = SystemClock.elapsedRealtime() - chronometer.getBase();
                LOGD(TAG, SystemClock.elapsedRealtime() + " - " + chronometer.getBase()+ " = "+elapsed);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateWorkout(mWorkoutId, "duration", elapsed);
                    }
                }, 500);
            }
        });

        // Stops the spin started in onClick; this and the icon change show the user that recording
        // has begun.
        mFab.clearAnimation();
        mFab.setVisibility(View.VISIBLE);
        mFab.setImageResource(R.drawable.ic_stop);
        try {
            int color = Color.parseColor(mWorkoutColor);
            mFab.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            LOGE(TAG, e.toString());
        }
    }

    /**
     * Writes endTime while the id is still set, then either clears the workout (hardStop) or just
     * stops the timer. stopWorkout runs a hard reset twice: the second pass finds the id null, so
     * its endTime write is skipped and the rest only repeats the view changes.
     */
    private void resetFitness(boolean hardStop) {
        updateWorkout(mWorkoutId, "endTime", System.currentTimeMillis());

        // A hard stop returns the screen to its idle layout: Start visible, stop, timer and FAB
        // hidden, and panel collapsed.
        if (hardStop) {

            mWorkoutId = null;
            mWorkoutStartElapse = 0;
            mWorkoutPauseElapse = 0;
            mWorkoutStartSteps = 0;
            mWorkoutCurrentSteps = 0;
            mWorkoutCoordinates = null;

            mTimerView.setBase(SystemClock.elapsedRealtime());
            mStartView.setVisibility(View.VISIBLE);
            mStopView.setVisibility(View.GONE);
            mTimerView.setVisibility(View.GONE);
            mFab.setVisibility(View.GONE);

            mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }

        // Both kinds of reset stop the timer and restore the start icon; a soft reset leaves the
        // FAB visible so the user can resume.
        mTimerView.stop();
        mFab.setImageResource(R.drawable.ic_start);
        try {
            int color = Color.parseColor(mWorkoutColor);
            mFab.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            LOGE(TAG, e.toString());
        }
    }

    /**
     * Writes the full Workout object half a second after startFitness, reading the id and start
     * time when the runnable runs. Later field writes from ticks and data points only update
     * children of this record.
     */
    private void initWorkout() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Workout workout = new Workout();
                workout.id = mWorkoutId;
                // The name is the time-of-day label for the start followed by the lowercased
                // exercise name, or by nothing when no exercise name was given.
                workout.name = TimeUtils.getTimeofDay(mWorkoutStartTime)+" "+(mWorkoutName==null?"":mWorkoutName.toLowerCase());
                workout.icon = mWorkoutImage;
                workout.color = mWorkoutColor;
                workout.startTime = mWorkoutStartTime;
                // Stored negated so that ordering by updateTime in ascending order lists the
                // newest workouts first.
                workout.updateTime = -mWorkoutStartTime;

                // Each new workout appends one coordinate, taken from the last location stored in
                // preferences rather than from the sensor.
                if (mWorkoutCoordinates == null) {
                    mWorkoutCoordinates = new ArrayList<Workout.Coordinate>();
                }

                Workout.Coordinate coord = new Workout.Coordinate();
                coord.lat = PrefUtils.getLatitude(FitnessActivity.this);
                coord.lon = PrefUtils.getLongitude(FitnessActivity.this);

                mWorkoutCoordinates.add(coord);

                workout.coordinates = mWorkoutCoordinates;

                final FirebaseUser user = mAuth.getCurrentUser();
                if(user != null){
                    // setValue replaces the whole child, so it must come before the per-field
                    // updates; a field written earlier would be overwritten.
                    mRef.child(user.getUid()).child("workouts").child(workout.id).setValue(workout);
                }
            }
        }, 500);
    }

    /**
     * Writes one child field of the current record. It is a no-op when the id is empty, such as
     * when a tick or data point arrives after a hard stop, and when no user is signed in.
     */
    private void updateWorkout(String workoutId, String field, Object value) {

        if(TextUtils.isEmpty(workoutId)){
            return;
        }

        final FirebaseUser user = mAuth.getCurrentUser();
        if(user != null){
            mRef.child(user.getUid()).child("workouts").child(workoutId).child(field).setValue(value);
        }

    }

    /**
     * Removes the listener with a full reset, cancels the recording subscription, then resets
     * again. The second reset covers the case where the client is not connected and the first call
     * returned early.
     */
    private void stopWorkout() {

        unregisterFitnessDataListener(true);

        cancelSubscription();

        resetFitness(true);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_workouts, menu);
        return true;
    }

    /**
     * The unregister menu action behaves like a pause without recording the pause time, and it
     * also cancels the recording subscription.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_unregister:
                unregisterFitnessDataListener();
                cancelSubscription();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Subscribes to an available {@link DataType}. Subscriptions can exist across application
     * instances (so data is recorded even after the application closes down).
     */
    private void subscribe() {
        // To create a subscription, invoke the Recording API. As soon as the subscription is
        // active, fitness data will start recording.
        Fitness.RecordingApi.subscribe(mClient, DataType.TYPE_STEP_COUNT_CUMULATIVE)
                .setResultCallback(new ResultCallback<Status>() {
                    // Both a new and an existing subscription count as success, and either one
                    // starts the background insert and read task.
                    @Override
                    public void onResult(@NonNull Status status) {
                        if (status.isSuccess()) {
                            if (status.getStatusCode()
                                    == FitnessStatusCodes.SUCCESS_ALREADY_SUBSCRIBED) {
                                LOGD(TAG, "Existing subscription for activity detected.");
                            } else {
                                LOGD(TAG, "Successfully subscribed!");
                            }
                            new InsertAndVerifyDataTask().execute();
                        } else {
                            LOGD(TAG, "There was a problem subscribing.");
                        }
                    }
                });
    }

    /**
     * Cancels the step count subscription, so it's no longer consuming resources.
     */
    private void cancelSubscription() {
        // Without a connected client there is nothing to unsubscribe, which also makes the extra
        // calls from onDestroy and stopWorkout harmless.
        if (mClient == null || !mClient.isConnected()) {
            return;
        }

        final String dataTypeStr = DataType.TYPE_STEP_COUNT_CUMULATIVE.toString();
        LOGD(TAG, "Unsubscribing from data type: " + dataTypeStr);

        // Invoke the Recording API to unsubscribe from the data type and specify a callback that
        // will check the result.
        Fitness.RecordingApi.unsubscribe(mClient, DataType.TYPE_STEP_COUNT_CUMULATIVE)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {

                        if (status.isSuccess()) {
                            LOGD(TAG, "Successfully unsubscribed for data type: " + dataTypeStr);
                        } else {
                            // Subscription not removed
                            LOGD(TAG, "Failed to unsubscribe for data type: " + dataTypeStr);
                        }
                    }
                });
    }

    /**
     * The FAB toggles the workout. With no listener registered, it starts or resumes; with one
     * registered, it pauses.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() ==  R.id.fab) {

            // Start branch: the FAB shows a spinning progress icon until startFitness clears it,
            // which happens only after a data source is found and registered.
            if (mListener == null) {
                mFab.setImageResource(R.drawable.ic_stop_progress);
                try {
                    int color = Color.parseColor(mWorkoutColor);
                    mFab.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                } catch (Exception e) {
                    LOGE(TAG, e.toString());
                }


                Animation startRotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely);
                startRotateAnimation.setFillAfter(true);
                mFab.startAnimation(startRotateAnimation);

                if (mClient != null && mClient.isConnected()) {
                    LOGD(TAG, "Connected yet..");
                    // A resume is detected by an open workout id: after a pause the id is kept, so
                    // isNew is false and the same record goes on being updated.
                    findFitnessDataSources(TextUtils.isEmpty(mWorkoutId));
                } else {
                    // The client is not connected yet
                    LOGD(TAG, "Not connected yet..");

                    // With no connected client, a missing permission leads to the request dialog
                    // and its result callback. Otherwise the client is built, and building it
                    // starts the connection that ends in onConnected.
                    if (!checkPermissions()) {
                        requestPermissions();
                    } else {
                        buildFitnessClient();
                    }
                }
            } else {
                // Pause branch: the pause moment is recorded so a resume can shift the chronometer
                // base. The listener is removed with a soft reset, leaving the workout open.
                mTimerView.stop();
                mWorkoutPauseElapse = SystemClock.elapsedRealtime();

                // Pause: stop the current listener without resetting the workout
                unregisterFitnessDataListener(false);
                cancelSubscription();
            }
        }
    }

    /**
     * Builds a one-point data set for the past hour holding this workout's step delta, under a
     * derived source belonging to this app. With a baseline of 1200 and a current count of 1350,
     * the point holds 150 steps for the interval from one hour ago to now.
     */
    private DataSet insertFitnessData() {
        LOGD(TAG, "Creating a new data insert request.");

        // Set a start and end time for our data, using a start time of 1 hour before this moment.
        Calendar cal = Calendar.getInstance();
        Date now = new Date();
        cal.setTime(now);
        long endTime = cal.getTimeInMillis();
        cal.add(Calendar.HOUR_OF_DAY, -1);
        long startTime = cal.getTimeInMillis();

        // Create a data source
        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(this)
                .setDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE)
                .setStreamName("estimated_steps")
                .setType(DataSource.TYPE_DERIVED)
                .build();

        // Create a data set of the steps counted in this workout
        int stepCountDelta = (int) (mWorkoutCurrentSteps - mWorkoutStartSteps);
        DataSet dataSet = DataSet.create(dataSource);
        // For each data point, specify a start time, end time, and the data value -- in this case,
        // the number of new steps.
        DataPoint dataPoint = dataSet.createDataPoint().setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);
        dataPoint.getValue(Field.FIELD_STEPS).setInt(stepCountDelta);
        dataSet.add(dataPoint);

        return dataSet;
    }

    /**
     * Return a {@link DataReadRequest} for all step count changes in the past week.
     */
    public DataReadRequest queryFitnessData() {
        // Setting a start and end date using a range of 1 week before this moment.
        java.util.Calendar cal = Calendar.getInstance();
        // Covers the week up to now, with step deltas summed into one bucket per day, so the
        // result has about seven buckets.
        Date now = new Date();
        cal.setTime(now);
        long endTime = cal.getTimeInMillis();
        cal.add(Calendar.WEEK_OF_YEAR, -1);
        long startTime = cal.getTimeInMillis();

        java.text.DateFormat dateFormat = DateFormat.getDateInstance();
        LOGD(TAG, "Range Start: " + dateFormat.format(startTime));
        LOGD(TAG, "Range End: " + dateFormat.format(endTime));

        DataReadRequest readRequest = new DataReadRequest.Builder()
                // Aggregate the step counts so that the result is a total per bucket.
                .aggregate(DataType.TYPE_STEP_COUNT_CUMULATIVE, DataType.AGGREGATE_STEP_COUNT_DELTA)
                        // Analogous to a "Group By" in SQL, defines how data should be aggregated.
                        // bucketByTime allows for a time span, whereas bucketBySession would allow
                        // bucketing by "sessions", which would need to be defined in code.
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();

        return readRequest;
    }

    /**
     * Log a record of the query result, either from its buckets or from its data sets.
     */
    public void printData(DataReadResult dataReadResult) {
        // If the DataReadRequest object specified aggregated data, dataReadResult will be returned
        // as buckets containing DataSets, instead of just DataSets.
        if (dataReadResult.getBuckets().size() > 0) {
            // An aggregated request answers in buckets, so they are checked first; when neither
            // buckets nor data sets are returned, nothing is logged.
            LOGD(TAG, "Number of returned buckets of DataSets is: "
                    + dataReadResult.getBuckets().size());
            for (Bucket bucket : dataReadResult.getBuckets()) {
                List<DataSet> dataSets = bucket.getDataSets();
                for (DataSet dataSet : dataSets) {
                    dumpDataSet(dataSet);
                }
            }
        } else if (dataReadResult.getDataSets().size() > 0) {
            LOGD(TAG, "Number of returned DataSets is: "
                    + dataReadResult.getDataSets().size());
            for (DataSet dataSet : dataReadResult.getDataSets()) {
                dumpDataSet(dataSet);
            }
        }
    }

    /**
     * Logs each point's type, start and end time, and every field value, with times formatted for
     * the device locale.
     */
    private void dumpDataSet(DataSet dataSet) {
        LOGD(TAG, "Data returned for Data type: " + dataSet.getDataType().getName());
        java.text.DateFormat timeFormat = DateFormat.getTimeInstance();

        for (DataPoint dp : dataSet.getDataPoints()) {
            LOGD(TAG, "Data point:");
            LOGD(TAG, "\tType: " + dp.getDataType().getName());
            LOGD(TAG, "\tStart: " + timeFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
            LOGD(TAG, "\tEnd: " + timeFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
            for (Field field : dp.getDataType().getFields()) {
                LOGD(TAG, "\tField: " + field.getName() +
                        " Value: " + dp.getValue(field));
            }
        }
    }

    /**
     * Return a boolean indicating whether the location permission has been granted.
     */
    private boolean checkPermissions() {
        // Location permission is treated as the gate for both building the client and finding
        // sensor data sources.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request the location permission, showing a rationale first when needed.
     *
     * @see android.support.v4.app.ActivityCompat#requestPermissions(Activity, String[], int)
     */
    private void requestPermissions() {

        // When the system advises a rationale, the request is deferred until the user taps the
        // snackbar action. Either way, the answer arrives in onRequestPermissionsResult under the
        // class's request code.
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            LOGD(TAG, "Displaying permission rationale to provide additional context.");

            Snackbar.make(findViewById(R.id.main_content),
                    R.string.permission_rationale, Snackbar.LENGTH_LONG).setAction(R.string.ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Request permission
                            ActivityCompat.requestPermissions(FitnessActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    }).show();

        } else {
            LOGD(TAG, "Requesting permission");
            // Permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        LOGD(TAG, "onRequestPermissionResult");
        // Results carrying another request code are ignored. Only the first grant result is read,
        // since a single permission is requested.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                LOGD(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                buildFitnessClient();
            } else {
                // Permission denied.

                Snackbar.make(findViewById(R.id.main_content),
                        R.string.permission_denied_explanation, Snackbar.LENGTH_LONG)
                        .setAction(R.string.settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                // The settings action opens this app's details screen in a new
                                // task, so the user can grant the permission there.
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", "com.peldedex.android.med", null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }).show();
            }
        }
    }

    /**
     * Runs blocking Fitness calls off the main thread, each waiting up to one minute. It inserts
     * the workout's step data set, then reads the weekly history and today's total. A failed
     * insert ends the task before any read, and the reads are only logged.
     */
    private class InsertAndVerifyDataTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            // First, create a new dataset and insertion request.
            DataSet dataSet = insertFitnessData();

            LOGD(TAG, "Inserting the dataset in the History API.");
            com.google.android.gms.common.api.Status insertStatus =
                    Fitness.HistoryApi.insertData(mClient, dataSet)
                            .await(1, TimeUnit.MINUTES);

            // Before querying the data, check to see if the insertion succeeded.
            if (!insertStatus.isSuccess()) {
                LOGD(TAG, "" + insertStatus.getStatusCode()
                                + ": There was a problem inserting the dataset. "
                );
                return null;
            }

            // At this point, the data has been inserted and can be read.
            LOGD(TAG, "Data insert was successful!");

            // Begin by creating the query.
            DataReadRequest readRequest = queryFitnessData();

            // Invoke the History API to fetch the data with the query and await the result of
            // the read request.
            DataReadResult dataReadResult =
                    Fitness.HistoryApi.readData(mClient, readRequest).await(1, TimeUnit.MINUTES);

            // Log the daily total and the queried data.
            DailyTotalResult result = Fitness.HistoryApi.readDailyTotal(mClient,
                    DataType.TYPE_STEP_COUNT_CUMULATIVE).await(1, TimeUnit.MINUTES);
            DataSet totalSet = result.getTotal();
            // The total is null when the read fails.
            if (totalSet != null) {
                dumpDataSet(totalSet);
            }

            printData(dataReadResult);

            return null;
        }
    }

    /**
     * Adapter position 0 is a spacer header that exists only while the list is non-empty. A
     * workout at list index i is shown at position i + 1, and every bind converts back by
     * subtracting one.
     */
    private class WorkoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements PopupMenu.OnMenuItemClickListener {

        LayoutInflater mInflater;
        private final Context mContext;
        private ImageLoader mImageLoader;

        private int mDefaultColor;

        /**
         * These three fields hold the row chosen through its actions button, for onMenuItemClick.
         * mWorkoutId here shadows the activity's field, so inside the adapter it names the
         * selected row, not the running workout.
         */
        private int mPosition;
        private String mWorkoutId;
        private String mWorkoutName;

        private List<Workout> mWorkouts = new ArrayList<>();


        /**
         * Stable ids are turned on, and getItemId returns the position as the id.
         */
        WorkoutAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mImageLoader = new ImageLoader(mContext);
            mDefaultColor = ContextCompat.getColor(mContext, R.color.colorPrimary);
            setHasStableIds(true);
        }

        /**
         * A null item or one already present, as judged by Workout.equals, is ignored.
         */
        public void addItem(Workout item) {

            if (item == null) {
                return;
            }

            if (mWorkouts.contains(item)) {
                return;
            }

            mWorkouts.add(item);
            // Position 0 is the header, which comes in with the first workout.
            if (mWorkouts.size() == 1) {
                notifyItemRangeInserted(0, 2);
            } else {
                // The new item is at list index size - 1, which is adapter position size; the
                // third workout added is inserted at position 3.
                notifyItemInserted(mWorkouts.size());
            }
        }

        /**
         * Replaces the workout at the given list position.
         */
        public void setItem(int position, Workout item, Integer flags) {
            // Replaces the item and rebinds every row, rather than notifying just one position.
            mWorkouts.set(position, item);
            notifyDataSetChanged();
        }

        /**
         * Replaces the workout that has the same id as the given one.
         */
        public void setItem(Workout item, Integer flags) {
            // A linear search by id; only the first match is replaced, and an id not in the list
            // changes nothing.
            if (item == null) {
                return;
            }

            int i = 0;
            for (Workout post : mWorkouts) {
                if (item.id.equals(post.id)) {
                    setItem(i, item, flags);
                    break;
                }
                i++;
            }
        }

        public void removeItem(int position) {
            mWorkouts.remove(position);
            // The list index is one less than the adapter position; the header leaves with the
            // last workout.
            if (mWorkouts.isEmpty()) {
                notifyItemRangeRemoved(0, 2);
            } else {
                // Removing list index 2 from a longer list notifies adapter position 3.
                notifyItemRemoved(position + 1);
            }
        }

        public void removeItem(String id) {
            // Removes the first workout whose id matches; an id not found leaves the list
            // unchanged.
            int position = 0;
            for (Workout item : mWorkouts) {
                if(item == null){
                    continue;
                }
                if (item.id.equals(id)) {
                    removeItem(position);
                    break;
                }
                position++;
            }
        }

        @Override
        public int getItemCount() {
            // The header is counted only when there is at least one workout, so 0 workouts give 0
            // rows and 3 workouts give 4.
            int size = (mWorkouts == null) ? 0 : mWorkouts.size();

            if (hasHeader() && size > 0) {
                size = size + 1;
            }

            if (hasFooter() && mWorkouts != null) {
                size = size + 1;
            }

            return size;
        }

        private boolean hasFooter() {
            return false;
        }

        private boolean hasHeader() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is a workout row, 2 the header spacer and 3 the footer spacer; with hasFooter
            // returning false, type 3 is not produced.
            int viewType = 1;

            if (position == 0 && hasHeader()) {
                viewType = 2;
            } else if (position == (getItemCount() - 1) && hasFooter()) {
                viewType = 3;
            }

            return viewType;
        }

        @Override
        public WorkoutHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // The workout layout is the default, and the two spacer types swap in their own
            // layouts.
            int layoutResourceId = R.layout.workout_item;

            switch (viewType) {
                case 2: layoutResourceId = R.layout.list_item_spacer_card;                    break;
                case 3: layoutResourceId = R.layout.list_item_space;                 break;
            }

            View v = mInflater.inflate(layoutResourceId, null);
            return new WorkoutHolder(v, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {

            // The payload form rebinds only the summary text; for spacer holders, which have no
            // child views, it returns at once.
            WorkoutHolder viewHolder = ((WorkoutHolder) holder);

            if (viewHolder.getType() == 2) {
                return;
            } else if (viewHolder.getType() == 3) {
                return;
            }

            // Only an Integer flag payload takes the partial path. Any other payload, or none,
            // goes to the base class, which performs the full bind in the two-argument overload.
            if (payloads != null && !payloads.isEmpty()) {

                Object flags = payloads.get(0);
                if (!(flags instanceof Integer)) {
                    super.onBindViewHolder(viewHolder, position, payloads);
                    return;
                }

                if (mWorkouts == null) {
                    return;
                }

                // Converts the adapter position to a list index by subtracting one for the header.
                final int index = (hasHeader()) ? position + -1 : position + 0;
                final Workout item = mWorkouts.get(index);

                final int viewFlags = (Integer) flags;

                // The summary joins a readable duration, the step count and the distance computed
                // from those steps in kilometres.
                final String summaryView = TimeUtils.getElapsedTimeFriendly(item.duration) + ", " + item.steps + " steps, "
                        + MathUtils.getDistanceRun(item.steps)+"km";

                viewHolder.abstractView.setText(summaryView);

            } else {
                super.onBindViewHolder(viewHolder, position, payloads);
            }
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Full bind of one workout row; spacer holders return before any view lookup because
            // their fields were never set.
            WorkoutHolder viewHolder = ((WorkoutHolder) holder);

            if (viewHolder.getType() == 2) {
                return;
            } else if (viewHolder.getType() == 3) {
                return;
            }

            int fillColor = mDefaultColor;

            // Load the workout item information
            if (mWorkouts == null) {
                return;
            }

            final int index = (hasHeader()) ? position + -1 : position + 0;

            Workout item = mWorkouts.get(index);

            final String itemId = item.id;
            final String itemHeader = item.name;

            final String itemSummary = TimeUtils.getElapsedTimeFriendly(item.duration) + ", " + item.steps + " steps, "
                                       + MathUtils.getDistanceRun(item.steps)+"km";


            String itemSubhead =  TimeUtils.formatHumanFriendlyShortDate(mContext, item.startTime);

            // An unparsable or missing color keeps the theme's primary color for the icon circle.
            try {
                fillColor = Color.parseColor(item.color);
            } catch (Exception e) {
                // Keep the default color
            }

            if (TextUtils.isEmpty(itemHeader)) {
                viewHolder.nameView.setVisibility(View.GONE);
            } else {
                viewHolder.nameView.setVisibility(View.VISIBLE);
                viewHolder.nameView.setText(itemHeader);
            }

            viewHolder.abstractView.setText(itemSummary);
            viewHolder.timeView.setText(itemSubhead);
            // The circle drawable is mutated before coloring so each row's fill and stroke do not
            // change the shared drawable state of other rows.
            viewHolder.photoViewLayout.setBackgroundResource(R.drawable.circle);
            ((GradientDrawable) viewHolder.photoViewLayout.getBackground().mutate()).setColor(fillColor);
            ((GradientDrawable) viewHolder.photoViewLayout.getBackground().mutate()).setStroke(1, fillColor);

            // A non-empty icon that is not a URL names a drawable resource
            boolean isResource = !TextUtils.isEmpty(item.icon) && !StringsUtil.isURL(item.icon);
            if (isResource) {
                int imgResId = mContext.getResources().getIdentifier(item.icon, "drawable", mContext.getPackageName());
                if (imgResId > 0) {
                    viewHolder.photoView.setImageResource(imgResId);
                }
            } else {
                // An empty icon or a URL is handed to the image loader; only resource names are
                // resolved locally.
                mImageLoader.loadImage(item.icon, viewHolder.photoView);
            }

            if (viewHolder.actions != null) {
                viewHolder.actions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (view.getId() == android.support.v4.R.id.actions) {
                            // The row's position, id and name are read back from the view tags at
                            // click time, so the values set by the latest bind are used.
                            mPosition = (Integer) view.getTag(R.id.position);
                            mWorkoutId = (String) view.getTag(R.id.itemId);
                            mWorkoutName = (String) view.getTag(R.id.header);
                            PopupMenu popupMenu = new PopupMenu(mContext, view);
                            popupMenu.getMenuInflater().inflate(R.menu.menu_list_item, popupMenu.getMenu());
                            popupMenu.setOnMenuItemClickListener(WorkoutAdapter.this);
                            popupMenu.show();
                        }
                    }
                });

                // Tags are rewritten on every bind, so a recycled view always carries the data of
                // the row it currently shows.
                viewHolder.actions.setTag(R.id.position, position);
                viewHolder.actions.setTag(R.id.itemId, itemId);
                viewHolder.actions.setTag(R.id.header, itemHeader);
            }

            viewHolder.targetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            WorkoutHolder viewHolder = ((WorkoutHolder) holder);
            super.onViewRecycled(viewHolder);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Only delete acts here. It removes the record from Firebase, and the list row then
            // disappears through onChildRemoved. The update and edit items are consumed without
            // any action.
            switch (item.getItemId()) {
                case R.id.action_update_item:
                    return true;
                case R.id.action_edit_item:
                    return true;
                case R.id.action_delete_item:
                    // An empty selected id means no row's actions were tapped, so the click is not
                    // consumed.
                    if (TextUtils.isEmpty(mWorkoutId)){
                        return false;
                    }

                    final FirebaseUser user = mAuth.getCurrentUser();
                    if(user != null){
                        mRef.child(user.getUid()).child("workouts").child(mWorkoutId).removeValue();
                    }

                    return true;
            }
            return false;
        }

        /**
         * For spacer types (2 and 3) the constructor returns before any lookup, so all view fields
         * stay null, and both bind methods check the type before using them.
         */
        private class WorkoutHolder extends RecyclerView.ViewHolder {

            TextView abstractView;
            TextView timeView;
            protected TextView nameView;

            protected ImageView photoView;

            protected ImageButton actions;
            protected View photoViewLayout;
            View targetView;

            private int type;

            /**
             * The view type is kept so binds can tell spacer holders from workout rows without
             * recomputing the position.
             */
            WorkoutHolder(View itemView, int type) {
                super(itemView);
                this.type = type;

                if (type == 2) {
                    return;
                } else if (type== 3) {
                    return;
                }

                nameView = (TextView) itemView.findViewById(R.id.item_name);
                abstractView = (TextView) itemView.findViewById(R.id.item_summary);
                targetView = (View) itemView.findViewById(R.id.target_view);
                timeView = (TextView) itemView.findViewById(R.id.item_time);
                actions = (ImageButton) itemView.findViewById(android.support.v4.R.id.actions);
                photoViewLayout = (View) itemView.findViewById(R.id.item_photo_layout);
                photoView  = (ImageView) itemView.findViewById(R.id.item_photo);
            }

            public int getType() {
                return type;
            }
        }
    }
}
