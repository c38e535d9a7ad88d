package com.peldedex.android.med;

import com.google.firebase.database.FirebaseDatabase;
import com.peldedex.android.med.sync.DatabaseHandler;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app under test (Robolectric takes Test + the manifest's application class): after each test
 * the database listeners come off and the realtime database stand-in, which lives as long as the
 * process, is emptied, so no test sees another's data.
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
        DatabaseHandler.unlisten();
        FirebaseDatabase.getInstance().getReference().removeValue();
    }
}
