/*
 * Unit tests for ServiceCtrl's firmware and model checks and for DownLoadPath's JSON name.
 * Robolectric supplies only an application context and a locale, set per test through @Config
 * qualifiers. Firmware versions are four dotted parts compared with a minimum listed per model. A
 * JSON version is an underscore-separated pair, and the language decides which part is used.
 */
package com.dalmelia.apdemo.sri.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalmelia.apdemo.enums.RobotEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ServiceCtrlTest {

    @Test
    public void serviceIsAskedOnlyFromTheListedVersionOn() {
        String m1 = RobotEnum.M1_1.getName();
        // Three versions on either side of M1_1's listed minimum: only the lowest is refused.
        assertFalse(ServiceCtrl.isNeedGetService(m1, "01.75.09.99"));
        assertTrue(ServiceCtrl.isNeedGetService(m1, "01.76.00.18"));
        assertTrue(ServiceCtrl.isNeedGetService(m1, "01.76.01.00"));
        // A model without a listed version is always asked.
        assertTrue(ServiceCtrl.isNeedGetService(RobotEnum.M5.getName(), "00.00.00.01"));
    }

    @Test
    public void onlyModelsWithJsonFilesSync() {
        assertTrue(ServiceCtrl.isSupportRobot(RobotEnum.M0.getName()));
        assertTrue(ServiceCtrl.isSupportRobot(RobotEnum.C0.getName()));
        assertFalse(ServiceCtrl.isSupportRobot(RobotEnum.M5.getName()));
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseTakesTheFirstVersionPart() {
        // Under zh, "3_7" yields the part before the underscore.
        assertEquals("3", ServiceCtrl.getJsonVersion(RuntimeEnvironment.getApplication(), "3_7"));
    }

    @Test
    @Config(qualifiers = "en")
    public void withNoNameSavedTheJsonIsNamedAfterTheRobotTheLanguageAndTheVersion() {
        assertEquals("m1_en_1", DownLoadPath.getJsonFileName(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(qualifiers = "en")
    public void otherLanguagesTakeTheSecondPartWhenThereIsOne() {
        assertEquals("7", ServiceCtrl.getJsonVersion(RuntimeEnvironment.getApplication(), "3_7"));
        // A version with no underscore is returned whole, and a null version gives null rather
        // than an exception.
        assertEquals("3", ServiceCtrl.getJsonVersion(RuntimeEnvironment.getApplication(), "3"));
        assertNull(ServiceCtrl.getJsonVersion(RuntimeEnvironment.getApplication(), null));
    }
}
