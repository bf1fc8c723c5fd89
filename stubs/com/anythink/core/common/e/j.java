// Stand-in for the ad SDK's internal class: the ad settings.
package com.anythink.core.common.e;

public class j {
    private final int mode;
    private final long delay;

    public j(int mode, long delay) {
        this.mode = mode;
        this.delay = delay;
    }

    /** The impression mode. */
    public int A() {
        return mode;
    }

    /** The impression delay in ms. */
    public long B() {
        return delay;
    }
}
