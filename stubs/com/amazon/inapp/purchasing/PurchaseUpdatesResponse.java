// Stand-in for the Amazon in-app purchasing SDK (a billing service, not served here): the members
// the billing controller calls, and no more.
package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * One fixed page of purchase updates: its receipts, the revoked SKUs, the offset to request next,
 * and whether more pages follow.
 */
public class PurchaseUpdatesResponse {
    public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

    private final String requestId;
    private final PurchaseUpdatesRequestStatus status;
    private final String userId;
    private final Set<Receipt> receipts;
    private final Set<String> revokedSkus;
    private final Offset offset;
    private final boolean more;

    PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status, String userId,
            Set<Receipt> receipts, Set<String> revokedSkus, Offset offset, boolean more) {
        this.requestId = requestId;
        this.status = status;
        this.userId = userId;
        this.receipts = receipts;
        this.revokedSkus = revokedSkus;
        this.offset = offset;
        this.more = more;
    }

    public String getRequestId() {
        return requestId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }

    public Set<String> getRevokedSkus() {
        return revokedSkus;
    }

    public Offset getOffset() {
        return offset;
    }

    public boolean isMore() {
        return more;
    }
}
