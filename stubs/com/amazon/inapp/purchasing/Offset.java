// Stand-in for the Amazon in-app purchasing SDK (a billing service, not served here): the members
// the billing controller calls, and no more. An offset is a position in the user's
// receipts.
package com.amazon.inapp.purchasing;

public class Offset {
    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String value;

    private Offset(String value) {
        this.value = value;
    }

    public static Offset fromString(String value) {
        return new Offset(value);
    }

    int position() {
        return BEGINNING.value.equals(value) ? 0 : Integer.parseInt(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
