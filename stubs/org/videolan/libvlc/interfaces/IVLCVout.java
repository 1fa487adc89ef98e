// Stand-in for LibVLC's org.videolan.libvlc.interfaces.IVLCVout (LibVLC needs native libraries
// that cannot load here): only the surface callback the player implements.
package org.videolan.libvlc.interfaces;

public interface IVLCVout {

    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }
}
