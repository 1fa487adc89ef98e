// Stand-in for the CDNBye P2P SDK's com.cdnbye.sdk.LogLevel (the SDK is not served): the level the app sets.
package com.cdnbye.sdk;

public enum LogLevel {
    INFO
}
