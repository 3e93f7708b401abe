/*
 * Shows a full-screen landscape carousel of nine robot models and lets the user start a scan for
 * one of them. onCreate reads the saved model index and builds the ViewPager with ModelAdapter. It
 * also swaps in a scroller by reflection, and on the first pre-draw it jumps to that index and
 * starts accepting touches 500 ms later. Page changes restyle the old and new pages through child
 * views 1 to 3, which are found by their position tag. A robot click on pages 0 to 6 asks
 * MainActivity.mainActivity to scan, while on pages 7 and 8 it toggles an overlay; lifecycle
 * callbacks pair analytics, voice prompts and the main activity's connection, and a finish
 * broadcast or the return button ends the screen.
 */
package com.dalmelia.learn.robotcontrolerm;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.learn.robotcontrolerm.adapter.RecyclingPagerAdapter;
import com.dalmelia.learn.robotcontrolerm.layout.AutoLayoutActivity;
import com.dalmelia.learn.robotcontrolerm.layout.utils.AutoUtils;
import com.dalmelia.learn.robotcontrolerm.utils.SharedPreferencesUtil;
import com.umeng.analytics.MobclickAgent;
import com.jalrator.voice.VoiceProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields are declared after onCreate. scanIndex, currentIndex and isChoiceCreate are public
 * static, so the selection state is shared with other classes and outlives any single instance.
 */
