// Stand-in for the video player library's IVideoPlayer (org.videolan.libvlc): how the video output
// reports its size to the view.
package org.videolan.libvlc;

public interface IVideoPlayer {
    void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
