/*
 * Contract for a rule that tests a string and supplies its error text.
 */
package com.peldedex.android.med.validator.validations;

public interface Validation {

    boolean isValid(String value);

    String getErrorMessage();

}
