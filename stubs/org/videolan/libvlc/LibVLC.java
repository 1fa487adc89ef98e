// Stand-in for LibVLC's org.videolan.libvlc.LibVLC (LibVLC needs native libraries that cannot load
// here): keeps the HTTP user agent and the released state.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    String httpUserAgent;
    private boolean released;

    public LibVLC(Context context, List<String> options) {
    }

    public void setUserAgent(String name, String http) {
        httpUserAgent = http;
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        released = true;
    }
}
