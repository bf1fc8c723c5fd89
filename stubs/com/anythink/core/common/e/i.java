// Stand-in for the ad SDK's internal class: the ad data.
package com.anythink.core.common.e;

public class i {
    /** The ad's state. */
    public int j;
    /** The ad's settings. */
    public j l;
}
