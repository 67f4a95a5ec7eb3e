/*
 * Set mode and listener before executeForResults, which blocks until the run ends; interrupt may
 * be called from another thread meanwhile to end the run early.
 */
package com.example.googbuild_wifi.esptouch;

import java.util.List;

/** Provisions Espressif devices onto the phone's Wi-Fi by the Esptouch protocol. */
public interface IEsptouchTask {
    /** true: send by broadcast (the default); false: by multicast. */
    void setPackageBroadcast(boolean broadcast);

    void setEsptouchListener(IEsptouchListener listener);

    /**
     * Sends until expectTaskResultCount devices answered, the timeout passed or interrupt() was
     * called. Never empty: with no answer it holds one failed result, or a cancelled one.
     */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    void interrupt();
}
