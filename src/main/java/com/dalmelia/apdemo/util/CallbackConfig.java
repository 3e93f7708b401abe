/*
 * Holds the process-wide current language index, which reads 0 until Utils.SetCurrLang first runs.
 */
package com.dalmelia.apdemo.util;

public class CallbackConfig {

    /** Current language, an index into ServiceCtrl.lang (set by Utils.SetCurrLang) */
    public static int CurrLang;
}
