// Stand-in for the Hami Apps SDK's purchase transaction; a plain stand-in written for this project.
package net.renvifen.hamiapps.sdk.store;

public class Transaction
{
    private final String transactionId;
    private final String productId;
    private final int price;
    private final String receipt;
    private final int status;
    private final long time;

    public Transaction(String transactionId, String productId, int price, String receipt, int status, long time)
    {
        this.transactionId = transactionId;
        this.productId = productId;
        this.price = price;
        this.receipt = receipt;
        this.status = status;
        this.time = time;
    }

    public String getTransactionId()
    {
        return transactionId;
    }

    public String getProductId()
    {
        return productId;
    }

    public int getPrice()
    {
        return price;
    }

    public String getReceipt()
    {
        return receipt;
    }

    public int getStatus()
    {
        return status;
    }

    public long getTime()
    {
        return time;
    }
}
