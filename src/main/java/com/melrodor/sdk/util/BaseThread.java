/*
 * Base for long-running worker threads that share a volatile on/off flag: subclasses loop on
 * getIsWorking and are stopped through setIsWorking(false).
 */
package com.melrodor.sdk.util;

/**
 * A daemon worker thread whose loop runs while it is working. Setting it not working interrupts a
 * wait or sleep, so the loop ends at its next check.
 */
public class BaseThread extends Thread {
    /**
     * volatile, so a change made on another thread is seen by the loop's next check without
     * locking.
     */
    private volatile boolean isWorking;

    public BaseThread(boolean isWorking) {
        this.isWorking = isWorking;
        setDaemon(true);
    }

    public boolean getIsWorking() {
        return isWorking;
    }

    public void setIsWorking(boolean isWorking) {
        this.isWorking = isWorking;
        if (!isWorking) interrupt();
    }
}
