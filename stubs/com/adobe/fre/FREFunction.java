// Stand-in for the extension host runtime's FREFunction (the host is not served).
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
