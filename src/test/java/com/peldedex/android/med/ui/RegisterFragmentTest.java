/*
 * Fills every field of RegisterActivity's form twice. The first time the passwords differ, and the
 * test checks that the form stays open with an error. The second time they match, and the test
 * checks that the form is posted to the local web API server and the screen finishes. It then
 * reads the result code, the result's name extra and what AccountUtils stored.
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.util.AccountUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The registration job: a field that breaks its rule keeps the form open; a valid form is posted to the registry's stand-in, the email becomes
 * the active account and the screen finishes with result 305.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest {

    @Test
    public void validFormRegistersAndFinishesWith305() throws Exception {
        webapi.WebApiServer.start();
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        // texts and ids are paired by index, so both arrays must keep the same order and length.
        String[] texts = {"Maria", "Lopes", "maria.lopes@example.com", "secret12", "secret12", "SN-100"};
        int[] ids = {R.id.etvFirstName, R.id.etvLastName, R.id.etvMail, R.id.etvPassword1, R.id.etvPassword2,
                R.id.etvAccountHint};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) activity.findViewById(ids[i])).setText(texts[i]);
        }
        ((Spinner) activity.findViewById(R.id.spnType)).setSelection(1);
        TextView password2 = activity.findViewById(R.id.etvPassword2);
        // The second password is set to differ from the first; the expected error text names the
        // value it must equal.
        password2.setText("secret13");
        activity.findViewById(R.id.submit).performClick();
        assertEquals("Must be secret12", String.valueOf(password2.getError()));
        assertFalse(activity.isFinishing());
        password2.setText("secret12");
        activity.findViewById(R.id.submit).performClick();
        // The post is asynchronous, so the test polls up to 100 times at 50 ms, idling the main
        // looper each round, until the activity is finishing.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(305, shadow.getResultCode());
        assertEquals("maria.lopes@example.com", shadow.getResultIntent().getStringExtra("name"));
        // The registered email is expected to become the active account name, and the first name
        // to be stored as the user's first name.
        assertEquals("maria.lopes@example.com", AccountUtils.getActiveAccountName(activity));
        assertEquals("Maria", AccountUtils.getUserFirstName(activity));
    }
}
