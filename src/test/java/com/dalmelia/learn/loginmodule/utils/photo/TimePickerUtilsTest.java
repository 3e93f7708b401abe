/*
 * Tests TimePickerUtils' birthday picker. Each test sets it up with a fresh activity, the TextView
 * to fill and a callback that sets picked[0]. show stores a saved date string, opens the picker
 * and returns the DatePicker of the latest dialog. That lets each test check which date is
 * preselected and then pick another.
 */
package com.dalmelia.learn.loginmodule.utils.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.DatePicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimePickerUtilsTest {

    private TextView birthday;
    /**
     * A one-element array so the lambda can record that the callback ran.
     */
    private final boolean[] picked = new boolean[1];

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        birthday = new TextView(activity);
        TimePickerUtils.initTimePicker(activity, birthday, () -> picked[0] = true);
    }

    private DatePicker show(String saved) {
        TimePickerUtils.setDefaultTime(saved);
        TimePickerUtils.showPickView();
        return ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
    }

    @Test
    public void savedBirthdayIsPreselectedAndThePickedDateIsWrittenInTheDataColour() {
        DatePicker picker = show("2010-03-05");
        assertEquals(2010, picker.getYear());
        // DatePicker months count from 0, so March is 2; likewise 6 below is July, which the text
        // shows as 07.
        assertEquals(2, picker.getMonth());
        assertEquals(5, picker.getDayOfMonth());
        picker.updateDate(2011, 6, 9);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the click run before the text and colour are read.
        ShadowLooper.idleMainLooper();
        assertEquals("2011-07-09", birthday.getText().toString());
        assertEquals(Color.parseColor("#FF333333"), birthday.getCurrentTextColor());
        assertTrue(picked[0]);
    }

    @Test
    public void anEmptyOrOutOfRangeSavedDateOpensOnToday() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(year, show("").getYear());
        // 1899-12-31 lies before the earliest accepted date and next New Year's Day lies after
        // today, so both fall back to the current year. 1900-01-01 is kept as given.
        assertEquals(year, show("1899-12-31").getYear());
        assertEquals(year, show((year + 1) + "-01-01").getYear());
        assertEquals(1900, show("1900-01-01").getYear());
    }
}
