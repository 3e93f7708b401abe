/*
 * Shows a robot's camera feed and turns it on or off from a light button, by a path onClick picks
 * from MainActivity.brainVersion. At or above RTSP_BRAIN_VERSION it sends a UDP turn-on packet,
 * then LibVLC plays an RTSP stream onto a SurfaceView, with player events in mVlcHandler and size
 * reports routed via mHandler to changeSurfaceSize. Below it, it sends Command.videoByte and
 * starts a GetCameraRunnable whose COMPLETED messages carry image bytes that holderHandler
 * decodes, rotates and shows in an ImageView. Both paths share showLightStatus, isOpenCamera and
 * the static GetCameraRunnable flags, and disable the button on a tap until a delayed post
 * re-enables it.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.learn.robotcontrolerm.MainActivity;
import com.dalmelia.learn.robotcontrolerm.R;
import com.dalmelia.learn.robotcontrolerm.common.Command;
import com.dalmelia.learn.robotcontrolerm.net.GetCameraRunnable;
import com.dalmelia.learn.robotcontrolerm.net.NetMonitor;
import com.dalmelia.learn.robotcontrolerm.net.SendUdp;
import com.dalmelia.learn.robotcontrolerm.utils.LayoutInflaterManager;
import com.dalmelia.learn.robotcontrolerm.utils.ProtocolUtils;
import com.dalmelia.learn.robotcontrolerm.utils.ScreenUtil;

import java.util.Arrays;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.vlc.util.VLCInstance;

public class CameraControler extends FrameLayout implements View.OnClickListener,
        SurfaceHolder.Callback, IVideoPlayer{
    /**
     * Button the user taps; onClick disables it and each open or close path re-enables it from a
     * delayed post on handler, so a second tap cannot start overlapping requests.
     */
    private ImageView showlight;
    private ImageView showFrame;
    private ImageView surfaceOld;
    private View view;
    /**
     * True while the camera counts as on; onClick reads it to choose between closing and opening.
     * Being volatile, a write on one thread is seen by a read on any other.
     */
    public volatile boolean showLightStatus;
    private int height, width;
    private boolean isAdjust;
    boolean isLoop;
    private View surfaceLayout;
    //服务器版本号
    public static final int RTSP_BRAIN_VERSION = 10007;
    private static final int lowSpeed = 20;
    private static final int mediumSpeed = 50;
    private static final int slow = 1;
    private static final int general = 0;
    /**
     * The only message code holderHandler acts on; any other what value falls through and is
     * ignored.
     */
    private static final int COMPLETED = 8899;
    /**
     * Set when an open request starts; the old path's first COMPLETED frame sees it, switches the
     * UI to on once and clears it so later frames skip that step.
     */
    private boolean isOpenCamera;
    public GetCameraRunnable run;
    /**
     * Receives frames for surfaceOld; built in init, so it handles messages on the thread that
     * constructed this view.
     */
    private holderHandler mHandlerOld;
    Runnable runnable;
    private String TAG = CameraControler.class.getName();
    public CameraControler(Context context) {
        super(context);
        init();
    }
    public CameraControler(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public boolean getShowLightStatus() {
        return showLightStatus;
    }
    // 视频播放
    private SurfaceView surface;
    private View mLoadingView;
    /**
     * Set by setSurfaceSize, and by surfaceChanged with the surface's own size whenever that width
     * is above zero, so whichever ran last decides what changeSurfaceSize uses.
     */
    private int mVideoHeight;
    private int mVideoWidth;
    private int mVideoVisibleHeight;
    private int mVideoVisibleWidth;
    private int mSarNum;
    private int mSarDen;
    private LibVLC mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    private int currentRtspMode;

    /**
     * The SurfaceView's laid-out size from the pre-draw listener; surfaceWidth is the target width
     * for SURFACE_ORIGINAL scaling and stays 0 until that listener has run.
     */
    private int surfaceWidth, surfaceHeight;

    private int mediumNum = 0;

    // 处理VLC播放器事件
    private Handler mVlcHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.getData() != null) {
                switch (msg.getData().getInt("event")) {
                    case EventHandler.MediaPlayerBuffering:
                        showLoading();
                        break;

                    case EventHandler.MediaPlayerPlaying:
                        // Removing any pending BUFFER_END before sending leaves at most one
                        // queued, however many playing events arrive.
                        mHandler.removeMessages(HANDLER_BUFFER_END);
                        mHandler.sendEmptyMessage(HANDLER_BUFFER_END);
                        if (currentRtspMode == 0) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                }
                            }, 1000);
                        }
                        break;

                    case EventHandler.MediaPlayerStopped:
                        hideLoading();
                        break;

                    // Shows a toast and then runs showOff, which resets the button and frame
                    // images and sends the turn-off packet through clearSurface.
                    case 266:
                        Toast.makeText(getContext(), "连接摄像头失败，请重新再试", Toast.LENGTH_SHORT).show();
                        showOff();
                        break;

                    case 268:
                        hideLoading();
                        break;

                    default:
                        break;
                }
            }
        }
    };

    boolean isOnce = true;

    /**
     * Built with no Looper argument, so it posts to the thread that constructed this view; the
     * worker threads in the open and close methods use it to get back there before touching views.
     */
    Handler handler = new Handler();
    private static final int HANDLER_BUFFER_START = 1;
    private static final int HANDLER_BUFFER_END = 2;
    private static final int HANDLER_SURFACE_SIZE = 3;
    /**
     * Carries loading and resize work onto its own thread, so setSurfaceSize and the VLC event
     * handler only need to send a message code.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_BUFFER_START:
                    showLoading();
                    break;
                case HANDLER_BUFFER_END:
                    hideLoading();
                    break;

                case HANDLER_SURFACE_SIZE:
                    changeSurfaceSize();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Only read by changeSurfaceSize and never reassigned in this class, so that method takes the
     * SURFACE_ORIGINAL branch.
     */
    private int mCurrentSize = SURFACE_ORIGINAL;
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_HORIZONTAL = 1;
    private static final int SURFACE_FIT_VERTICAL = 2;
    private static final int SURFACE_FILL = 3;
    private static final int SURFACE_16_9 = 4;
    private static final int SURFACE_4_3 = 5;
    private static final int SURFACE_ORIGINAL = 6;
    int i = 1;

    public void showLoading() {
        mLoadingView.setVisibility(VISIBLE);
    }

    public void hideLoading() {
        mLoadingView.setVisibility(GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reuses the last stored video size and aspect values so the surface is sized again for
        // the new screen dimensions.
        setSurfaceSize(mVideoWidth, mVideoHeight, mVideoVisibleWidth, mVideoVisibleHeight, mSarNum, mSarDen);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
        mVideoHeight = height;
        mVideoWidth = width;
        mVideoVisibleHeight = visible_height;
        mVideoVisibleWidth = visible_width;
        mSarNum = sar_num;
        mSarDen = sar_den;
        mHandler.removeMessages(HANDLER_SURFACE_SIZE);
        mHandler.sendEmptyMessage(HANDLER_SURFACE_SIZE);
    }

    /**
     * Picks a display size for the SurfaceView from the screen size and mCurrentSize. Best fit
     * with a 1080x1920 screen (dar 0.5625) and 640x480 video (ratio 1.333): dar is smaller, so dh
     * = 1080 / 1.333 = 810 and dw stays 1080. SURFACE_FILL keeps the full screen size.
     */
    private void changeSurfaceSize() {
        // get screen size
        int dw = ScreenUtil.getScreenWidthPixels(getContext());
        int dh = ScreenUtil.getScreenHeightPixels(getContext());

        double ar;
        float density;

        double dar = (double) dw / (double) dh;
        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                if (dar < ((double) mVideoWidth / (double) mVideoHeight))
                    dh = (int) ((double) dw / ((double) mVideoWidth / (double) mVideoHeight));
                else
                    dw = (int) ((double) dh * ((double) mVideoWidth / (double) mVideoHeight));
                break;
            case SURFACE_FIT_HORIZONTAL:
                dh = (int) ((double) dw / ((double) mVideoWidth / (double) mVideoHeight));
                break;
            case SURFACE_FIT_VERTICAL:
                dw = (int) ((double) dh * ((double) mVideoWidth / (double) mVideoHeight));
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = (int) ((double) dw / ar);
                else
                    dw = (int) ((double) dh * ar);
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = (int) ((double) dw / ar);
                else
                    dw = (int) ((double) dh * ar);
                break;
            case SURFACE_FILL:
                break;
            // Ignores the screen size and scales the video to surfaceWidth: with surfaceWidth 993
            // and 640x480 video, density is about 1.5516, giving dh 744 and dw about 993.
            case SURFACE_ORIGINAL:
                density = (float) surfaceWidth / (float) mVideoWidth;
                dh = (int) ((float) mVideoHeight * density);
                dw = (int) ((float) mVideoWidth * density);
                break;
        }

        // force surface buffer size
        mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

        // set display size
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        lp.width = dw;
        lp.height = dh;
        surface.setLayoutParams(lp);
        surface.invalidate();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) {
            mMediaPlayer.attachSurface(holder.getSurface(), this);
        }

        // A width of zero leaves the stored video size alone; any positive width replaces both
        // stored dimensions with the surface's, which the next changeSurfaceSize uses.
        if (width > 0) {
            mVideoHeight = height;
            mVideoWidth = width;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Canvas canvas = holder.lockCanvas();
        canvas.drawColor(Color.BLACK);
        holder.unlockCanvasAndPost(canvas);

        if (mMediaPlayer != null) {
            mSurfaceHolder = holder;
            mMediaPlayer.attachSurface(holder.getSurface(), this);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaching keeps LibVLC from drawing into a surface that is going away; surfaceCreated
        // attaches it again.
        if (mMediaPlayer != null) {
            mMediaPlayer.detachSurface();
        }
    }

    /**
     * Fetches the shared LibVLC instance, hooks this view to the SurfaceView's holder and
     * registers mVlcHandler for player events. If the instance fails, mMediaPlayer stays null and
     * every later player call in this class checks for that. getContext() must be an Activity, or
     * the cast that sets the volume stream throws ClassCastException.
     */
    public void rtspInit() {
        try {
            // Create a new media player
            mMediaPlayer = VLCInstance.getLibVlcInstance(getContext().getApplicationContext());
        } catch (LibVlcException e) {
            e.printStackTrace();
        }
        mSurfaceHolder = surface.getHolder();
        mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
        mSurfaceHolder.addCallback(this);

        // Without a video library the view still builds; the RTSP camera then shows nothing.
        if (mMediaPlayer != null) {
            mMediaPlayer.eventVideoPlayerActivityCreated(true);
        }
        EventHandler.getInstance().addHandler(mVlcHandler);
        ((Activity) getContext()).setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 保持屏幕常亮
        surface.setKeepScreenOn(true);
    }

    /**
     * Inflates the camera layout and finds its views before rtspInit, which needs surface already
     * set. Sizes that depend on this view's width go to a one-shot pre-draw listener, since
     * getWidth() is still 0 during construction.
     */
    private void init() {
        view = LayoutInflaterManager.getLayout(getContext(), R.layout.layout_camera, null, false);
        this.addView(view);
        showlight = (ImageView) view.findViewById(R.id.showlight);
        showFrame = (ImageView) view.findViewById(R.id.showframe);
        // 摄像头相关旧版相机
        surface = (SurfaceView) view.findViewById(R.id.surface);
        surfaceOld = (ImageView) view.findViewById(R.id.surfaceOld);
        surfaceLayout = view.findViewById(R.id.surfacelayout);
        mLoadingView = findViewById(R.id.video_loading);
        mHandlerOld = new holderHandler(surfaceOld);
        // Removes itself on the first call, so sizes are computed once and a later change in this
        // view's width does not redo them. With width 1080: showlight is 270 wide with top margin
        // -32, and each surface area is 993 by 756 with top margin 54 and right margin 10.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {

                getViewTreeObserver().removeOnPreDrawListener(this);
                width = getWidth();
                height = getHeight();
                // 打开，关闭摄像头
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) showlight.getLayoutParams();
                params.width = (int) (width * 0.25f);
                params.topMargin = -(int) (width * 0.03f);
                showlight.setLayoutParams(params);
                // 旧相机用
                RelativeLayout.LayoutParams surfaceLayoutparamsOld = (RelativeLayout.LayoutParams) surfaceOld.getLayoutParams();
                surfaceLayoutparamsOld.width = (int) (width * 0.92f);
                surfaceLayoutparamsOld.height = (int) (width * 0.7f);
                surfaceLayoutparamsOld.topMargin = (int) (width * 0.05f);
                surfaceLayoutparamsOld.rightMargin = (int) (width * 0.01f);
                surfaceOld.setLayoutParams(surfaceLayoutparamsOld);
                // 新相机用
                FrameLayout.LayoutParams surfaceLayoutparams = (FrameLayout.LayoutParams) surface.getLayoutParams();
                surfaceLayoutparams.width = (int) (width * 0.92f);
                surfaceLayoutparams.height = (int) (width * 0.7f);
                surface.setLayoutParams(surfaceLayoutparams);
                // 共同用
                RelativeLayout.LayoutParams surfaceMainLayoutParams = (RelativeLayout.LayoutParams) surfaceLayout.getLayoutParams();
                surfaceMainLayoutParams.width = (int) (width * 0.92f);
                surfaceMainLayoutParams.height = (int) (width * 0.7f);
                surfaceMainLayoutParams.topMargin = (int) (width * 0.05f);
                surfaceMainLayoutParams.rightMargin = (int) (width * 0.01f);
                surfaceLayout.setLayoutParams(surfaceMainLayoutParams);
                surfaceWidth = surfaceLayoutparams.width;
                surfaceHeight = surfaceLayoutparams.height;
                // 打开，关闭摄像头
                showlight.setOnClickListener(CameraControler.this);
                return true;
            }
        });
        rtspInit();
    }

    /**
     * Switches the button and frame to on at once, then on a worker thread starts the RTSP turn-on
     * send, waits 200 ms and posts the playback step 500 ms later on handler's thread, so playback
     * is requested at least 700 ms after the packet.
     */
    public void openCamera() {
        isOpenCamera = true;
        surface.setVisibility(View.VISIBLE);
        surface.setBackgroundResource(Color.TRANSPARENT);
        showFrame.setImageResource(R.drawable.showframe);
        showlight.setImageResource(R.drawable.showon);
        GetCameraRunnable.isRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new SendUdp(NetMonitor.udpSocket, ProtocolUtils.rtspTurnOn()).start();
                    Log.i(TAG, "RTSP打开协议已发送");
                    Log.i(TAG, "协议内容：" + Arrays.toString(ProtocolUtils.rtspTurnOn()));
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // 延时500毫秒打开摄像头
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaPlayer != null) {
                            // The stream address is built from the robot IP held by
                            // ScanQRAsyncTask; with no player only the UI updates below happen.
                            mMediaPlayer.playMRL("rtsp://" + ScanQRAsyncTask.getAsyncTask().getRobotIP() + ":12554?h264=600-20-640-480");
                        }
                        mHandler.sendEmptyMessage(HANDLER_BUFFER_START);
                        Log.i("ActionUtils",
                                "rtsp://" + ScanQRAsyncTask.getAsyncTask().getRobotIP() + ":12554?h264=600-20-640-480");
                        handler.removeCallbacks(runnable);
                        showOn();
                        // Clears the pending-open flag and gives back the button that onClick
                        // disabled.
                        isOpenCamera = false;
                        if (!showlight.isClickable()) {
                            showlight.setClickable(true);
                        }
                    }
                }, 500);
            }
        }).start();
    }

    /**
     * 停止绘制图片，释放资源
     */
    public void clearSurface() {
        isOpenCamera = false;
        GetCameraRunnable.isRunning = false;
        GetCameraRunnable.receiveCameraing = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        surface.setBackgroundColor(0xFF49C5E9);
        new Thread(new Runnable() {
            @Override
            public void run() {
                new SendUdp(NetMonitor.udpSocket, ProtocolUtils.rtspTurnOff()).start();
                Log.i(TAG, "RTSP关闭协议已发送");
                Log.i(TAG, "协议内容：" + Arrays.toString(ProtocolUtils.rtspTurnOff()));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showlight.setClickable(true);
                    }
                }, 500);
            }
        }).start();
    }

    /**
     * Only updates state and images and sends nothing; the RTSP open path calls it once playback
     * has been requested.
     */
    public void showOn() {
        currentRtspMode = 0;
        surface.setVisibility(View.VISIBLE);
        showLightStatus = true;
        showlight.setImageResource(R.drawable.showon);
        showFrame.setImageResource(R.drawable.showframe);
    }

    /**
     * Sets status off and the off images before clearSurface, which stops the player and sends the
     * turn-off packet; called by onClick on a second tap and by mVlcHandler on event 266.
     */
    public void showOff() {
        showLightStatus = false;
        currentRtspMode = 0;
        hideLoading();
        showlight.setImageResource(R.drawable.showoff);
        showFrame.setImageResource(R.drawable.closeframe);
        handler.removeCallbacks(runnable);
        clearSurface();
    }

    @Override
    public void onClick(View v) {
        if (TCPAsyncTask.getAsyncTask().getKeepLiveConnectState() && MainActivity.programmeRun == 1) {
            int scanIndex = MainActivity.getRobotModel(ScanQRAsyncTask.getAsyncTask().getType());
            Log.i(TAG, "Camera Start scanIndex:" + scanIndex);
            // 型号限定为3，4，5，6
            if (MainActivity.brainVersion != 0 && scanIndex != -1 && (scanIndex >= 3 && scanIndex <= 6)) {
                if (MainActivity.brainVersion >= RTSP_BRAIN_VERSION) {
                    surface.setVisibility(View.VISIBLE);
                    surfaceLayout.setVisibility(View.VISIBLE);
                    surfaceOld.setVisibility(View.GONE);
                } else {
                    surfaceOld.setVisibility(View.VISIBLE);
                    surface.setVisibility(View.GONE);
                    surfaceLayout.setVisibility(View.GONE);
                }
                // Stays disabled until the chosen open or close method re-enables it from a
                // delayed post.
                v.setClickable(false);
                if (showLightStatus) {
                    if (MainActivity.brainVersion >= RTSP_BRAIN_VERSION) {
                        showOff();
                    } else {
                        showOffOld();
                    }
                } else {
                    if (MainActivity.brainVersion >= RTSP_BRAIN_VERSION) {
                        openCamera();
                    } else {
                        openCameraOld();
                    }
                }

            }
        }
    }

    /**
     * Simulates a tap, so it passes through the same checks and toggle as onClick.
     */
    public void start() {
        if (showlight != null) {
            showlight.performClick();
        }
    }

    /**
     * 释放Bitmap资源
     *
     * @param drawable
     */
    public void clearDrawable(Drawable drawable) {
        if (drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mMediaPlayer != null) {
            mMediaPlayer.eventVideoPlayerActivityCreated(false);
            EventHandler.getInstance().removeHandler(mVlcHandler);
        }
    }

    /**
     * 旧版相机
     * -------------------------------------------------------
     */
    public void openCameraOld() {
        isOpenCamera = true;
        if (surfaceOld.getDrawable() != null) {
            surfaceOld.setVisibility(View.VISIBLE);
            showFrame.setImageResource(R.drawable.showframe);
            showlight.setImageResource(R.drawable.showon);
        }
        GetCameraRunnable.isRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Open writes 1 and clearSurfaceOld writes 0 at this index of the shared
                    // static array.
                    Command.videoByte[6] = 1;
                    for (int i = 0; i < 1; i++) {
                        new SendUdp(NetMonitor.udpSocket, Command.videoByte).start();
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("openCamera");
                        GetCameraRunnable.isRunning = true;
                        // Each open makes a new runnable and thread; clearSurfaceOld clears the
                        // static isRunning flag they share, and holderHandler drops frames while
                        // it is false.
                        run = new GetCameraRunnable(mHandlerOld);
                        new Thread(run).start();
                        isOpenCamera = true;
                        // The first frame shows the camera on; until then a tap may ask again
                        showlight.setClickable(true);
                    }
                });
            }
        }).start();
    }

    /**
     * Clears the flags so holderHandler ignores further frames, then on a worker sends the array
     * with 0 at index 6, waits 100 ms and re-enables the button 300 ms after that on handler's
     * thread.
     */
    public void clearSurfaceOld() {
        isOpenCamera = false;
        GetCameraRunnable.isRunning = false;
        GetCameraRunnable.receiveCameraing = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Command.videoByte[6] = 0;
                for (int i = 0; i < 1; i++) {
                    new SendUdp(NetMonitor.udpSocket, Command.videoByte).start();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showlight.setClickable(true);
                    }
                }, 300);
            }
        }).start();

    }

    /**
     * Called by holderHandler on the first frame after an open, not by openCameraOld itself.
     */
    public void showOnOld() {
        surfaceOld.setVisibility(View.VISIBLE);
        showLightStatus = true;
        showlight.setImageResource(R.drawable.showon);
        showFrame.setImageResource(R.drawable.showframe);
    }

    /**
     * Unlike showOff, status is cleared after the close request has been started, and surfaceOld
     * becomes INVISIBLE so it keeps its space in the layout.
     */
    public void showOffOld() {
        showlight.setImageResource(R.drawable.showoff);
        showFrame.setImageResource(R.drawable.closeframe);
        handler.removeCallbacks(runnable);
        clearSurfaceOld();
        showLightStatus = false;
        surfaceOld.setVisibility(View.INVISIBLE);
    }

    // ---------------------------------------------------------------------------------------------------------------------------------

    public class holderHandler extends Handler {
        ImageView holder;

        public holderHandler(ImageView holder) {
            this.holder = holder;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Only the first frame after an open runs this block, since it clears
                // isOpenCamera; it swaps the UI to on and gives the button back 300 ms later.
                case COMPLETED:
                    if (isOpenCamera) {
                        handler.removeCallbacks(runnable);
                        showOnOld();
                        isOpenCamera = false;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showlight.setClickable(true);
                            }
                        }, 300);
                    }
                    // Frames that arrive after a close has cleared isRunning are dropped without
                    // decoding.
                    if (GetCameraRunnable.isRunning) {
                        try {
                            byte[] data = (byte[]) msg.obj;
                            // 解码图片并旋转90度后显示
                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            if (bitmap != null) {
                                Matrix matrix = new Matrix();
                                matrix.setRotate(90);
                                // A 90-degree rotation swaps the sides, so a 640x480 frame is
                                // shown as 480x640.
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                // The old drawable is taken before the new bitmap is set and
                                // recycled only afterwards, so the view never holds a recycled
                                // bitmap.
                                Drawable drawable = surfaceOld.getDrawable();
                                surfaceOld.setImageBitmap(bitmap);
                                clearDrawable(drawable);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

}
