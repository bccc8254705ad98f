// Stand-in for the extension host runtime's FREExtension (the host is not served): the members
// this library calls, and no more.
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
