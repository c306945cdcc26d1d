// Stand-in for Connect SDK's WebAppLauncher capability: Connect SDK is not served.
package com.connectsdk.service.capability;

import com.connectsdk.service.sessions.WebAppSession;

public interface WebAppLauncher {
    void launchWebApp(String webAppId, WebAppSession.LaunchListener listener);
}
