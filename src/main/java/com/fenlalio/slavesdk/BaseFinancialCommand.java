/*
 * Adds an optional pause after a successful transaction, used when a receipt is to go online and
 * no printer is present. notifyTransactionSuccess asks the listener for a credential and waits on
 * this object's monitor for up to POSHandler.mCompletionWaitTimeout. The callback stores the value
 * and wakes the waiter through notifyThread.
 */
package com.fenlalio.slavesdk;

public class BaseFinancialCommand extends BaseCommand
{
    /**
     * Stays false unless a subclass sets it, in which case no credential is requested.
     */
    protected boolean useOnlineReceipt = false;

    protected String mCredential = null;

    @Override
    public void processResponse() {

    }

    @Override
    public void notifyTransactionSuccess()
    {
        if(useOnlineReceipt && !POSHandler.getInstance().hasPrinter())
        {
            mPosResponseListener.askForCredentials(new CredentialsListener() {
                @Override
                public void onCredentialsSet(String cred) {

                    mCredential = cred;

                    notifyThread();
                }
            });

            // Skips the wait when the listener supplied the credential within askForCredentials
            // itself.
            if(mCredential == null)
            {
                try
                {
                    synchronized (this)
                    {
                        // Checked again under the lock, so a credential set just before is not waited for.
                        if(mCredential == null)
                            wait(POSHandler.mCompletionWaitTimeout);
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();

                    // An interrupted wait leaves an empty credential instead of null.
                    mCredential = "";
                }
            }
        }
    }

    private synchronized void notifyThread()
    {
        this.notifyAll();
    }
}
