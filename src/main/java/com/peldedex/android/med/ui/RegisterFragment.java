/*
 * Shows a sign-up form, optionally prefilled from the host activity's intent extras, checks it,
 * and posts the entry as JSON from a background task. onCreateView reads the extras and wires the
 * submit button. onViewCreated runs after it, binds the input views and, when an email was
 * supplied, fills the name fields and hides both password fields. On submit, validateForm combines
 * the Form field rules with a spinner check, and then an AsyncTask serializes a one-element Person
 * list with Gson and calls register off the main thread. A reply with code 200 stores the account
 * details, marks registration complete and finishes the activity with result 305; other codes show
 * the server's message.
 */
package com.peldedex.android.med.ui;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.peldedex.android.med.R;
import com.peldedex.android.med.model.Person;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.HttpUtil;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.validator.Field;
import com.peldedex.android.med.validator.Form;
import com.peldedex.android.med.validator.validations.Greater;
import com.peldedex.android.med.validator.validations.IsEmail;
import com.peldedex.android.med.validator.validations.NotEmpty;
import com.peldedex.android.med.validator.validations.Text;
import com.turbomanage.httpclient.ParameterMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RegisterFragment extends Fragment {
    private TextView etvFirstName;
    private TextView etvLastName;
    private TextView etvMail;
    private TextView etvPassword1;
    private TextView etvPassword2;
    private TextView etvAccount;
    private Button submit;
    /**
     * Appended to by validateForm(List, List) with one line per spinner left at its first entry;
     * nothing else in this class reads it.
     */
    private String ERROR_MESSAGE;
    private Spinner spnType;
    /**
     * Filled from the activity's extras in onCreateView. An empty userEmail means a fresh sign-up
     * with passwords. A non-empty one puts onViewCreated and validateForm into prefilled mode,
     * with no password fields.
     */
    private String userName = "";
    private String userFirstName = "";
    private String userLastName = "";
    private String userEmail = "";

    private static final String TAG = "RegisterFragment";

    public RegisterFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        // Extras come from the hosting activity's intent, not from fragment arguments, so the
        // activity's launcher decides the title and the prefill.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("form")) {
                String title = extras.getString("form");
                getActivity().setTitle(title);
            }
            if (extras.containsKey("layout")) {
                int layout = extras.getInt("layout");
            }
            // The value under "phone" becomes userEmail. This runs before onViewCreated, so the
            // values are set by the time the views are filled.
            if (extras.containsKey("phone")) {
                userEmail = extras.getString("phone");
                userFirstName = extras.getString("firstname");
                userLastName = extras.getString("lastname");
                userName = extras.getString("name");
            }
        }

        submit = (Button) view.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getView returns null once the fragment's view is gone; the click then does
                // nothing.
                final View root = getView();
                if (root != null) {
                    final View form = root.findViewById(R.id.form);
                    final View loading = root.findViewById(R.id.loading);
                    // Inputs are captured into finals at click time, so the background task and
                    // onPostExecute work with the submitted values.
                    final String firstname = etvFirstName.getText().toString();
                    final String lastname = etvLastName.getText().toString();
                    final String email = etvMail.getText().toString();
                    final String password1 = etvPassword1.getText().toString();
                    final String account = etvAccount.getText().toString();
                    final String type = spnType.getSelectedItem().toString();
                    if (validateForm()) {
                        // The analytics event carries the entered email as its label.
                        AnalyticsHelper.sendEvent("Register", "submit", email);
                        Person person = new Person();
                        person.setFirstname(firstname);
                        person.setLastname(lastname);
                        person.setEmail(email);
                        person.setPassword(password1);
                        person.setType(type);
                        // The list, not the Person, is serialized, so the server receives a JSON
                        // array even for one person.
                        final List<Person> persons = new ArrayList<>();
                        persons.add(person);

                        AsyncTask<Object, Object, String> task = new AsyncTask<Object, Object, String>() {

                            @Override
                            public void onPreExecute() {
                                // onPreExecute runs on the UI thread before doInBackground. Hiding
                                // the form and the button prevents a second submit while the
                                // request runs.
                                form.setVisibility(View.GONE);
                                submit.setVisibility(View.GONE);
                                loading.setVisibility(View.VISIBLE);
                            }

                            @Override
                            protected String doInBackground(Object... params) {
                                // Any failure is logged and null is returned. onPostExecute treats
                                // a null or empty result as no reply, restores the form and shows
                                // a failure message.
                                String result = null;

                                try {
                                    // Runs on the worker thread; register blocks here until the
                                    // POST returns.
                                    String json = new Gson().toJson(persons);
                                    LOGD(TAG, json);
                                    result = register(json);
                                } catch (Exception e) {
                                    LOGE(TAG, e.toString());
                                }

                                return result;
                            }

                            @Override
                            public void onPostExecute(String result) {
                                // The form is restored on every outcome, including failure, so the
                                // user can edit and retry.
                                form.setVisibility(View.VISIBLE);
                                submit.setVisibility(View.VISIBLE);
                                loading.setVisibility(View.GONE);
                                if (!TextUtils.isEmpty(result)) {
                                    LOGD(TAG, result);
                                    // The fragment may have been detached while the request ran.
                                    // In that case the reply is only logged.
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        try {
                                            // The reply must be a JSON object with integer "code",
                                            // "statusid" and "regid" and a string "message". A
                                            // missing or mistyped key throws and ends in the catch
                                            // below, which shows the exception message in a toast.
                                            // For example, "regid":17 gives regId "17".
                                            JSONObject jsonObject = new JSONObject(result);
                                            final int code = jsonObject.getInt("code");
                                            String message = jsonObject.getString("message");
                                            final String statusId = Integer.toString(jsonObject.getInt("statusid"));
                                            final String regId = Integer.toString(jsonObject.getInt("regid"));

                                            if (code == 200) {
                                                AccountUtils.setActiveAccount(activity, regId);
                                                AccountUtils.setActiveAccount(activity, email);
                                                AccountUtils.setUserFirstName(activity, firstname);
                                                AccountUtils.setUserLastName(activity, lastname);
                                                AccountUtils.setUserEmail(activity, email);
                                                PrefUtils.markRegistrationCompleted(getActivity());

                                                // The activity's own intent is reused as the result
                                                // data, with "name" set to the email. Both branches
                                                // use result code 305, so a caller can tell success
                                                // only by the presence of this data.
                                                Intent i = getActivity().getIntent();
                                                i.putExtra("name", email);
                                                getActivity().setResult(305, i);
                                                getActivity().finish();
                                            } else {
                                                // The activity is not finished here, so the form
                                                // stays open for another attempt.
                                                getActivity().setResult(305, null);
                                                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                            }

                                        } catch (Exception e){
                                            LOGE(TAG, e.getMessage());
                                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else if (getActivity() != null) {
                                    // Reached for a null or empty result, which is what
                                    // doInBackground returns after any exception.
                                    Toast.makeText(getActivity(), "Registration failed", Toast.LENGTH_LONG).show();
                                }
                            }
                        };
                        task.execute(null, null, null);
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The fields are typed as TextView, but validateForm casts them to EditText, so these ids
        // must be EditTexts in the layout.
        etvFirstName = (TextView) view.findViewById(R.id.etvFirstName);
        etvLastName = (TextView) view.findViewById(R.id.etvLastName);
        etvMail = (TextView) view.findViewById(R.id.etvMail);
        etvPassword1 = (TextView) view.findViewById(R.id.etvPassword1);
        etvPassword2 = (TextView) view.findViewById(R.id.etvPassword2);
        etvAccount = (TextView) view.findViewById(R.id.etvAccountHint);
        spnType = (Spinner) view.findViewById(R.id.spnType);
        etvPassword1 = (TextView) view.findViewById(R.id.etvPassword1);
        etvPassword2 = (TextView) view.findViewById(R.id.etvPassword2);

        // Prefill branch: when an email came in the extras, the known values are shown and the
        // password fields are hidden, because validateForm skips them in this mode.
        if ("".equals(userEmail)) {
        } else {
            etvFirstName.setText(userFirstName);
            etvLastName.setText(userLastName);
            etvMail.setText(userEmail);

            etvPassword1.setVisibility(View.GONE);
            etvPassword2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * A new Form is built on each call. Each rule is added as its own Field entry on the same
     * view, so one EditText can carry several checks.
     */
    public boolean validateForm() {
        boolean valid = false;

        Form form = new Form(getActivity());

        // views and labels are parallel lists; the second overload pairs them by index.
        List<View> views = new ArrayList<>();
        List<String> labels = new ArrayList<>();

        views.add(etvFirstName);
        labels.add("First Name");
        form.addField(Field.using((EditText) etvFirstName).validate(NotEmpty.build(getActivity())));
        form.addField(Field.using((EditText) etvFirstName).validate(Greater.build(getActivity(), 1)));

        views.add(etvLastName);
        labels.add("Last Name");
        form.addField(Field.using((EditText) etvLastName).validate(NotEmpty.build(getActivity())));
        form.addField(Field.using((EditText) etvLastName).validate(Greater.build(getActivity(), 1)));

        views.add(etvMail);
        labels.add("Email");
        form.addField(Field.using((EditText) etvMail).validate(NotEmpty.build(getActivity())));
        form.addField(Field.using((EditText) etvMail).validate(IsEmail.build(getActivity())));

        // Password rules are added only in fresh sign-up mode, which matches onViewCreated hiding
        // these fields otherwise. The Text rule compares against etvPassword1's content as it is
        // at the moment of this call.
        if (TextUtils.isEmpty(userEmail)) {
            views.add(etvPassword1);
            labels.add("Password1");
            form.addField(Field.using((EditText) etvPassword1).validate(NotEmpty.build(getActivity())));
            form.addField(Field.using((EditText) etvPassword1).validate(Greater.build(getActivity(), 5)));

            views.add(etvPassword2);
            labels.add("Password2");
            form.addField(Field.using((EditText) etvPassword2).validate(NotEmpty.build(getActivity())));
            form.addField(Field.using((EditText) etvPassword2).validate(Greater.build(getActivity(), 5)));
            form.addField(Field.using((EditText) etvPassword2).validate(Text.build(getActivity(), etvPassword1.getText().toString())));
        }

        views.add(etvAccount);
        labels.add("Type");
        form.addField(Field.using((EditText) etvAccount).validate(NotEmpty.build(getActivity())));
        form.addField(Field.using((EditText) etvAccount).validate(Greater.build(getActivity(), 1)));

        // The spinner has no Form rule. It is checked only by the overload below, and because of
        // the short-circuit ||, only after form.isValid() passes.
        views.add(spnType);
        labels.add("Type");

        // set valid to true
        valid = true;

        // iterate for all fields and verify
        if (!form.isValid() || !validateForm(views, labels)) {
            // set valid to false
            valid = false;
        }

        return valid;
    }

    /**
     * Walks views with an index kept in step with labels. Only Spinners are checked; any other
     * view is skipped. A position below 1 fails: either index 0 or -1, which means nothing is
     * selected. For example, the spinner at 0 appends "Type cannot be empty " plus a newline and
     * returns false.
     */
    public boolean validateForm(List<View> views, List<String> labels) {
        boolean valid = true;
        int i = 0;
        for (View view : views
                ) {
            if (view instanceof Spinner && ((Spinner) view).getSelectedItemPosition() < 1) {
                ERROR_MESSAGE += labels.get(i) + " cannot be empty " + '\n';
                valid = false;
            }
            i++;
        }
        return valid;
    }

    /**
     * Blocking POST that sends the JSON as the single form parameter "json" and returns the
     * response body. It must run off the main thread, as doInBackground does. Exceptions reach the
     * caller.
     */
    public static String register(String json) throws Exception {
        return HttpUtil.doPost("https://registry.example/api/register", new ParameterMap().add("json", json));
    }
}
