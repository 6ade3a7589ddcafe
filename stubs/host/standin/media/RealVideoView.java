// Stand-in for the phone's video playback under Robolectric: VideoView keeps its own code (the
// default shadow would only record calls), so it opens a MediaPlayer once its surface exists and
// plays through Robolectric's MediaPlayer, whose sources the test describes (ShadowMediaPlayer
// media info: length, preparing time). Given to a test through @Config(shadows = ...).
package standin.media;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(VideoView.class)
public class RealVideoView extends ShadowSurfaceView {
}
