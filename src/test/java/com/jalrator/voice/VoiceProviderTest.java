package com.jalrator.voice;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.dalmelia.learn.robotcontrolerm.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VoiceProviderTest {

    private final boolean[] composeOver = new boolean[1];

    @Test
    public void packagedClipIsCopiedPlayedAndReported() throws Exception {
        final File clip = new File(Environment.getExternalStorageDirectory(), "avilix_FZXX_RobotControlerM/hitscan.wav");
        // Robolectric's player plays a 300 ms clip for the file copied out of the assets, and nothing else.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return clip.exists() && source.equals(DataSource.toDataSource(clip.getAbsolutePath()))
                        ? new ShadowMediaPlayer.MediaInfo(300, 0) : null;
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VoiceProvider.getInstance().setInitParam(activity, new VoiceProvider.OnReturnVoiceResultListener() {
            @Override public void returnRecognise(String string) { }
            @Override public void returnAnswer(String string) { }
            @Override public void returnFileLoaded(boolean b) { }
            @Override public void returnHaveError(int code) { }
            @Override public void returnComposeOver(boolean b) {
                composeOver[0] = b;
            }
        }, 0);
        VoiceProvider.getInstance().setValues(null, null);
        VoiceProvider.getInstance().allowCompose();

        VoiceProvider.getInstance().startCompose("avilix_FZXX_RobotControlerM", "hitscan.wav");

        assertTrue(AppHost.runUntil(3000, () -> composeOver[0]));
    }
}
