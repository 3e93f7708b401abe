/*
 * A horizontally paged audio picker: a ViewPager shows one AudioFragment per AudioBean, and left
 * and right buttons step through the pages. setData rebuilds the fragment list that the inner
 * adapter reads, and currentIndex tracks the shown page, whether it changes by swipe or by button.
 * Construction inflates the layout, loads a fixed list through initData and wires the buttons
 * after the first layout pass. Button presses that change the page are reported through
 * AudioListener.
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
import com.dalmelia.learn.robotcontrolerm.common.AudioBean;

import java.util.ArrayList;
import java.util.List;

public class AudioPlayView extends RelativeLayout implements View.OnClickListener{

    private ViewPager viewpager;
    private View leftButton;
    private View rightButton;
    private ImageView audioButton;
    private TextView audioText;
    private AudioPlayPagerAdapter audioPlayPagerAdapter;
    /**
     * Read by the adapter on every getItem and getCount call, so it must stay in step with mData.
     */
    private List<Fragment> fragmentList = new ArrayList<Fragment>();
    private int lastIndex = -1;
    private int currentIndex =0;
    public AudioListener audioListener;
    public List<AudioBean> mData = new ArrayList<>();

    public int getCurrentIndex(){
        return currentIndex;
    }

    public List<AudioBean> getmData(){
        return mData;
    }

    /**
     * The host context must be a FragmentActivity, since the adapter is built from its support
     * FragmentManager; any other context makes the cast fail.
     */
    public void setData(List<AudioBean> mdata){
        fragmentList.clear();
        mData = mdata;
        for(AudioBean audioBean:mdata){
            String name = audioBean.getAudioName();
            String path = audioBean.getAudioFileSrc();
            AudioFragment audioFragment = AudioFragment.newInstance(name, path);
            fragmentList.add(audioFragment);
        }
        // The adapter is created once; later calls only notify it, and because getItemPosition
        // returns POSITION_NONE every page is rebuilt from the new fragment list.
        if(audioPlayPagerAdapter==null) {
            audioPlayPagerAdapter = new AudioPlayPagerAdapter(((FragmentActivity) getContext()).getSupportFragmentManager());
            viewpager.setAdapter(audioPlayPagerAdapter);
        }else{
            audioPlayPagerAdapter.notifyDataSetChanged();
        }
        // Keeps up to ten pages on each side alive, so with the ten default entries no page is
        // torn down while paging.
        viewpager.setOffscreenPageLimit(10);
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int select) {
                // Keeps currentIndex in step with swipes so the buttons step from the page
                // actually shown.
                currentIndex = select;
            }
        });
    }

    class AudioPlayPagerAdapter extends FragmentStatePagerAdapter {

        public AudioPlayPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Hands back the fragment already built in setData rather than creating a new one.
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    public AudioPlayView(Context context) {
        super(context);
        init(context);
    }

    public AudioPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

   int width;
    int height;
    public void init(Context context){
        // Inflating with this as root attaches the layout directly to this view, so the lookups
        // below search its children.
        View childView= LayoutInflater.from(context).inflate(R.layout.layout_audio_play, this);
        leftButton = childView.findViewById(R.id.leftButton);
        rightButton = childView.findViewById(R.id.rightButton);
        audioText= (TextView) childView.findViewById(R.id.audio_text);
        audioButton= (ImageView) childView.findViewById(R.id.audio_button);
        viewpager= (ViewPager) childView.findViewById(R.id.viewpager1);
        initData();
        // The buttons get their click listeners only once the view is about to draw for the first
        // time, so no clicks are handled before layout.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed at once so the sizes are recorded and the listeners attached only on the
                // first pass.
                getViewTreeObserver().removeOnPreDrawListener(this);
                width =getWidth();
                height = getHeight();
                leftButton.setOnClickListener(AudioPlayView.this);
                rightButton.setOnClickListener(AudioPlayView.this);
                return false;
            }
        });
    }

    /**
     * Each entry uses the same string for its name and its file source.
     */
    public void initData(){
        List<AudioBean> datalist = new ArrayList<>();
        datalist.add(new AudioBean("大蛋糕","大蛋糕"));
        datalist.add(new AudioBean("美好的未来","美好的未来"));
        datalist.add(new AudioBean("摩天轮","摩天轮"));
        datalist.add(new AudioBean("轻快的脚步","轻快的脚步"));
        datalist.add(new AudioBean("数字农场","数字农场"));
        datalist.add(new AudioBean("耶","耶"));
        datalist.add(new AudioBean("hello","hello"));
        datalist.add(new AudioBean("哇喔","哇喔"));
        datalist.add(new AudioBean("哈哈哈","哈哈哈"));
        datalist.add(new AudioBean("冲啊冲啊","冲啊冲啊"));
        setData(datalist);
    }

    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout, so large and extra-large screens both count as
        // tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public void onClick(View v) {

        // Ignore further clicks for 300 ms to avoid rapid repeated paging
        leftButton.setOnClickListener(null);
        rightButton.setOnClickListener(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                leftButton.setOnClickListener(AudioPlayView.this);
                rightButton.setOnClickListener(AudioPlayView.this);
            }
        },300);
        // On empty data the buttons are still disabled for 300 ms before this return, and the
        // delayed task re-enables them.
        if(mData.size()==0){
            return;
        }
        int id =v.getId();
        // Saved so the listener fires only on a real move; with ten items, pressing right on index
        // 9 gives 10, clamped back to 9, so nothing is reported.
        lastIndex = currentIndex;
        switch (id){
            case R.id.leftButton:{
                currentIndex--;
                if(currentIndex<0){
                    currentIndex = 0;
                }
                viewpager.setCurrentItem(currentIndex,true);
            }
            break;
            case R.id.rightButton:{
                currentIndex++;
                if(currentIndex>mData.size()-1){
                    currentIndex = mData.size()-1;
                }
                viewpager.setCurrentItem(currentIndex,true);
            }
            break;
            default:
            break;
        }

        if(audioListener!=null &&  lastIndex!= currentIndex){
            audioListener.onAudioChange(currentIndex);
        }

    }
    /**
     * Built as a field initializer, so it exists before init runs; it posts to the Looper of the
     * thread that creates the view.
     */
    Handler handler = new Handler();

    public void setOnAudioListener(AudioListener audioChangeListener){
        audioListener = audioChangeListener;
    }

    /**
     * Called only for button presses that change the page; swipes update currentIndex without
     * calling it.
     */
    public interface AudioListener{
        public void onAudioChange(int selectIndex);
    }
}
