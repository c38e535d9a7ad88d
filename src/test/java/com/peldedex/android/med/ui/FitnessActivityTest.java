/*
 * Runs FitnessActivity under Robolectric, with the Firebase user chosen through the firebase.uid
 * system property and workouts read back from the Firebase database. startWorkout builds the
 * screen with a Service extra, can add a Google account, registers a step-counter sensor and taps
 * start; steps() then sends cumulative readings to the sensor listeners. The main looper is
 * advanced by hand through idle(), because the screen's work is queued on it. Other tests store
 * workouts directly under a user's path and check which rows the list shows, or read the day's
 * step total from the fitness history.
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.io.model.Workout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * The fitness job: a workout started from the screen counts the step counter's readings through
 * the fitness stand-in, is stored under the user's path and listed; then the connection that
 * fails, the steps that a paused workout records in the history, the list of the latest workouts
 * as they come and go, and a user with no workouts yet.
 */
@RunWith(RobolectricTestRunner.class)
public class FitnessActivityTest {

    /**
     * Controller of the most recent startWorkout, kept so a test can pause that activity.
     */
    private ActivityController<FitnessActivity> mController;
    /**
     * The sensor manager that startWorkout registered the step counter with; steps() sends
     * readings through it, so steps() needs startWorkout first.
     */
    private SensorManager mSensors;

    @After
    public void tearDown() {
        // Cleared after every test so a uid set by one test doesn't carry into the next.
        System.clearProperty("firebase.uid");
    }

    /** Opens the screen as the dashboard does, with a step counter on the device, and taps start. */
    private FitnessActivity startWorkout(boolean googleAccount) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Service service = new Service();
        service.name = "Running";
        service.color = "#FF5722";
        service.icon = "ic_start";
        mController = Robolectric.buildActivity(FitnessActivity.class,
                new Intent(app, FitnessActivity.class).putExtra("service", service)).setup();
        FitnessActivity activity = mController.get();
        if (googleAccount) {
            // Without this account the connection to the fitness service fails, which
            // connectionFailureIsShownAndNoWorkoutStarts relies on.
            shadowOf(AccountManager.get(activity)).addAccount(new Account("runner@example.com", "com.google"));
        }
        mSensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The counter is registered after setup but before start is tapped, so it is present when
        // the workout begins listening.
        shadowOf(mSensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        activity.findViewById(R.id.start).performClick();
        idle(600);
        return activity;
    }

