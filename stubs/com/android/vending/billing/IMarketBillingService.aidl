// The Market's in-app billing interface, as its bound service offers it (the Market is not
// served; MarketBillingStandIn beside this file answers through it).
package com.android.vending.billing;

import android.os.Bundle;

interface IMarketBillingService {
    /** Sends one billing request, described by the bundle; the answer bundle says how it went. */
    Bundle sendBillingRequest(in Bundle bundle);
}