public class ChoiceModelActivity extends AutoLayoutActivity {

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 屏幕不休眠
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 横屏显示
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            // The request is changed only when another orientation is set. onConfigurationChanged
            // repeats the request and hides the pages while the device still reports portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // 获取屏幕宽度
        DisplayMetrics metric = new DisplayMetrics();
        // Metrics are read once, here. ModelAdapter.getView later picks a page layout from the
        // ratio of heightPixels to widthPixels.
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        widthPixels = metric.widthPixels; // 屏幕宽度（像素）
        heightPixels = metric.heightPixels; // 屏幕高度（像素）
        density = metric.density; // 屏幕密度（0.75 / 1.0 / 1.5）
        densityDpi = metric.densityDpi; // 屏幕密度DPI（120 / 160 / 240）
        setContentView(R.layout.activity_choice_model);
        // RobotModel holds the saved page index as a decimal string, and the carousel starts on
        // page 0 when it is absent. For example, a stored "3" makes scanIndex 3, so the first
        // pre-draw opens page 3.
        RobotModel = SharedPreferencesUtil.readString(this, "RobotModel");
        if (RobotModel == null) {
            scanIndex = 0;
        } else {
            scanIndex = Integer.parseInt(RobotModel);
        }
        pageContainer = findViewById(R.id.page_container);
        viewPager = (ClipViewPager) findViewById(R.id.viewpager);
        // Pages 7 and 8 toggle this overlay on a robot click. While it is visible, the container's
        // touch listener swallows presses and hides it on release.
        mengban = findViewById(R.id.menban);
        viewPager.setPageTransformer(true, scalePageTransformer);
        // 创建适配器并对viewPager进行设置
        pagerAdapter = new ModelAdapter(this);
        // 初始化数据集合
        initData();
        // initData runs before setAdapter, so the adapter already holds its nine entries when it
        // is attached to the pager.
        viewPager.setAdapter(pagerAdapter);
        // 设置viewpager动画
        try {
            // Replaces ViewPager's private mScroller field by reflection, so page animations run
            // through FixedSpeedScroller with an AccelerateInterpolator. If the lookup or
            // assignment throws, the exception is only printed.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            mScroller = new FixedSpeedScroller(viewPager.getContext(), new AccelerateInterpolator());
            scrollerField.set(viewPager, mScroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The duration of 500 matches the delay the first pre-draw waits before accepting touches.
        mScroller.setmDuration(500);
        // This is deferred to the first pre-draw, when the pager has laid out its pages, so
        // findViewWithTag can reach the starting page and its neighbours. The listener removes
        // itself, so the block runs once.
        getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // at this point the layout is complete

                getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(this);
                // Touches anywhere on the container are routed here and forwarded to the pager by
                // hand, so drags on the whole container can move pages.
                findViewById(R.id.viewpager_container).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // An event is forwarded only once isInit is set and the overlay is hidden.
                        // While the overlay is visible, down, move and up are consumed and the up
                        // hides it, so the press that closes the overlay never turns a page.
                        // Before isInit, every event is consumed.
                        if (isInit
                                && (!(event.getAction() == MotionEvent.ACTION_DOWN && mengban.getVisibility() == View.VISIBLE) && !(event
                                        .getAction() == MotionEvent.ACTION_MOVE && mengban.getVisibility() == View.VISIBLE))
                                && !(event.getAction() == MotionEvent.ACTION_UP && mengban.getVisibility() == View.VISIBLE)) {
                            return viewPager.dispatchTouchEvent(event);
                        } else if (isInit && event.getAction() == MotionEvent.ACTION_UP
                                && mengban.getVisibility() == View.VISIBLE) {
                            mengban.setVisibility(View.GONE);
                        }
                        return true;
                    }
                });
                // Marks that this screen has finished its first layout; onDestroy clears the flag.
                isChoiceCreate = true;
                Log.i("MyMsg", "scanIndex:" + scanIndex);
                // The pager jumps without animation, so the saved page appears directly.
                // currentIndex is set here as well, so robot clicks act on this page even before
                // any swipe.
                viewPager.setCurrentItem(scanIndex, false);
                currentIndex = scanIndex;
                // Page views carry their position as tag, set in getView, so the current page and
                // its two neighbours are found by index. This gives the starting page full size
                // and its neighbours half size before any scroll.
                View view = viewPager.findViewWithTag(viewPager.getCurrentItem());
                if (view != null) {
                    view.setScaleX(1);
                    view.setScaleY(1);
                }
                View viewPre = viewPager.findViewWithTag(viewPager.getCurrentItem() - 1);
                if (viewPre != null) {
                    viewPre.setScaleX(0.5f);
                    viewPre.setScaleY(0.5f);
                }
                View viewNext = viewPager.findViewWithTag(viewPager.getCurrentItem() + 1);
                if (viewNext != null) {
                    viewNext.setScaleX(0.5f);
                    viewNext.setScaleY(0.5f);
                }
                // Through isInit, container touches stay blocked for 500 ms after the jump.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        isInit = true;
                    }
                }, 500);

                return true;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            @SuppressLint("NewApi")
            public void onPageSelected(int select) {
                // Any page change hides the overlay.
                mengban.setVisibility(View.GONE);
                // lastIndex keeps the page being left so it can be restyled below. For example,
                // swiping from 2 to 3 returns page 2 to its m2_1 image and gives page 3 m3 with
                // ban3 shown.
                lastIndex = currentIndex;
                currentIndex = select;
                isChange = true;
                ViewGroup viewGroup = (ViewGroup) viewPager.findViewWithTag(lastIndex);
                // The tag equals the page's position, and with initData's list of 0 to 8 it also
                // equals the page type, so the switch picks that page's unselected image. If the
                // page has left the pager's offscreen window, it is not found and nothing is
                // restyled.
                if (viewGroup != null && viewGroup.getTag() != null) {
                    int type = (Integer) viewGroup.getTag();
                    switch (type) {
                        case 0:
                            ((ImageView) viewGroup.getChildAt(1)).setImageResource(R.drawable.m0_1);
                            break;
                        case 1:
                            ((ImageView) viewGroup.getChildAt(1)).setImageResource(R.drawable.m1_1);
                            break;
                        case 2:
                            ((ImageView) viewGroup.getChildAt(1)).setImageResource(R.drawable.m2_1);
                            break;
                        case 3:
                            ((ImageView) viewGroup.getChildAt(1)).setImageResource(R.drawable.m3_1);
                            break;
                        case 4:
                            ((ImageView) viewGroup.getChildAt(1)).setImageResource(R.drawable.m4_1);
                            break;
                        case 5:
                            ((ImageView) viewGroup.getChildAt(1)).setImageResource(R.drawable.m5_07);
                            break;
                        case 6:
                            ((ImageView) viewGroup.getChildAt(1)).setImageResource(R.drawable.m6_1);
                            break;
                        case 7:
                            ((ImageView) viewGroup.getChildAt(1)).setImageResource(R.drawable.m7_1);
                            break;
                        case 8:
                            ((ImageView) viewGroup.getChildAt(1)).setImageResource(R.drawable.m8_1);
                            break;
                        default:
                            break;
                    }
                    // Pages 7 and 8 are enlarged while selected
                    viewGroup.getChildAt(1).setScaleX(1);
                    viewGroup.getChildAt(1).setScaleY(1);
                    ((ImageView) viewGroup.getChildAt(2)).setVisibility(View.INVISIBLE);
                    ((ImageView) viewGroup.getChildAt(3)).setVisibility(View.INVISIBLE);
                    viewGroup.setOnClickListener(null);
                }
                // The newly selected page gets its selected image in child 1 and its ban image in
                // child 3, and children 2 and 3 are shown. Pages 7 and 8 are also scaled to 1.15,
                // and the branch above resets that scale once they are left.
                ViewGroup viewGroup1 = (ViewGroup) viewPager.findViewWithTag(currentIndex);
                if (viewGroup1 != null && viewGroup1.getTag() != null) {
                    int type = (Integer) viewGroup1.getTag();
                    switch (type) {
                        case 0:
                            ((ImageView) viewGroup1.getChildAt(1)).setImageResource(R.drawable.m0);
                            ((ImageView) viewGroup1.getChildAt(3)).setImageResource(R.drawable.ban0);
                            break;
                        case 1:
                            ((ImageView) viewGroup1.getChildAt(1)).setImageResource(R.drawable.m1);
                            ((ImageView) viewGroup1.getChildAt(3)).setImageResource(R.drawable.ban1);
                            break;
                        case 2:
                            ((ImageView) viewGroup1.getChildAt(1)).setImageResource(R.drawable.m2);
                            ((ImageView) viewGroup1.getChildAt(3)).setImageResource(R.drawable.ban2);
                            break;
                        case 3:
                            ((ImageView) viewGroup1.getChildAt(1)).setImageResource(R.drawable.m3);
                            ((ImageView) viewGroup1.getChildAt(3)).setImageResource(R.drawable.ban3);
                            break;
                        case 4:
                            ((ImageView) viewGroup1.getChildAt(1)).setImageResource(R.drawable.m4);
                            ((ImageView) viewGroup1.getChildAt(3)).setImageResource(R.drawable.ban4);
                            break;
                        case 5:
                            ((ImageView) viewGroup1.getChildAt(1)).setImageResource(R.drawable.m5_04);
                            ((ImageView) viewGroup1.getChildAt(3)).setImageResource(R.drawable.ban5);

                            break;
                        case 6:
                            ((ImageView) viewGroup1.getChildAt(1)).setImageResource(R.drawable.m6);
                            ((ImageView) viewGroup1.getChildAt(3)).setImageResource(R.drawable.ban6);

                            break;
                        case 7:
                            ((ImageView) viewGroup1.getChildAt(1)).setImageResource(R.drawable.m7);
                            ((ImageView) viewGroup1.getChildAt(3)).setImageResource(R.drawable.ban7);
                            ((ImageView) viewGroup1.getChildAt(1)).setScaleX(1.15f);
                            ((ImageView) viewGroup1.getChildAt(1)).setScaleY(1.15f);
                            break;
                        case 8:
                            ((ImageView) viewGroup1.getChildAt(1)).setImageResource(R.drawable.m8);
                            ((ImageView) viewGroup1.getChildAt(3)).setImageResource(R.drawable.ban8);
                            ((ImageView) viewGroup1.getChildAt(1)).setScaleX(1.15f);
                            ((ImageView) viewGroup1.getChildAt(1)).setScaleY(1.15f);
                            break;
                        default:
                            break;
                    }
                    ((ImageView) viewGroup1.getChildAt(2)).setVisibility(View.VISIBLE);
                    ((ImageView) viewGroup1.getChildAt(3)).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // isChange marks a selection made during the current scroll and is cleared when
                // the pager comes to rest.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (isChange) {
                        isChange = false;
                    }
                }
            }
        });

        viewPager.setRobotClick(new ClipViewPager.RobotClick() {
            @Override
            public void robotOnClick() {
                // isClickable drops repeated clicks. It stays false for 1500 ms after a scan
                // request and for 200 ms after an overlay toggle.
                if (isClickable) {
                    isClickable = false;
                    // Pages 0 to 6 each map to a RobotEnum value and a label passed to
                    // MainActivity.mainActivity.startScan. Pages 7 and 8 request no scan and
                    // toggle the overlay instead.
                    if (currentIndex >= 0 && currentIndex <= 6) {
                        switch (currentIndex) {
                            case 0:
                                MainActivity.mainActivity.startScan(RobotEnum.M0.getValue(), "M0机器人");
                                break;
                            case 1:
                                MainActivity.mainActivity.startScan(RobotEnum.M1_1.getValue(), "M1机器人");
                                break;
                            case 2:
                                MainActivity.mainActivity.startScan(RobotEnum.M2_1.getValue(), "M2机器人");
                                break;
                            case 3:
                                MainActivity.mainActivity.startScan(RobotEnum.M3.getValue(), "M系列");
                                break;
                            case 4:
                                MainActivity.mainActivity.startScan(RobotEnum.M4.getValue(), "M系列");
                                break;
                            case 5:
                                MainActivity.mainActivity.startScan(RobotEnum.M5.getValue(), "M系列");
                                break;
                            case 6:
                                MainActivity.mainActivity.startScan(RobotEnum.M6.getValue(), "M系列");
                                break;
                            default:
                                break;
                        }

                        // scanIndex records the page the scan was started from, so getView draws
                        // that page selected when pages are rebuilt. onDestroy later overwrites it
                        // from the stored RobotModel.
                        scanIndex = currentIndex;
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                isClickable = true;
                            }
                        }, 1500);
                    } else {
                        if (mengban.getVisibility() == View.VISIBLE) {
                            mengban.setVisibility(View.GONE);
                        } else {
                            mengban.setVisibility(View.VISIBLE);
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isClickable = true;
                            }
                        }, 200);
                    }
                }
            }

            // The switch callback only hides the overlay.
            @Override
            public void switchOnClick() {
                mengban.setVisibility(View.GONE);
            }
        });
        // Tapping the overlay itself also dismisses it.
        mengban.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mengban.setVisibility(View.GONE);
            }
        });

        // 注册广播，收到后关闭此界面
        IntentFilter filter = new IntentFilter();
        // Any sender of board_finish closes this screen through Receiver. This registration is
        // paired with unregisterReceiver in onDestroy.
        filter.addAction(board_finish);
        registerReceiver(receiver, filter);
        // 播放提示语

        VoiceProvider.getInstance().allowCompose();
        // choiceInit is written on the first visit, so choice1.wav plays only while that key is
        // absent and later visits play choice2.wav.
        if (SharedPreferencesUtil.readString(this, "choiceInit") == null) {
            SharedPreferencesUtil.writeString(this, "choiceInit", "true");
            VoiceProvider.getInstance().startCompose("avilix_FZXX_RobotControlerM", "choice1.wav");

        } else {
            VoiceProvider.getInstance().startCompose("avilix_FZXX_RobotControlerM", "choice2.wav");

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Landscape is requested again on every configuration change. While the device still
        // reports portrait, the page container is hidden, so pages never show sideways.
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {// 竖屏
            pageContainer.setVisibility(View.INVISIBLE);
        } else {
            pageContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The handler is created while the activity is constructed on the main thread, so every
     * delayed runnable in this class runs on the UI thread.
     */
    public Handler handler = new Handler();
    Receiver receiver = new Receiver();
    /**
     * Broadcast action that makes Receiver finish this screen.
     */
    public static final String board_finish = "com.dalmelia.choicemodelactivity.finish";

    /**
     * 收到关闭广播时结束此界面
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(board_finish)) {
                // isDestroy is set before finish so that onPause and onStop skip stopping the
                // voice and closing the connection.
                isDestroy = true;
                finish();
            }
        }
    }

    /**
     * Collects each page view that getView newly inflates; recycled views are not added again.
     */
    List<View> viewList = new ArrayList<View>();
    boolean isClickable = true;
    String RobotModel;
    /**
     * Set by returnBtnClick or Receiver when finishing on purpose. onStart then skips
     * resetOffLine, onStop skips connectionClose, and onPause skips stopCompose.
     */
    boolean isDestroy = false;
    /**
     * The page to open and draw selected. It is loaded from RobotModel in onCreate and onDestroy
     * and updated by scan clicks.
     */
    public static int scanIndex;
    /**
     * The selected page, updated by the first pre-draw and by onPageSelected, and read by robot
     * clicks.
     */
    public static int currentIndex;
    /**
     * Stays false until 500 ms after the first pre-draw; container touches are swallowed until
     * then.
     */
    boolean isInit = false;
    public static boolean isChoiceCreate;
    /**
     * Set on the pager in onCreate with reverse drawing order enabled.
     */
    public ScalePageTransformer scalePageTransformer = new ScalePageTransformer();
    private boolean isChange;
    private View pageContainer;

    private View mengban;
    private ClipViewPager viewPager;
    private ModelAdapter pagerAdapter;

    private FixedSpeedScroller mScroller;
    private int widthPixels;
    private int heightPixels;
    private float density;
    private int densityDpi;
    private int lastIndex;

    /**
     * Fills the adapter with types 0 to 8, one per page, so each page's type equals its position.
     * The offscreen limit is min(9, 4) = 4, which keeps up to four pages alive on each side of the
     * current one.
     */
    private void initData() {
        List<Integer> objects = new ArrayList<Integer>();
        objects.add(0);
        objects.add(1);
        objects.add(2);
        objects.add(3);
        objects.add(4);
        objects.add(5);
        objects.add(6);
        objects.add(7);
        objects.add(8);
        viewPager.setOffscreenPageLimit(Math.min(objects.size(), 4));
        pagerAdapter.addAll(objects);
    }

    /**
     * Pager adapter that maps each position to a type from mList and builds or reuses that page's
     * view through RecyclingPagerAdapter.
     */
    public class ModelAdapter extends RecyclingPagerAdapter {
        private final List<Integer> mList = new ArrayList<Integer>();
        private final Context mContext;

        public ModelAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        /**
         * Appends the entries and notifies the pager; initData calls it once, before the adapter
         * is attached.
         */
        public void addAll(List<Integer> list) {
            mList.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            View view = null;
            if (convertView == null) {
                // The layout is chosen by the ratio of height to width. For example, 1080/1920 =
                // 0.5625 takes the tablet or phone item layout, 1200/1920 = 0.625 takes item2, and
                // 768/1024 = 0.75 takes item1.
                if (heightPixels / (float) widthPixels <= 0.6) {
                    if (isTablet(ChoiceModelActivity.this)) {
                        view = LayoutInflater.from(ChoiceModelActivity.this).inflate(R.layout.layout_choice_model_item,
                                container, false);
                    } else {
                        view = LayoutInflater.from(ChoiceModelActivity.this).inflate(
                                R.layout.layout_choice_model_item_iphone, container, false);
                    }
                } else if (heightPixels / (float) widthPixels > 0.6 && heightPixels / (float) widthPixels <= 0.7) {
                    view = LayoutInflater.from(ChoiceModelActivity.this).inflate(R.layout.layout_choice_model_item2,
                            container, false);
                } else {
                    view = LayoutInflater.from(ChoiceModelActivity.this).inflate(R.layout.layout_choice_model_item1,
                            container, false);
                }
                // AutoUtils scales only freshly inflated views; a recycled view was scaled when it
                // was first inflated.
                AutoUtils.autoSize(view);
                viewList.add(view);
            } else {
                view = convertView;
            }
            // Every page first gets its unselected image in child 1 and its ban image in child 3.
            int type = mList.get(position);
            switch (type) {
                case 0:
                    ((ImageView) ((ViewGroup) view).getChildAt(1)).setImageResource(R.drawable.m0_1);
                    ((ImageView) ((ViewGroup) view).getChildAt(3)).setImageResource(R.drawable.ban0);

                    break;
                case 1:
                    ((ImageView) ((ViewGroup) view).getChildAt(1)).setImageResource(R.drawable.m1_1);
                    ((ImageView) ((ViewGroup) view).getChildAt(3)).setImageResource(R.drawable.ban1);
                    break;
                case 2:
                    ((ImageView) ((ViewGroup) view).getChildAt(1)).setImageResource(R.drawable.m2_1);
                    ((ImageView) ((ViewGroup) view).getChildAt(3)).setImageResource(R.drawable.ban2);
                    break;
                case 3:
                    ((ImageView) ((ViewGroup) view).getChildAt(1)).setImageResource(R.drawable.m3_1);
                    ((ImageView) ((ViewGroup) view).getChildAt(3)).setImageResource(R.drawable.ban3);
                    break;
                case 4:
                    ((ImageView) ((ViewGroup) view).getChildAt(1)).setImageResource(R.drawable.m4_1);
                    ((ImageView) ((ViewGroup) view).getChildAt(3)).setImageResource(R.drawable.ban4);
                    break;
                case 5:
                    ((ImageView) ((ViewGroup) view).getChildAt(1)).setImageResource(R.drawable.m5_07);
                    ((ImageView) ((ViewGroup) view).getChildAt(3)).setImageResource(R.drawable.ban5);
                    break;
                case 6:
                    ((ImageView) ((ViewGroup) view).getChildAt(1)).setImageResource(R.drawable.m6_1);
                    ((ImageView) ((ViewGroup) view).getChildAt(3)).setImageResource(R.drawable.ban6);
                    break;
                case 7:
                    ((ImageView) ((ViewGroup) view).getChildAt(1)).setImageResource(R.drawable.m7_1);
                    ((ImageView) ((ViewGroup) view).getChildAt(3)).setImageResource(R.drawable.ban7);
                    break;
                case 8:
                    ((ImageView) ((ViewGroup) view).getChildAt(1)).setImageResource(R.drawable.m8_1);
                    ((ImageView) ((ViewGroup) view).getChildAt(3)).setImageResource(R.drawable.ban8);
                    break;

                default:
                    break;
            }
            // onPageSelected and the first pre-draw find this view through its position tag.
            view.setTag(position);
            // A recycled page 7 or 8 may still be enlarged from its selection
            ((ViewGroup) view).getChildAt(1).setScaleX(1);
            ((ViewGroup) view).getChildAt(1).setScaleY(1);
            // The page at scanIndex is drawn selected: its selected image replaces child 1 and
            // children 2 and 3 are shown, as onPageSelected does for a newly selected page.
            if (position == scanIndex) {
                switch (type) {
                    case 0:
                        ((ImageView) ((ViewGroup) view).getChildAt(1)).setImageResource(R.drawable.m0);
                        break;
                    case 1:
                        ((ImageView) ((ViewGroup) view).getChildAt(1)).setImageResource(R.drawable.m1);
                        break;
                    case 2:
                        ((ImageView) ((ViewGroup) view).getChildAt(1)).setImageResource(R.drawable.m2);
                        break;
                    case 3:
                        ((ImageView) ((ViewGroup) view).getChildAt(1)).setImageResource(R.drawable.m3);
                        break;
                    case 4:
                        ((ImageView) ((ViewGroup) view).getChildAt(1)).setImageResource(R.drawable.m4);
                        break;
                    case 5:
                        ((ImageView) ((ViewGroup) view).getChildAt(1)).setImageResource(R.drawable.m5_04);
                        break;
                    case 6:
                        ((ImageView) ((ViewGroup) view).getChildAt(1)).setImageResource(R.drawable.m6);
                        break;
                    case 7:
                        ((ImageView) ((ViewGroup) view).getChildAt(1)).setImageResource(R.drawable.m7);
                        break;
                    case 8:
                        ((ImageView) ((ViewGroup) view).getChildAt(1)).setImageResource(R.drawable.m8);
                        break;

                    default:
                        break;
                }
                ((ImageView) ((ViewGroup) view).getChildAt(2)).setVisibility(View.VISIBLE);
                ((ImageView) ((ViewGroup) view).getChildAt(3)).setVisibility(View.VISIBLE);
            }
            return view;
        }
    }

    /**
     * 判断是否是平板
     */
    public static boolean isTablet(Context context) {
        // Masks the screen-size bits of screenLayout. Large and xlarge count as a tablet; small
        // and normal do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // 监听body触屏事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Receives touches that no view consumed, and a release anywhere hides the overlay.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mengban.getVisibility() == View.VISIBLE) {
                mengban.setVisibility(View.GONE);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * 返回点击
     */
    public void returnBtnClick(View view) {
        // The voice prompt stops on every tap, including repeated ones that the isDestroy check
        // then ignores.
        VoiceProvider.getInstance().stopCompose();
        MainActivity.isSpeaking = false;
        // isDestroy turns repeated back taps into one. The main layout is shown at once, and this
        // screen finishes 500 ms later.
        if (!isDestroy) {
            isDestroy = true;
            MainActivity.mainActivity.mainLayout.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    finish();
                }
            }, 500);

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // On each start, unless this screen is finishing on purpose, the main activity's offline
        // state is reset. If MainActivity.mainActivity is null, this screen finishes instead.
        if (!isDestroy) {
            if (MainActivity.mainActivity != null) {
                MainActivity.mainActivity.resetOffLine();
            } else {
                finish();
            }
        }
        // ScanQRAsyncTask is bound to this activity again on every start, whether or not finishing
        // has begun.
        ScanQRAsyncTask.getAsyncTask().init(ChoiceModelActivity.this);
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Leaving the screen without isDestroy closes the main activity's connection, and onStart
        // calls resetOffLine when the screen returns.
        if (!isDestroy) {
            if (MainActivity.mainActivity != null) {
                MainActivity.mainActivity.connectionClose();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Umeng analytics session calls are paired: onResume here and onPause below.
        MobclickAgent.onResume(this);
        VoiceProvider.getInstance().allowCompose();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // The voice stops on pause unless isDestroy is set. The return button stops it itself
        // before setting that flag.
        if (!isDestroy) {
            VoiceProvider.getInstance().stopCompose();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the ready flag and unregisters the receiver from onCreate. scanIndex is then
        // reloaded from RobotModel, so the static value again matches the stored model, or is 0
        // when none is stored.
        isChoiceCreate = false;
        unregisterReceiver(receiver);
        String RobotModel = SharedPreferencesUtil.readString(this, "RobotModel");
        if (RobotModel == null) {
            scanIndex = 0;
        } else {
            scanIndex = Integer.parseInt(RobotModel);
        }
    }
}
