// Stand-in for the Amazon in-app purchasing SDK (a billing service, not served here): the members
// the billing controller calls, and no more.
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod {
    private final Date startDate;
    private final Date endDate;

    SubscriptionPeriod(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    /** Null while the subscription is open. */
    public Date getEndDate() {
        return endDate;
    }
}
