// Stand-in for the Hami Apps SDK's answer to a submitted transaction; a plain stand-in
// written for this project (the name is this project's own).
package net.renvifen.hamiapps.sdk.store;

public interface TransactionSubmitCallback
{
    /**
     * Called on the main thread.
     * @param accepted true when the server confirmed the transaction as paid
     */
    void onSubmitResult(boolean accepted, String message);
}
