// Stand-in for the Hami Apps SDK's transaction confirmation request; a plain stand-in
// written for this project.
package net.renvifen.hamiapps.sdk.store;

public class TransactionRequest
{
    private final String appKey;
    private final String transactionId;
    private final String receipt;

    public TransactionRequest(String appKey, String transactionId, String receipt)
    {
        this.appKey = appKey;
        this.transactionId = transactionId;
        this.receipt = receipt;
    }

    public String getTransactionId()
    {
        return transactionId;
    }
}
