package com.peldedex.android.med;

import android.content.AsyncQueryHandler;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;
import com.peldedex.android.med.sync.DatabaseHandler;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app under test (Robolectric takes Test + the manifest's application class): after each test
 * the helpers' queued writes (AsyncQueryHandler's one worker thread, shared by the whole process)
 * finish on this test's provider, the database listeners come off and the realtime database
 * stand-in, which lives as long as the process, is emptied, so no test sees another's data.
 */
public class TestMainApplication extends MainApplication implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        try {
            Field worker = AsyncQueryHandler.class.getDeclaredField("sLooper");
            worker.setAccessible(true);
            Looper looper = (Looper) worker.get(null);
            if (looper != null) {
                CountDownLatch drained = new CountDownLatch(1);
                new Handler(looper).post(drained::countDown);
                drained.await(5, TimeUnit.SECONDS);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        DatabaseHandler.unlisten();
        try {
            // the process-wide listeners keep the context of the test that made them
            Field listeners = DatabaseHandler.class.getDeclaredField("mChildEventListeners");
            listeners.setAccessible(true);
            ((java.util.Map<?, ?>) listeners.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        FirebaseDatabase.getInstance().getReference().removeValue();
    }
}
