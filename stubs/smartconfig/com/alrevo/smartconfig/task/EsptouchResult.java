/* Stand-in for the EspTouch library under com.alrevo.smartconfig, which no registry serves: what one box answered, or a failure. */
package com.alrevo.smartconfig.task;

import java.net.InetAddress;

public class EsptouchResult {
    private final boolean suc;
    private final String bssid;
    private final InetAddress inetAddress;

    public EsptouchResult(boolean suc, String bssid, InetAddress inetAddress) {
        this.suc = suc;
        this.bssid = bssid;
        this.inetAddress = inetAddress;
    }

    public boolean isSuc() {
        return suc;
    }

    /**
     * Always false here, unlike EspTouch's after an interrupt.
     */
    public boolean isCancelled() {
        return false;
    }

    public String getBssid() {
        return bssid;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }
}
