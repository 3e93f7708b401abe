// Stand-in for the speech cloud SDK's ErrorCode (com.iflytek.cloud).
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
}
