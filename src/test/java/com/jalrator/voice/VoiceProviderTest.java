/*
 * Drives the VoiceProvider singleton through a listener that records answers, error codes and each
 * compose result. It checks the play, stop, failure, synthesis, recognition, grammar and question
 * paths. setUp makes Robolectric's player know only two files: the clip copied out of the assets
 * and the synthesised wav. It then hands the listener and a bare Activity to setInitParam and
 * calls setValues(null, null) and allowCompose. Because the provider is a singleton, setUp runs
 * this again before each test, so the callbacks fill that test's lists.
 */
package com.jalrator.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.dalmelia.learn.robotcontrolerm.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceProviderTest {

    /** What each returnComposeOver said: true when the sound played to its end */
    private final List<Boolean> composeOver = new ArrayList<>();
    /**
     * Codes passed to returnHaveError, in order.
     */
    private final List<Integer> errors = new ArrayList<>();
    /**
     * Strings passed to returnAnswer, in order.
     */
    private final List<String> answers = new ArrayList<>();
    /**
     * Where the clip lands when startCompose copies it out of the assets into the folder named by
     * its first argument.
     */
    private final File clip = new File(Environment.getExternalStorageDirectory(), "avilix_FZXX_RobotControlerM/hitscan.wav");
    /**
     * Where synthesised text is written; one test turns the mscSoul folder into a plain file so
     * that this write fails.
     */
    private final File composed = new File(Environment.getExternalStorageDirectory(), "mscSoul/changeansw.wav");

    @Before
    public void setUp() {
        // Robolectric's player plays a 300 ms clip for the file copied out of the assets and for the
        // synthesised, processed text once they exist, and nothing else.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // file.exists() is checked on each call, so a source is known only once the
                // provider has written that file; any other source gets null.
                for (File file : new File[]{clip, composed}) {
                    if (file.exists() && source.equals(DataSource.toDataSource(file.getAbsolutePath()))) {
                        return new ShadowMediaPlayer.MediaInfo(300, 0);
                    }
                }
                return null;
            }
        });
        // setup() takes the bare Activity through create, start and resume, so it serves as a live
        // context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VoiceProvider.getInstance().setInitParam(activity, new VoiceProvider.OnReturnVoiceResultListener() {
            @Override public void returnRecognise(String string) { }
            @Override public void returnAnswer(String string) {
                answers.add(string);
            }
            @Override public void returnFileLoaded(boolean b) { }
            @Override public void returnHaveError(int code) {
                errors.add(code);
            }
            @Override public void returnComposeOver(boolean b) {
                composeOver.add(b);
            }
        }, 0);
        VoiceProvider.getInstance().setValues(null, null);
        VoiceProvider.getInstance().allowCompose();
    }

    @Test
    public void packagedClipIsCopiedPlayedAndReported() throws Exception {
        VoiceProvider.getInstance().startCompose("avilix_FZXX_RobotControlerM", "hitscan.wav");

        // A true result means the clip was copied, prepared and played to the end of its 300 ms.
        assertTrue(AppHost.runUntil(3000, () -> composeOver.contains(true)));
    }

    @Test
    public void aClipStoppedWhileItPreparesDoesNotStart() throws Exception {
        VoiceProvider.getInstance().startCompose("avilix_FZXX_RobotControlerM", "hitscan.wav");
        // stopCompose comes before any runUntil lets the prepare go on, so the clip must never
        // start and no result may be reported.
        VoiceProvider.getInstance().stopCompose();
        // This waits a full second rather than for a condition, since the check is that nothing
        // arrives.
        AppHost.run(1000);
        assertTrue(composeOver.isEmpty());
    }

    @Test
    public void aClipThatCannotBeOpenedAndAFailedSynthesisAreReportedAsNotPlayed() throws Exception {
        VoiceProvider.getInstance().startCompose("avilix_FZXX_RobotControlerM", "missing.wav");
        // equals compares the whole list, so exactly one false and no true must be reported.
        assertTrue(AppHost.runUntil(2000, () -> composeOver.equals(Arrays.asList(false))));
        // No folder for the synthesised file: a plain file stands in its place
        assertTrue(new File(Environment.getExternalStorageDirectory(), "mscSoul").createNewFile());
        VoiceProvider.getInstance().startCompose("hello");
        // The failed synthesis adds a second false and nothing else.
        assertTrue(AppHost.runUntil(2000, () -> composeOver.equals(Arrays.asList(false, false))));
    }

    @Test
    public void textIsSynthesisedProcessedPlayedAndReported() throws Exception {
        VoiceProvider.getInstance().startCompose("hello");

        assertTrue(AppHost.runUntil(3000, () -> composeOver.contains(true)));
        // length() is 0 for a missing file, so this also shows that the processed wav was written.
        assertTrue(composed.length() > 44);
    }

    @Test
    public void recognitionWithoutResultReportsTheErrorAndCanStartAgain() throws Exception {
        VoiceProvider.getInstance().setRecogniseParam();
        VoiceProvider.getInstance().startRecognise();
        // The recognition gives no result, so the provider reports an error, which ends the
        // session.
        assertTrue(AppHost.runUntil(2000, () -> errors.size() == 1));
        // The error ends the session, so the next start listens again.
        VoiceProvider.getInstance().startRecognise();
        assertTrue(AppHost.runUntil(2000, () -> errors.size() == 2));
        // Only the second error's code is checked; the first error is only counted.
        assertEquals(20005, (int) errors.get(1));
    }

    @Test
    public void grammarFileFromTheAssetsGoesToTheRecogniser() {
        VoiceProvider.getInstance().addLocalBnfFile("call.bnf");
        // voiceRecognise and mContent are private and are read by reflection, so renaming either
        // field breaks this test when it runs, not when it compiles.
        Object recognise = ReflectionHelpers.getField(VoiceProvider.getInstance(), "voiceRecognise");
        String lexicon = ReflectionHelpers.getField(recognise, "mContent");
        // The lexicon is the assert message, so a failure shows what the recogniser got.
        assertTrue(lexicon, lexicon.startsWith("#BNF") && lexicon.contains("!grammar call;"));
    }

    @Test
    public void questionReachesTheAnswerCallback() throws Exception {
        VoiceProvider.getInstance().setKnowledge("how are you");

        // The question must produce exactly one returnAnswer call within 2 s.
        assertTrue(AppHost.runUntil(2000, () -> answers.size() == 1));
    }
}
