/*
 * Makes the Person builder for the incoming-call notification's caller.
 */
package support;

import android.app.Person;

public final class PersonBuilders {
    private PersonBuilders() {
    }

    public static Person.Builder newBuilder() {
        return new Person.Builder();
    }
}
