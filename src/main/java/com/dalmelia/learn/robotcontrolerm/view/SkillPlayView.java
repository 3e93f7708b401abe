/*
 * Shows a pager of skill pages flanked by left and right buttons. Construction inflates the
 * layout, builds a fixed list of six SkillBean entries and hands it to setData, which makes one
 * SkillFragment per entry and a fresh FragmentStatePagerAdapter over them. Button clicks step
 * currentIndex within 0 to size - 1, scroll the pager and call the AudioListener when the index
 * changed; swipes update currentIndex through the page listener without calling it.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.learn.robotcontrolerm.R;
import com.dalmelia.learn.robotcontrolerm.common.SkillBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 技能选择翻页视图：左右按钮切换技能列表
 */
public class SkillPlayView extends RelativeLayout implements View.OnClickListener {
    /**
     * Pages in the same order as mData; the adapter reads this list, so it is rebuilt whenever
     * mData is replaced.
     */
    private List<Fragment> fragmentList = new ArrayList<>();
    /**
     * Index before the latest click, compared with currentIndex to decide whether to notify.
     */
    private int lastIndex = -1;
    private int currentIndex = 0;

    private View leftButton;
    private View rightButton;
    public List<SkillBean> mData = new ArrayList<>();
    private ViewPager viewpager;
    public AudioListener audioListener;
    private TextView audioText;
    private ImageView audioButton;

    public SkillPlayView(Context context) {
        super(context);
        init(context);
    }

    public SkillPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public List<SkillBean> getData() {
        return mData;
    }

    /**
     * 将动作文件变为集合 为fragment的信息
     * @param mData
     */
    public void setData(List<SkillBean> mData) {
        // The getContext cast means this view must live in a FragmentActivity; because init calls
        // this method, construction fails otherwise.
        fragmentList.clear();
        this.mData = mData;
        for (SkillBean bean : mData) {
            String name = bean.getAudioName();
            String src = bean.getAudioFileSrc();
            SkillFragment skillFragment = SkillFragment.newInstance(name, src);
            //保存信息
            fragmentList.add(skillFragment);
        }
        //创建适配器
        viewpager.setAdapter(new SkillPagerAdapter(((FragmentActivity) getContext()).getSupportFragmentManager()));
        // A limit of 10 keeps every page of the six-entry default list alive once created.
        viewpager.setOffscreenPageLimit(10);
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int select) {
                // Swipes change the index here without calling the AudioListener, unlike button
                // clicks.
                currentIndex = select;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_skill_play, this);
        leftButton = view.findViewById(R.id.leftButton);
        rightButton = view.findViewById(R.id.rightButton);
        audioText = ((TextView) view.findViewById(R.id.audio_text));
        audioButton = (ImageView) view.findViewById(R.id.audio_button);
        viewpager = (ViewPager) view.findViewById(R.id.viewpager2);
        //初始化动作数据设置
        initData();
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // 必须
                getViewTreeObserver().removeOnPreDrawListener(this);
                width = getWidth(); // 控件宽度
                height = getHeight(); // 控件高度
                // Buttons respond only after the first pre-draw. Returning false cancels that
                // first drawing pass; the listener is already removed, so later passes draw.
                leftButton.setOnClickListener(SkillPlayView.this);
                rightButton.setOnClickListener(SkillPlayView.this);
                return false;
            }
        });
    }
    //初始化数据为集合
    public void initData() {
        List<SkillBean> skillBeanList = new ArrayList<>();
        skillBeanList.add(new SkillBean("静夜思", "ATranquilNight_1"));
        skillBeanList.add(new SkillBean("小狗汪汪叫", "BarkingPuppy_1"));
        skillBeanList.add(new SkillBean("好妈妈", "GreatMom_1"));
        skillBeanList.add(new SkillBean("我爱洗澡", "ILoveBathing_1"));
        skillBeanList.add(new SkillBean("找爸爸", "LookingForDad_1"));
        skillBeanList.add(new SkillBean("蓝精灵", "TheSmurfs_1"));
        setData(skillBeanList);
    }

    int height;
    /**
     * Created on the thread that builds the view, so the delayed listener restore in onClick runs
     * there.
     */
    Handler handler = new Handler();
    int width;

    class SkillPagerAdapter extends FragmentStatePagerAdapter {
        public SkillPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }

    /**
     * True for the large and extra-large screen size classes, found by masking the size bits of
     * screenLayout.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    //点击事件回调
    @Override
    public void onClick(View view) {
        // Removing both listeners and restoring them after 300 ms drops taps in that window, so
        // quick repeated taps move at most one page.
        leftButton.setOnClickListener(null);
        rightButton.setOnClickListener(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                leftButton.setOnClickListener(SkillPlayView.this);
                rightButton.setOnClickListener(SkillPlayView.this);
            }
        }, 300);
        // With no data the buttons are still re-armed by the posted runnable.
        if (mData.size() == 0) {
            return;
        }
        int id = view.getId();
        lastIndex = currentIndex;
        switch (id) {
            case R.id.leftButton://上一个动作
                --currentIndex;
                // A left tap at index 0 stays at 0, so lastIndex equals currentIndex and no
                // callback fires.
                if (currentIndex < 0) {
                    currentIndex = 0;
                }
                viewpager.setCurrentItem(currentIndex, true);
                break;
            case R.id.rightButton://下一个动作
                ++currentIndex;
                // With six entries, a right tap at index 5 gives 6, clamped back to 5.
                if (currentIndex > mData.size() - 1) {
                    currentIndex = mData.size() - 1;
                }
                viewpager.setCurrentItem(currentIndex, true);
                break;
            default:
                break;
        }

        if (audioListener != null && lastIndex != currentIndex) {
            audioListener.onAudioChange(currentIndex);
        }
    }

    public void setOnAudioListener(AudioListener audioChangeListener) {
        audioListener = audioChangeListener;
    }

    //监听动作的改变
    public interface AudioListener {
        public void onAudioChange(int index);
    }
}