    private void steps(int count) {
        Sensor counter = mSensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // The value is the cumulative step count, passed as a one-element array; the timestamp is
        // fixed at 1, so successive readings differ only in value.
        shadowOf(mSensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(counter, new float[]{count}).setTimestamp(1).build());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static DataSnapshot read(String path) {
        // The one-element array lets the anonymous listener hand its snapshot back; idle(0) runs
        // the queued tasks, and null is returned if the listener has not fired by then.
        final DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    public void onDataChange(DataSnapshot snapshot) {
                        result[0] = snapshot;
                    }

                    public void onCancelled(DatabaseError error) {
                    }
                });
        idle(0);
        return result[0];
    }

    private static boolean shows(View view, String text) {
        // Matches a TextView whose text contains the phrase, not only one that equals it; isShown
        // also requires every ancestor to be visible, so hidden rows don't count.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int dailySteps() {
        DataPoint total = null;
        // Reads the day's total with a null client, blocking for up to a minute; the last data
        // point wins, and no points give 0.
        for (DataPoint point : Fitness.HistoryApi.readDailyTotal(null, DataType.TYPE_STEP_COUNT_CUMULATIVE)
                .await(1, TimeUnit.MINUTES).getTotal().getDataPoints()) {
            total = point;
        }
        return total == null ? 0 : total.getValue(Field.FIELD_STEPS).asInt();
    }

    @Test
    public void workoutCountsStepsFromItsFirstReadingAndIsStoredAndListed() {
        System.setProperty("firebase.uid", "runner");
        FitnessActivity activity = startWorkout(true);
        // Two readings 150 apart: the first sets the baseline, so the workout stores 5350 − 5200 =
        // 150 rather than the raw count.
        steps(5200);
        steps(5350);
        idle(600);

        DataSnapshot workouts = read("runner/workouts");
        assertEquals(1, workouts.getChildrenCount());
        Workout workout = workouts.getChildren().iterator().next().getValue(Workout.class);
        assertEquals(150, workout.steps);
        // updateTime holds the negated start time, the same rule storeWorkout below follows.
        assertEquals(-workout.startTime, workout.updateTime);
        assertTrue(workout.name.endsWith(" running"));
        assertNotNull(workout.coordinates);

        activity.findViewById(R.id.stop).performClick();
        idle(600);
        // Stopping writes an end time under the workout's own id and brings the start button back.
        assertTrue(read("runner/workouts/" + workout.id + "/endTime").getValue() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start).getVisibility());
        View root = activity.getWindow().getDecorView();
        assertTrue(shows(root, "150 steps, 0.12km"));
        assertTrue(shows(root, workout.name));
    }

    @Test
    public void connectionFailureIsShownAndNoWorkoutStarts() {
        System.setProperty("firebase.uid", "offline");
        FitnessActivity activity = startWorkout(false);
        // With no Google account added, the connection error is shown in the window and nothing is
        // stored under this user's workouts path.
        assertTrue(shows(activity.getWindow().getDecorView(),
                "Exception while connecting to Google Play services: No Google account on this device"));
        assertEquals(null, read("offline/workouts").getValue());
    }

    @Test
    public void pausingATrackedWorkoutRecordsItsStepsInTheHistory() throws Exception {
        System.setProperty("firebase.uid", "walker");
        startWorkout(true);
        steps(5200);
        steps(5350);
        // The total is read after the readings but before the pause, so the difference measures
        // only what the pause records.
        int before = dailySteps();
        mController.pause();
        // Polls up to 250 rounds of 50 ms looper time plus 20 ms of real sleep, because the
        // history write may finish off the main thread; the loop stops as soon as the total
        // changes.
        for (int i = 0; i < 250 && dailySteps() == before; i++) {
            idle(50);
            Thread.sleep(20);
        }
        // The pause adds the workout's 150 steps, 5350 − 5200, to the day's total.
        assertEquals(before + 150, dailySteps());
    }

    private static void storeWorkout(String uid, String name, long startTime, int steps) {
        Workout workout = new Workout();
        // The id is the start time as text, so workout i sits at its user's workouts/i*1000; for
        // example walk 5 is at 5000, the path the list test removes.
        workout.id = String.valueOf(startTime);
        workout.name = name;
        workout.startTime = startTime;
        // Negated start time, so a later workout has a smaller updateTime.
        workout.updateTime = -startTime;
        workout.steps = steps;
        FirebaseDatabase.getInstance().getReference().child(uid).child("workouts").child(workout.id)
                .setValue(workout);
    }

    /** The list keeps the five latest workouts, each in its own row, as they come and go. */
    @Test
    public void listShowsTheLatestWorkoutsAsTheyAreAddedAndRemoved() {
        System.setProperty("firebase.uid", "regular");
        for (int i = 1; i <= 5; i++) {
            // Five workouts, walk 1 to walk 5, with start times 1000 to 5000 and 10 to 50 steps.
            storeWorkout("regular", "walk " + i, i * 1000L, i * 10);
        }
        FitnessActivity activity = Robolectric.buildActivity(FitnessActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FitnessActivity.class)).setup().get();
        idle(600);
        View list = activity.findViewById(R.id.recycler_view);
        // Removes walk 5 after the list has loaded; the loop below expects walks 1 to 4 listed and
        // walk 5 gone.
        FirebaseDatabase.getInstance().getReference().child("regular/workouts/5000").removeValue();
        idle(600);
        for (int i = 1; i <= 5; i++) {
            // The message names the walk, and the expected value is true for every walk but 5.
            assertEquals("walk " + i, i != 5, shows(list, "walk " + i));
        }

        storeWorkout("regular", "walk 6", 6000L, 60);
        idle(600);
        assertTrue(shows(list, "walk 6"));
        assertTrue(shows(list, "60 steps"));
        // a sixth: the oldest leaves the list
        storeWorkout("regular", "walk 7", 7000L, 70);
        idle(600);
        assertTrue(shows(list, "walk 7"));
        assertTrue(!shows(list, "walk 1"));
    }

    @Test
    public void userWithoutWorkoutsSeesTheEmptyView() {
        System.setProperty("firebase.uid", "newcomer");
        Context app = RuntimeEnvironment.getApplication();
        FitnessActivity activity = Robolectric.buildActivity(FitnessActivity.class,
                new Intent(app, FitnessActivity.class)).setup().get();
        // A user with nothing under its path: after 100 ms the empty view shows the no_message
        // string and the progress view is gone.
        idle(100);
        TextView empty = activity.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.no_message), empty.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }
}
