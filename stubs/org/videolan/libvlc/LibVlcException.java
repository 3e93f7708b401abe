// Stand-in for the video player library's LibVlcException (org.videolan.libvlc).
package org.videolan.libvlc;

public class LibVlcException extends Exception {
}
