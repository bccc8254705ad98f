// Stand-in for the extension host runtime's FREWrongThreadException (the host is not served).
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
}
