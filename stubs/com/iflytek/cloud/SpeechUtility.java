// Stand-in for the speech cloud SDK's SpeechUtility (com.iflytek.cloud): there is no service to log in to.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
