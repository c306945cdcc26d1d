// Stand-in for Connect SDK's LaunchSession, the handle of what a device launched: Connect SDK is not served.
package com.connectsdk.service.sessions;

public class LaunchSession {
}
