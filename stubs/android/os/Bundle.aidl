// Tells aidl that the framework's Bundle is parcelable (the framework's own declaration file is
// not served).
package android.os;

parcelable Bundle;
