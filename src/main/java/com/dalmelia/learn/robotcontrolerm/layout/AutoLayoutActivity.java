package com.dalmelia.learn.robotcontrolerm.layout;

import android.support.v4.app.FragmentActivity;

/**
 * Base of screens whose pages are sized with AutoUtils.autoSize. The layouts themselves are
 * inflated as they are.
 */
public class AutoLayoutActivity extends FragmentActivity {
}
