// Stand-in for the speech cloud SDK's RecognizerResult (com.iflytek.cloud): one JSON result segment.
package com.iflytek.cloud;

public class RecognizerResult {
    private String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
