package com.peldedex.android.med.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.peldedex.android.med.validator.validations.IsEmail;
import com.peldedex.android.med.validator.validations.NotEmpty;
import com.peldedex.android.med.validator.validations.Text;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The register form's rules as RegisterFragment.validateForm builds them: an empty field, a bad
 * email and passwords that differ each fail with the rule's message on their field.
 */
@RunWith(RobolectricTestRunner.class)
public class FormTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private String errorOf(String name, String mail, String password2) {
        EditText nameEdit = edit(name);
        EditText mailEdit = edit(mail);
        EditText password2Edit = edit(password2);
        Form form = new Form(activity);
        form.addField(Field.using(nameEdit).validate(NotEmpty.build(activity)));
        form.addField(Field.using(mailEdit).validate(NotEmpty.build(activity)));
        form.addField(Field.using(mailEdit).validate(IsEmail.build(activity)));
        form.addField(Field.using(password2Edit).validate(Text.build(activity, "secret12")));
        boolean valid = form.isValid();
        for (EditText edit : new EditText[]{nameEdit, mailEdit, password2Edit}) {
            if (edit.getError() != null) {
                assertFalse(valid);
                return edit.getText() + ": " + edit.getError();
            }
        }
        assertTrue(valid);
        return null;
    }

    private EditText edit(String text) {
        EditText edit = new EditText(activity);
        edit.setText(text);
        return edit;
    }

    @Test
    public void eachRuleFailsOnItsField() {
        assertNull(errorOf("Ana", "ana@example.com", "secret12"));
        assertEquals(" : Cannot be empty", errorOf(" ", "ana@example.com", "secret12"));
        assertEquals("ana@example: Not a valid email address", errorOf("Ana", "ana@example", "secret12"));
        assertEquals("secret13: Must be secret12", errorOf("Ana", "ana@example.com", "secret13"));
    }
}
