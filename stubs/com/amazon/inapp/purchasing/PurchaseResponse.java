// Stand-in for the Amazon in-app purchasing SDK (a billing service, not served here): the members
// the billing controller calls, and no more.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
    public enum PurchaseRequestStatus { SUCCESSFUL, FAILED }

    private final String requestId;
    private final PurchaseRequestStatus status;
    private final String userId;
    private final Receipt receipt;

    PurchaseResponse(String requestId, PurchaseRequestStatus status, String userId, Receipt receipt) {
        this.requestId = requestId;
        this.status = status;
        this.userId = userId;
        this.receipt = receipt;
    }

    public String getRequestId() {
        return requestId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
