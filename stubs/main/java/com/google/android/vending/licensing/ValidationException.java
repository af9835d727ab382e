// Stand-in for com.google.android.vending.licensing.ValidationException (Google Play Licensing
// library): stored data that does not decode under the given key.
package com.google.android.vending.licensing;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
