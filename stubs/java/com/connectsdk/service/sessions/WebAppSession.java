// Stand-in for Connect SDK's WebAppSession, a web app running on a device: Connect SDK is not served.
package com.connectsdk.service.sessions;

import com.connectsdk.service.capability.listeners.ResponseListener;

public class WebAppSession {
    public interface LaunchListener extends ResponseListener<WebAppSession> {
    }
}
