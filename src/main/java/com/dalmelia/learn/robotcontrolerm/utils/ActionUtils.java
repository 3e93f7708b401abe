/*
 * Runs ActionInterface callbacks on background threads, one after another, with a wait before
 * each. startAction adds to a shared synchronized queue and starts a high-priority ProtocolThread
 * when none is running. That thread takes entries in order, sleeps, then calls playaction, and
 * stops once the queue is empty or the interrupt flag is set. ProtocolAnimationSet runs its own
 * list on a separate low-priority ProtocolThread, optionally in a loop, with listener calls at
 * start and end. The frame rate sets the wait for queued actions and is read when a queue thread
 * is created.
 */
package com.dalmelia.learn.robotcontrolerm.utils;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ActionUtils {
    public static ActionUtils actionUtils;

    public static long SEND_ORDER_DELAY = 250;// 发送间隔时间
    public Handler handler = new Handler();
    /**
     * 命令队列
     */
    public List<AnimationEntity> protocolQueue = new LinkedList<>();

    /**
     * 队列处理线程
     */
    private ProtocolThread protocolThread;
    private int framesInM = 20;
    /**
     * Wait in ms before each queued action: 1000 / framesInM, so the default 20 gives 50 ms.
     */
    private int millisecondPerFrame;

    /**
     * 线程是否中断
     */
    private boolean isInterrupted;


    /**
     * Lazily creates one shared instance; the constructor is public, so other instances with their
     * own queue and thread can also exist.
     */
    public static ActionUtils getInstance() {
        if (actionUtils == null) {
            synchronized (ActionUtils.class) {
                if (actionUtils == null) {
                    actionUtils = new ActionUtils();
                }
            }
        }
        return actionUtils;
    }

    public ActionUtils() {
        // The wrapper makes single adds and removes synchronized; startAction and hasNext also
        // lock on this same wrapper, so adding and checking is atomic with the thread's empty
        // check.
        protocolQueue = Collections.synchronizedList(protocolQueue);
        millisecondPerFrame = 1000 / framesInM;
    }

    /**
     * 清除命令队列
     */
    public void clearProtocolQueue() {
        // Drops entries not yet taken; an action the thread has already removed still plays.
        protocolQueue.clear();
    }

    /**
     * 设置动画帧频
     *
     * @param framesNum 帧频
     */
    public void setFramesInM(int framesNum) {
        this.framesInM = framesNum;
        // A value of 0 throws ArithmeticException here. A running queue thread keeps the wait it
        // was built with; the new value applies to the next thread startAction creates.
        millisecondPerFrame = 1000 / framesInM;
    }

    /**
     * 创建一个动画集合
     */
    public ProtocolAnimationSet buildAnimationSet() {
        return new ProtocolAnimationSet();
    }

    /**
     * 设置线程中断
     */
    private void setInterrupted(boolean isInterrupted) {
        // The flag also goes to the current queue thread, which stops at its next hasNext check,
        // after any sleep and playaction in progress.
        this.isInterrupted = isInterrupted;
        if (protocolThread != null) {
            protocolThread.setInterrupted(isInterrupted);
        }
    }

    /**
     * Does not clear the queue: leftover entries play after the next startAction, which clears the
     * flag again.
     */
    public void interrupting() {
        setInterrupted(true);
    }

    /**
     * 异步并行线程
     * 塞入队列
     */
    public void startAction(ActionInterface data) {
        synchronized (protocolQueue) {
            protocolQueue.add(new AnimationEntity(data, -1));
            // Clearing the flag here also lets a thread that was told to stop, but has not reached
            // its check yet, carry on with the new entry.
            setInterrupted(false);
            // Only one queue thread runs at a time. A new one starts only when none exists or the
            // previous one has found the queue empty (under this lock) and is exiting.
            if (null == protocolThread || (null != protocolThread && (!protocolThread.isAlive() || protocolThread.isFinish()))) {
                protocolThread = new ProtocolThread(protocolQueue, millisecondPerFrame);
                protocolThread.setPriority(Thread.MAX_PRIORITY);// 设置最高优先级
                protocolThread.start();
            }
        }
    }

    /**
     * 命令队列处理线程
     */
    private class ProtocolThread extends Thread {
        /**
         * 开始前等待间隔 ms
         */
        private long milliSecondPerQueue;
        /**
         * 待执行命令队列
         */
        private List<AnimationEntity> entities;
        /**
         * 是否是循环播放
         */
        private boolean isLoop;
        /**
         * 是否完成
         */
        private boolean isFinish;
        /**
         * 队列中的位置
         */
        private int position;
        /**
         * 外部线程是否中断
         */
        private boolean isInterrupted;

        /**
         * Set only for animation-set threads; start runs on this thread before the first entry,
         * clear after the last one or after an exception.
         */
        public AnimationSetLintener animationSetLintener;


        public void setAnimationSetLintener(AnimationSetLintener animationSetLintener) {
            this.animationSetLintener = animationSetLintener;
        }

        public long getMillisecondPerQueue() {
            return milliSecondPerQueue;
        }

        public void setMillisecondPerQueue(long millisecondPerQueue) {
            this.milliSecondPerQueue = millisecondPerQueue;
        }

        public boolean isFinish() {
            return isFinish;
        }

        public ProtocolThread(List<AnimationEntity> data, long millisecondPerQueue) {
            this.entities = data;
            isInterrupted = false;
            this.milliSecondPerQueue = millisecondPerQueue;
        }

        public void setLoop(boolean loop) {
            isLoop = loop;
        }

        public void setInterrupted(boolean interrupted) {
            isInterrupted = interrupted;
        }

        /**
         * Decided under the list's lock, which startAction holds while it adds and checks isFinish,
         * so an entry added as the thread gives up starts a new thread.
         */
        private boolean hasNext() {
            synchronized (entities) {
                isFinish = isInterrupted || entities.size() == 0;
                return !isFinish;
            }
        }

        @Override
        public void run() {
            AnimationEntity data;
            long delayTime;
            try {
                if (animationSetLintener != null) {
                    animationSetLintener.start();
                }
                while (null != entities && hasNext()) {
                    // Without looping, entries are removed from the shared list, so it drains;
                    // with looping they stay and the thread runs until interrupted.
                    if (!isLoop) {
                        data = entities.remove(0);
                    } else {
                        data = entities.get(position);
                        position++;
                        // With three entries, indexes 0, 1 and 2 are picked; right after picking 2
                        // the index wraps to 0 and the first entry's interval changes from 0 to
                        // the thread's wait, so only the first round starts without a wait.
                        if (position >= entities.size()) {
                            entities.get(0).setIntervalMillis(milliSecondPerQueue);
                            position = 0;
                        }
                    }
                    // -1 means the thread's wait; any other value, 0 included, is used as is.
                    // Example: a set with interval 300 waits 0 ms before its first entry and 300
                    // ms before each later one.
                    delayTime = data.getIntervalMillis() == -1 ? milliSecondPerQueue : data.getIntervalMillis();
                    ActionInterface interfaces = data.getData();
                    // The sleep comes before playaction, so even a single queued action is delayed
                    // by the wait.
                    Thread.sleep(delayTime);
                    interfaces.playaction();
                    Thread.sleep(0);
                }


                if (animationSetLintener != null) {
                    animationSetLintener.clear();
                }

                isFinish = true;
            } catch (Exception e) {
                if (animationSetLintener != null) {
                    animationSetLintener.clear();
                }
                isFinish = true;
                e.printStackTrace();
            }

        }
    }


    public interface AnimationSetLintener {
        void start();

        void clear();
    }

    /**
     * 异步顺序线程
     */
    public class ProtocolAnimationSet {
        private List<AnimationEntity> entities = new ArrayList<>();
        private boolean isStart, isLoop, isClear;
        private ProtocolThread protocolThread;
        public AnimationSetLintener animationSetLintener;
        private long intervalMillis;

        public AnimationSetLintener getAnimationSetLintener() {
            return animationSetLintener;
        }

        public void setAnimationSetLintener(AnimationSetLintener animationSetLintener) {
            this.animationSetLintener = animationSetLintener;
        }

        /**
         * 添加动画 默认按照最短间隔时间
         */
        public void addAnimation(ActionInterface data) {
            // The first entry gets 0 so it plays at once; later ones get -1 and use the interval
            // from setIntervalMillis.
            if (entities.size() == 0) {
                addAnimation(data, 0);
            } else {
                addAnimation(data, -1);
            }
        }

        public void addAnimation(ActionInterface data, long millisecond) {
            entities.add(new AnimationEntity(data, millisecond));
        }

        /**
         * 线程结束的标志
         */
        public boolean isFinish() {
            if (null != protocolThread) {
                return protocolThread.isFinish();
            }
            return false;
        }

        /**
         * Read by startAnimation when it creates the thread; the default 0 means no wait between
         * entries.
         */
        public void setIntervalMillis(long millis) {
            intervalMillis = millis;
        }

        public void setLoop(boolean loop) {
            isLoop = loop;
        }

        public void startAnimation() throws Exception {
            if (null != entities) {
                if (entities.size() <= 0) {
                    throw new Exception("The animation count can not equal 0");
                }
            }

            // isStart is cleared only by clearAnimation, so a set whose run ended by itself still
            // refuses a second start.
            if (isStart) {
                throw new Exception("The AnimationSet has been started");
            }
            protocolThread = new ProtocolThread(entities, intervalMillis);
            protocolThread.setLoop(isLoop);
            protocolThread.setAnimationSetLintener(animationSetLintener);
            protocolThread.setPriority(Thread.MIN_PRIORITY);
            protocolThread.start();
            isStart = true;
            isClear = false;
        }

        public void clearAnimation() {
            if (protocolThread != null) {
                if (isStart) {
                    // The flag stops the loop at its next check, and interrupt() wakes a sleeping
                    // thread at once through InterruptedException.
                    protocolThread.setInterrupted(true);
                    protocolThread.interrupt();
                    isClear = true;
                    isStart = false;
                }
            }

        }
    }

    public class AnimationEntity {
        /**
         * 传递的数据
         */
        private ActionInterface data;
        /**
         * 间隔时间
         */
        private long intervalMillis;

        public AnimationEntity(ActionInterface data, long intervalMillis) {
            this.data = data;
            this.intervalMillis = intervalMillis;
        }

        public ActionInterface getData() {
            return data;
        }

        public void setData(ActionInterface data) {
            this.data = data;
        }

        public long getIntervalMillis() {
            return intervalMillis;
        }

        public void setIntervalMillis(long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }
    }


    /**
     * 知道调用的接口
     */
    public interface ActionInterface {
        void playaction();
    }
}
