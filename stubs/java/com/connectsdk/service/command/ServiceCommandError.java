// Stand-in for Connect SDK's ServiceCommandError, a device command's failure: Connect SDK is not served.
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {
}
