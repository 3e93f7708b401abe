/*
 * Shows one named audio clip as a row with a play/stop button, and plays that clip on a connected
 * robot when the row is tapped. A tap is checked against the connection state, the version fields
 * on MainActivity, the mActionEnable flag and the stored robot model. Models 3 to 6 copy the
 * bundled mp3 to external storage and play it through the connector's robot media player. Models 0
 * to 2 play it on the phone through Player. currentStatus, stop() and playing() keep the button
 * image in step with playback, and broadcasts keep other skill and audio fragments in step with
 * this one. Static helpers build a play-control byte command from a SkillInfo.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.api.RobotMediaPlayer;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.enums.MediaTypeEnum;
import com.dalmelia.apdemo.interfaced.RobotPlayerListener;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.learn.robotcontrolerm.MainActivity;
import com.dalmelia.learn.robotcontrolerm.R;
import com.dalmelia.learn.robotcontrolerm.net.NetMonitor;
import com.dalmelia.learn.robotcontrolerm.utils.Player;
import com.dalmelia.learn.robotcontrolerm.utils.SharedPreferencesUtil;
import com.dalmelia.learn.robotcontrolerm.utils.ToastUtils;
import com.dalmelia.learn.robotcontrolerm.utils.VersionCheckUtil;
import com.ta.utdid2.android.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioFragment extends Fragment {

    /**
     * Actions the Receiver filters on. This fragment broadcasts AudioFragment_Stop itself before
     * it starts playback, so that every other registered AudioFragment that is not on screen
     * resets its button.
     */
    public static final String AudioFragment_Disable = "com.dalmelia.AudioFragment.Disable";
    public static final String AudioFragment_Enable = "com.dalmelia.AudioFragment.Enable";
    public static final String AudioFragment_File_Exist = "com.dalmelia.AudioFragment.FileExit";
    public static final String AudioFragment_No_File = "com.dalmelia.AudioFragment.NoFile";
    public static final String AudioFragment_Play_Finish = "com.dalmelia.AudioFragment.PlayFinish";
    public static final String AudioFragment_Stop = "com.dalmelia.AudioFragment.Stop";
    public static final String AudioFragment_Stop_music = "com.dalmelia.AudioFragment.StopMusic";
    private static final String TAG = "AudioFragment";
    private View menuLayout;
    private TextView audioText;
    private ImageView audioButton;
    private RoundProgressBar loadings;
    /**
     * Holds stop (0) or playing (1), or 2 after loading(). The click handler acts only on 0 and 1,
     * so a tap while the value is 2 does nothing past the checks.
     */
    public int currentStatus;
    public final static int playing = 1;
    public final static int stop = 0;
    public final int Toast_Time = 500;// 提示时间 即现实吐丝的时间
    /**
     * Set by the Disable broadcast and cleared by the Enable broadcast. While false, a tap shows a
     * toast instead of starting or stopping anything.
     */
    public boolean mActionEnable = true;
    /**
     * Created when the fragment is constructed, so its runnables run on that thread's looper. It
     * re-enables the row after a tap and runs the robot player callbacks.
     */
    private Handler handler = new Handler();
    private String mName;
    private String mSrc;
    /**
     * Tracks whether the pager reports this page as visible. The Stop branch of the Receiver
     * resets only pages where it is false, so the page that sent the broadcast keeps its state.
     */
    private boolean isDisplayFragment = false;
    private Receiver receiver;


    /**
     * Arguments are read back in onCreate with "" as the default. src is an asset base name to
     * which ".mp3" is appended, so "hello" plays asset "hello.mp3".
     */
    public static AudioFragment newInstance(String name, String src) {
        AudioFragment fragment = new AudioFragment();
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("src", src);
        fragment.setArguments(bundle);
        return fragment;
    }

    public AudioFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so the fragment has to be created through
        // newInstance rather than the empty constructor alone.
        mName = getArguments().getString("name", "");
        mSrc = getArguments().getString("src", "");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioFragment_No_File);
        intentFilter.addAction(AudioFragment_Play_Finish);
        intentFilter.addAction(AudioFragment_File_Exist);
        intentFilter.addAction(AudioFragment_Disable);
        intentFilter.addAction(AudioFragment_Enable);
        intentFilter.addAction(AudioFragment_Stop);
        intentFilter.addAction(AudioFragment_Stop_music);
        // The receiver is registered on the host activity until this fragment is destroyed.
        getActivity().registerReceiver(receiver = new Receiver(), intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_skill, container, false);
        // Sizes the views once, after layout, when menuLayout has a real width, then removes
        // itself. The text gets 75% of the row width. On tablets the text size is width / 9.25 px
        // and the button side is three times that. For example, a 740 px row gives a 555 px text
        // width, an 80 px text size and a 240 px button. Returning true lets the frame draw.
        getActivity().getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (getActivity() != null) {
                    getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(this);
                    int width = menuLayout.getWidth();
                    Log.d(TAG, "onPreDraw : width = " + width);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) audioText.getLayoutParams();
                    layoutParams.width = (int) (width * 0.75f);
                    audioText.setLayoutParams(layoutParams);

                    if (isTablet(getActivity())) {
                        float size = width * 1.0f / 9.25f;
                        audioText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                        RelativeLayout.LayoutParams layoutParamsButton = (RelativeLayout.LayoutParams) audioButton.getLayoutParams();
                        layoutParamsButton.width = (int) (size * 3);
                        layoutParamsButton.height = (int) (size * 3);
                        audioButton.setLayoutParams(layoutParamsButton);
                    }
                    Log.d(TAG, "onCreateView 13 : audioText = " + audioText.getTextSize());
                    Log.d(TAG, "onCreateView 14 : audioButton = " + audioButton.getWidth() + " ; " + audioButton.getHeight());
                }
                return true;
            }
        });


        // These lookups run before any draw pass, so the fields are set by the time onPreDraw
        // reads them.
        menuLayout = view.findViewById(R.id.menuLayout);
        audioText = (TextView) view.findViewById(R.id.audio_text);
        audioText.setText(mName);
        audioButton = (ImageView) view.findViewById(R.id.audio_button);
        loadings = (RoundProgressBar) view.findViewById(R.id.loadings);
        // On phones the button is half the drawable's intrinsic width, and the progress ring is
        // 60% of the button with a right margin of 20%. For an intrinsic width of 200, the button
        // is 100, the ring is 60 and the margin is 20, so the ring sits (100 - 60) / 2 = 20 px in
        // from each edge of the button.
        if (!isTablet(getActivity())) {
            //adjust image button by resource image width
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) audioButton.getLayoutParams();
            int width = audioButton.getDrawable().getIntrinsicWidth();
            Log.d(TAG, "onCreateView : intrinsicWidth = " + width);
            layoutParams.width = (int) (width * 0.5f);
            layoutParams.height = (int) (width * 0.5f);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            audioButton.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) loadings.getLayoutParams();
            progressParams.width = (int) (width * 0.5f * 0.6f);
            progressParams.height = (int) (width * 0.5f * 0.6f);
            progressParams.setMargins(0, 0, (int) (width * 0.5f * 0.2f), 0);
            progressParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            loadings.setLayoutParams(progressParams);
            Log.d(TAG, "onCreateView 11 : audioText = " + audioText.getTextSize());
            loadings.setRoundWidth(5.0f);
            // setTextSize(float) uses scaled pixels, so this is 8 sp. The pre-draw pass later
            // changes only the text width on phones, not this size.
            audioText.setTextSize(8.0f);
            Log.d(TAG, "onCreateView 12 : audioText = " + audioText.getTextSize());

        }

        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Blocks repeat taps for 300 ms. The runnable restores clickability through the
                // same handler.
                view.setClickable(false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 300);

                // Nothing happens without the TCP keep-alive link except a toast asking to connect
                // first. With the link up, an empty stm32Version or a zero brainVersion makes the
                // tap do nothing silently.
                if (TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()) {
                    if (MainActivity.stm32Version.trim().equals("") || MainActivity.brainVersion == 0) {

                    } else {
                        if (!mActionEnable) {
                            ToastUtils.showToast(AudioFragment.this.getActivity(), "技能正在播放中", Toast_Time);
                        } else {

                            // The model is stored as a string. parseInt throws
                            // NumberFormatException if the stored value is not numeric. Values
                            // outside 0 to 6 fall through both branches, so the tap does nothing.
                            String RobotModel = SharedPreferencesUtil.readString(getActivity(), "RobotModel");
                            if (RobotModel == null) {

                            } else {
                                int currentModelIndex = Integer.parseInt(RobotModel);
                                // Equivalent to 3 <= index <= 6. These models need brainVersion of
                                // at least 500, and a lower value shows a version-too-low toast.
                                if (!(currentModelIndex < 3 || currentModelIndex > 6)) {
                                    if (MainActivity.brainVersion == 0) {
                                        return;
                                    }
                                    if (MainActivity.brainVersion < 500) {
                                        ToastUtils.showToast(getActivity(), "机器人版本过低", Toast_Time);
                                        return;
                                    }
                                    // Start path for the robot player. It stops anything already
                                    // playing on the robot, tells the other audio fragments to
                                    // reset, copies the asset to storage and installs the listener
                                    // before play is called. This way onEnd and onError always
                                    // find a listener for this clip.
                                    if (currentStatus == stop) {
                                        RobotMediaPlayer robotMediaPlayer = DalmeliaConnector.getConnector().getRobotMediaPlayer();
                                        robotMediaPlayer.stop();
                                        getActivity().sendBroadcast(new Intent(AudioFragment.AudioFragment_Stop));
                                        // Returns null if the storage directory cannot be created.
                                        // The value is passed to play unchanged.
                                        String strMp3Name = getAssetsCacheFile(getContext(), "avilix_FZXX_RobotControlerM", mSrc + ".mp3");
                                        MainActivity.Action_Type = 0;
                                        robotMediaPlayer.setRobotPlayerListener(new RobotPlayerListener() {
                                            @Override
                                            public void onStart(int index) {
                                                LogMgr.d("MyMsg", "playlistener的onstart:" + index);
                                            }

                                            @Override
                                            public void onFileNotExist() {
                                                LogMgr.d("MyMsg", "onFileNotExist");
                                            }

                                            @Override
                                            public void onProgress(int index) {
                                                LogMgr.d("MyMsg", "onProgress:" + index);
                                            }

                                            @Override
                                            public void onPause() {
                                                LogMgr.d("MyMsg", "onPause");
                                            }

                                            @Override
                                            public void onContinue() {
                                                LogMgr.d("MyMsg", "onContinue");
                                            }

                                            @Override
                                            public void onStop() {
                                                LogMgr.d("MyMsg", "onStop");

                                            }

                                            @Override
                                            public void onTransforStart() {

                                            }

                                            @Override
                                            public void onTransforSuccess() {

                                            }

                                            @Override
                                            public void onEnd() {
                                                LogMgr.d("MyMsg", "onEnd");
                                                // This is posted to the handler so that stop() and
                                                // the broadcast touch the views on the handler's
                                                // thread, while the fragment is still attached.
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (getActivity() != null) {
                                                            stop();
                                                            getActivity().sendBroadcast(new Intent("com.dalmelia.SkillFragment.Enable"));
                                                        }
                                                    }
                                                });
                                            }

                                            // Handled exactly like onEnd: the button is reset and
                                            // the skill fragments are re-enabled, but only while
                                            // the fragment still has an activity.
                                            @Override
                                            public void onError(int errorCode, String errorDesc) {
                                                LogMgr.d("MyMsg", "onError");
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (getActivity() != null) {
                                                            stop();
                                                            getActivity().sendBroadcast(new Intent("com.dalmelia.SkillFragment.Enable"));
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                        // Playback starts 50 ms after the stop() call above, on
                                        // the handler's thread. The skill fragments are disabled
                                        // and the button switches to its stop image in the same
                                        // runnable, so the UI changes only when play is issued.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                robotMediaPlayer.play(MediaTypeEnum.MEDIA_AUDIO, "upload", strMp3Name);
                                                getActivity().sendBroadcast(new Intent("com.dalmelia.SkillFragment.Disable"));
                                                playing();
                                            }
                                        }, 50);
                                        return;
                                    }
                                    // A second tap while playing stops the robot player directly
                                    // and resets the UI here, without waiting for the listener's
                                    // onStop.
                                    if (currentStatus == playing) {
                                        RobotMediaPlayer robotMediaPlayer = DalmeliaConnector.getConnector().getRobotMediaPlayer();
                                        robotMediaPlayer.stop();
                                        stop();
                                        getActivity().sendBroadcast(new Intent("com.dalmelia.SkillFragment.Enable"));
                                        return;
                                    }
                                } else if (currentModelIndex >= 0 && currentModelIndex <= 2) {
                                    // Phone playback for models 0 to 2 needs a known stm32
                                    // version. VersionComparison returning true against the fixed
                                    // minimum for the model means the robot is too old, and a
                                    // toast is shown.
                                    if (MainActivity.stm32Version.trim().equals("")) {
                                        return;
                                    }
                                    if (currentModelIndex == 0) {
                                        if (VersionCheckUtil.VersionComparison("01.0C.00.20", MainActivity.stm32Version)) {
                                            ToastUtils.showToast(getActivity(), "机器人版本过低", Toast_Time);
                                            return;
                                        }
                                    } else if (currentModelIndex >= 1 && currentModelIndex <= 2) {
                                        if (VersionCheckUtil.VersionComparison("01.4C.00.11", MainActivity.stm32Version)) {
                                            ToastUtils.showToast(getActivity(), "机器人版本过低", Toast_Time);
                                            return;
                                        }
                                    }

                                    // Broadcasts Stop first so other pages reset. It then starts
                                    // the local player, whose onCompletion callback restores this
                                    // row and re-enables the skill fragments, and marks this row
                                    // as playing.
                                    if (currentStatus == stop) {
                                        getActivity().sendBroadcast(new Intent(AudioFragment_Stop));
                                        Player.getInstance(getActivity()).playSoundFile(mSrc + ".mp3", new Player.PlaySoundListener() {
                                            @Override
                                            public void onCompletion() {
                                                stop();
                                                getActivity().sendBroadcast(new Intent("com.dalmelia.SkillFragment.Enable"));
                                            }
                                        });
                                        getActivity().sendBroadcast(new Intent("com.dalmelia.SkillFragment.Disable"));
                                        playing();
                                        return;
                                    }
                                    // Stops the local Player and resets the row, mirroring the
                                    // robot-side stop path above.
                                    if (currentStatus == playing) {
                                        Player.getInstance(getActivity()).stop();
                                        stop();
                                        getActivity().sendBroadcast(new Intent("com.dalmelia.SkillFragment.Enable"));
                                        return;
                                    }

                                }
                            }
                        }
                    }
                } else {
                    ToastUtils.showToast(getActivity(), "请先连接机器人", Toast_Time);
                }
            }
        });
        return view;
    }


    /**
     * Keeps only the size bits of screenLayout. Large and xlarge both compare at or above
     * SCREENLAYOUT_SIZE_LARGE, so both count as tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Sends an empty payload over UDP to the robot address held by ScanQRAsyncTask. SERVER_PORT is
     * used for both port arguments, and the connection type and trailing numbers are passed as
     * given.
     */
    public static void sendStopOrderToRobot() {
        byte[] b = {};
        Log.d("msh", "停止命令");
        UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(), NetMonitor.SERVER_PORT, NetMonitor.SERVER_PORT, b,
                ScanQRAsyncTask.getAsyncTask().getType(), 2, 3, 1);
    }

    /**
     * Resets the button and status. It needs onCreateView to have run (audioButton set) and a
     * MainActivity host. The colour mode view restarts only when ColorPickerViewControler.position
     * is -1 or 12 or more.
     */
    public void stop() {
        audioButton.setImageResource(R.drawable.playing);
        currentStatus = stop;
        if (ColorPickerViewControler.position == -1 || ColorPickerViewControler.position >= 12) {
            ((MainActivity) getActivity()).colorModeView.start();
        }
    }

    /**
     * Shows the progress ring from 0 and sets status 2. playing() is what hides the ring again.
     */
    public void loading() {
        audioButton.setImageResource(R.drawable.loadinggb);
        loadings.setVisibility(View.VISIBLE);
        loadings.setProgress(0);
        currentStatus = 2;
    }

    /**
     * Stops playback by simulating a tap, so it runs the same stop branch as the user would,
     * broadcasts included. It does nothing unless the row is playing and the view exists.
     */
    public void stopMusic() {
        Log.d("AAA", "stopMusic : 111");
        if (currentStatus == playing) {
            Log.d("AAA", "stopMusic : 222");
            if (menuLayout != null) {
                Log.d("AAA", "stopMusic : 333");
                menuLayout.performClick();
            }
        }
    }

    /**
     * Switches the button to its stop image, marks the row as playing and hides the progress ring
     * left by loading().
     */
    public void playing() {
        audioButton.setImageResource(R.drawable.stop);
        currentStatus = playing;
        loadings.setVisibility(View.GONE);
    }

    /**
     * Non-static inner class, so each instance needs an enclosing AudioFragment. binName is a base
     * name without ".bin", and videoName is a full file name with its extension.
     */
    public class SkillInfo {
        public String binName;
        public String videoName;

        public String getBinName() {
            return binName;
        }

        public void setBinName(String binName) {
            this.binName = binName;
        }

        public String getVideoName() {
            return videoName;
        }

        public void setVideoName(String videoName) {
            this.videoName = videoName;
        }
    }

    /**
     * Layout: byte 0 is 4, byte 1 is 2, byte 2 is the repeat count 0, bytes 3 and 4 are
     * intToBytes(0), then the play name in the platform default charset. A 9-byte name gives a
     * 14-byte array. The name must be non-null, or getBytes throws.
     */
    public static byte[] commandData(SkillInfo bean) {
        byte action = selectorAction(bean);

        String playName = playFileName(bean);
        Log.i("MyMsg", "播放控制命令的数据位" + "--" + "fileName:" + playName);
        byte repeat = (byte) 0;
        byte[] num = intToBytes(0);
        byte[] playNameByte = playName.getBytes();
        byte[] data = new byte[5 + playNameByte.length];

        data[0] = 4;//播放控制
        data[1] = 2;//声音
        data[2] = repeat;
        System.arraycopy(num, 0, data, 3, num.length);//播放样式
        System.arraycopy(playNameByte, 0, data, 5, playNameByte.length);//播放文件
        return data;
    }

    /**
     * int到byte[]
     */
    public static byte[] intToBytes(int i) {
        // Keeps only the low 16 bits, high byte first. 0x1234 gives {0x12, 0x34}, and 70000
        // (0x11170) gives {0x11, 0x70} because the top bits are dropped.
        byte[] result = new byte[2];
        result[0] = (byte) ((i >> 8) & 0xFF);
        result[1] = (byte) (i & 0xFF);
        return result;
    }


    /**
     * Maps the file extension to a code: 1 for a null or unmatched name, 4 or 5 for video
     * extensions, and 2 or 3 for audio ones, taking the second of each pair when the bin_name !=
     * "" test holds. For example, bin "dance" with video "dance.mp4" gives bin_name "dance.bin",
     * fails every earlier test and returns 5.
     */
    public static byte selectorAction(SkillInfo bean) {
        int result = 1;
        String bin_name = bean.getBinName() + ".bin";
        String videoName = bean.getVideoName();
        if (null == videoName) {
            result = 1;
        } else {
            if (videoName == "" && bin_name != "") {
                result = 1;
            } else if (videoName.endsWith(".avi") && bin_name == "") {
                result = 4;
            } else if (videoName.endsWith(".avi") && bin_name != "") {
                result = 5;
            } else if (videoName.endsWith(".rm") && bin_name == "") {
                result = 4;
            } else if (videoName.endsWith(".rm") && bin_name != "") {
                result = 5;
            } else if (videoName.endsWith(".rmvb") && bin_name == "") {
                result = 4;
            } else if (videoName.endsWith(".rmvb") && bin_name != "") {
                result = 5;
            } else if (videoName.endsWith(".mpeg") && bin_name == "") {
                result = 4;
            } else if (videoName.endsWith(".mpeg") && bin_name != "") {
                result = 5;
            } else if (videoName.endsWith(".mp4") && bin_name == "") {
                result = 4;
            } else if (videoName.endsWith(".mp4") && bin_name != "") {
                result = 5;
            } else if (videoName.endsWith(".3gp") && bin_name == "") {
                result = 4;
            } else if (videoName.endsWith(".3gp") && bin_name != "") {
                result = 5;
            } else if (videoName.endsWith(".flv") && bin_name == "") {
                result = 4;
            } else if (videoName.endsWith(".flv") && bin_name != "") {
                result = 5;
            } else if (videoName.endsWith(".wmv") && bin_name == "") {
                result = 4;
            } else if (videoName.endsWith(".wmv") && bin_name != "") {
                result = 5;
            } else if (videoName.endsWith(".3gp2") && bin_name == "") {
                result = 4;
            } else if (videoName.endsWith(".3gp2") && bin_name != "") {
                result = 5;
            } else if (videoName.endsWith(".asf") && bin_name == "") {
                result = 4;
            } else if (videoName.endsWith(".asf") && bin_name != "") {
                result = 5;
            } else if (videoName.endsWith(".mpeg1") && bin_name == "") {
                result = 4;
            } else if (videoName.endsWith(".mpeg1") && bin_name != "") {
                result = 5;
            } else if (videoName.endsWith(".mpeg2") && bin_name == "") {
                result = 4;
            } else if (videoName.endsWith(".mpeg2") && bin_name != "") {
                result = 5;
            } else if (videoName.endsWith(".mpeg3") && bin_name == "") {
                result = 4;
            } else if (videoName.endsWith(".mpeg3") && bin_name != "") {
                result = 5;
            } else if (videoName.endsWith(".mpeg4") && bin_name == "") {
                result = 4;
            } else if (videoName.endsWith(".mpeg4") && bin_name != "") {
                result = 5;
            } else if (videoName.endsWith(".h264") && bin_name == "") {
                result = 4;
            } else if (videoName.endsWith(".h264") && bin_name != "") {
                result = 5;
            } else if (videoName.endsWith(".flv1") && bin_name == "") {
                result = 4;
            } else if (videoName.endsWith(".flv1") && bin_name != "") {
                result = 5;
            } else if (videoName.endsWith(".wav") && bin_name == "") {
                result = 2;
            } else if (videoName.endsWith(".wav") && bin_name != "") {
                result = 3;
            } else if (videoName.endsWith(".mp3") && bin_name == "") {
                result = 2;
            } else if (videoName.endsWith(".mp3") && bin_name != "") {
                result = 3;
            } else if (videoName.endsWith(".wma") && bin_name == "") {
                result = 2;
            } else if (videoName.endsWith(".wma") && bin_name != "") {
                result = 3;
            } else if (videoName.endsWith(".aac") && bin_name == "") {
                result = 2;
            } else if (videoName.endsWith(".aac") && bin_name != "") {
                result = 3;
            } else if (videoName.endsWith(".m4a") && bin_name == "") {
                result = 2;
            } else if (videoName.endsWith(".m4a") && bin_name != "") {
                result = 3;
            } else if (videoName.endsWith(".ogg") && bin_name == "") {
                result = 2;
            } else if (videoName.endsWith(".ogg") && bin_name != "") {
                result = 3;
            } else if (videoName.endsWith(".ape") && bin_name == "") {
                result = 2;
            } else if (videoName.endsWith(".ape") && bin_name != "") {
                result = 3;
            } else if (videoName.endsWith(".ac3") && bin_name == "") {
                result = 2;
            } else if (videoName.endsWith(".ac3") && bin_name != "") {
                result = 3;
            } else if (videoName.endsWith(".rma") && bin_name == "") {
                result = 2;
            } else if (videoName.endsWith(".rma") && bin_name != "") {
                result = 3;
            }
        }
        return (byte) result;
    }

    /**
     * A null or empty video name falls back to the bin name plus ".mp3". The last four characters
     * are then cut off as the extension, so a name shorter than four characters makes substring
     * throw. For example, bin "walk" with no video gives "walk\walk.bin&walk.mp3".
     */
    public static String playFileName(SkillInfo bean) {
        String result = null;
        String videoName = bean.getVideoName();
        if (StringUtils.isEmpty(videoName)) {
            videoName = bean.getBinName() + ".mp3";
        }
        String baseName = videoName.substring(0, videoName.length() - 4);
        // The ".bin" suffix is always appended, so bin_name is at least four characters long even
        // when binName is empty.
        String bin_name = bean.getBinName() + ".bin";
        if (videoName.length() == 0 && bin_name.length() != 0) {
            result = baseName + "\\" + bin_name;
        } else if (videoName.length() != 0 && bin_name.length() == 0) {
            result = baseName + "\\" + videoName;
        } else if (videoName.length() != 0 && bin_name.length() != 0) {
            result = baseName + "\\" + bin_name + "&" + videoName;
        }
        return result;
    }


    /**
     * Handles the broadcast actions registered in onCreate. Play_Finish is tested in its own if,
     * and the else-if chain that follows matches none of its branches for that action.
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(AudioFragment_Play_Finish)) {

                // Play_Finish resets the row and re-enables the skill fragments only if this row
                // is playing, so idle pages ignore it.
                if (getActivity() != null) {
                    if (currentStatus == playing) {
                        stop();
                        getActivity().sendBroadcast(new Intent("com.dalmelia.SkillFragment.Enable"));
                    }
                }
            }
            if (intent.getAction().equals(AudioFragment_Disable)) {
                {
                    mActionEnable = false;
                }
            } else if (intent.getAction().equals(AudioFragment_Enable)) {
                {
                    mActionEnable = true;
                }
            } else if (intent.getAction().equals(AudioFragment_Stop)) {
                if (getActivity() != null) {
                    // Only pages the user is not looking at are reset, which keeps the page that
                    // sent Stop from cancelling its own start.
                    if (!isDisplayFragment) {
                        if (currentStatus == playing) {
                            stop();
                        }
                    }
                }
            } else if (intent.getAction().equals(AudioFragment_Stop_music)) {
                Log.d("AAA", "onReceive : ");
                // Reaches stopMusic, which simulates a tap on a playing row, so the robot or local
                // player is stopped through the click handler.
                stopMusic();
            }
        }
    }

    /**
     * The source is read from the root of the app's assets and the target is external storage root
     * / dir / assetsDataName. The caller gets the absolute path even when the copy failed and the
     * file was deleted.
     */
    private String getAssetsCacheFile(Context context, String dir, String assetsDataName) {

        // The asset is copied to external storage every time, overwriting any earlier copy. The
        // method returns null only if the directory cannot be created; a failed copy is deleted.
        File cacheFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + dir, assetsDataName);
        if (!cacheFile.getParentFile().exists()) {
            System.out.println("目标文件所在目录不存在，准备创建它！");
            if (!cacheFile.getParentFile().mkdirs()) {
                System.out.println("创建目标文件所在目录失败！");
                return null;
            }
        }
        try {

            InputStream inStream = context.getAssets().open(assetsDataName);
            try {

                FileOutputStream outStream = new FileOutputStream(cacheFile);
                try {

                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at end of stream, which ends the loop. A 1 KB buffer keeps
                    // memory use flat for large clips.
                    while ((length = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, length);
                    }
                } finally {
                    // Both finally blocks close the output stream before the input stream, so each
                    // stream is closed even when a read or write throws.
                    outStream.close();
                }
            } finally {
                inStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            cacheFile.delete();
        }

        return cacheFile.getAbsolutePath();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. The activity is still attached during
        // onDestroy, so getActivity() is non-null here.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The pager calls this when it shows or leaves the page. isDisplayFragment only drops to false
     * after having been true, and that flag decides whether a Stop broadcast resets this page.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            isDisplayFragment = true;
        } else {
            if (isDisplayFragment) {
                isDisplayFragment = false;
                if (TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()) {
                    if (getActivity() != null) {
                        if (mActionEnable) {
                            String RobotModel = SharedPreferencesUtil.readString(getActivity(), "RobotModel");
                            if (RobotModel != null) {
                                // Throws NumberFormatException if the stored model is not numeric,
                                // as in the click handler.
                                Integer.parseInt(RobotModel);
                            }
                        }
                    }
                }
            }
        }
    }


}
