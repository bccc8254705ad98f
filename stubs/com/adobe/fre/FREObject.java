// Stand-in for the extension host runtime's FREObject (the host is not served): a value passed
// between the host and a function.
package com.adobe.fre;

public class FREObject {
    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(double value) {
        return new FREObject(value);
    }

    /** The value as text: a string as it is, a boolean or number in its usual form. */
    public String getAsString() {
        return value == null ? null : value.toString();
    }

    public double getAsDouble() {
        return ((Number) value).doubleValue();
    }
}
