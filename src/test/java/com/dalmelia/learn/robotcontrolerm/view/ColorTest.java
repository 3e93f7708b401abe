/*
 * Touches the vertical colour strip a tenth of the way down and checks that the eye frame sent to
 * the robot carries the colour drawn there. The expected colour is found the way the picker shows
 * it. The opaque rows of the thumb image give its middle row, that row is scaled from strip height
 * to the height of the colour bitmap, and the pixel in the bitmap's middle column is read. Native
 * graphics mode makes Robolectric hold real pixels, which getPixel relies on.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.learn.robotcontrolerm.AppHost;
import com.dalmelia.learn.robotcontrolerm.MainActivity;
import com.dalmelia.learn.robotcontrolerm.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import robot.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorTest {
    @Rule
    public final RobotStandIn robot = new RobotStandIn();

    @Test
    public void touchOnTheStripLightsTheEyesInTheColourUnderTheThumb() throws Exception {
        MainActivity activity = AppHost.startMain(5).get();
        assertTrue(AppHost.runUntil(6000, () -> TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()
                && robot.waitFor(0x11, 0x0F, 0) != null));
        View picker = activity.findViewById(R.id.verticalColorPickerView1), strip = picker.findViewById(R.id.ring_color_bg);
        AppHost.touch(activity, strip, MotionEvent.ACTION_DOWN, 0, strip.getHeight() * 0.1f);
        // The thumb's middle row, in the thumb image as tall as the strip
        Bitmap thumb = ((BitmapDrawable) ((ImageView) picker.findViewById(R.id.ring_color_thumb_down_arrow)).getDrawable()).getBitmap();
        // top starts at -1 to mean no opaque row yet, and bottom ends on the last opaque row; for
        // example, opaque rows 40 to 60 give a middle row of 50.
        int top = -1, bottom = 0;
        for (int y = 0; y < thumb.getHeight(); y++) {
            for (int x = 0; x < thumb.getWidth(); x++) {
                if (Color.alpha(thumb.getPixel(x, y)) != 0) {
                    top = top < 0 ? y : top;
                    bottom = y;
                }
            }
        }
        Bitmap colours = BitmapFactory.decodeResource(activity.getResources(), R.drawable.colorchoicebgvertical);
        // The middle row is in strip pixels and is multiplied before dividing by the strip height,
        // so little is lost to integer division; for example, row 50 on a 500-px strip over a
        // 1000-px bitmap reads bitmap row 100.
        int colour = colours.getPixel(colours.getWidth() / 2, (top + bottom) / 2 * colours.getHeight() / strip.getHeight());
        byte[] rgb = {(byte) Color.red(colour), (byte) Color.green(colour), (byte) Color.blue(colour)};
        // Eye-LED frames carry the colour once for each of the 16 LEDs
        assertTrue(AppHost.runUntil(3000, () -> {
            byte[] eyes = AppHost.lastPayload(robot, 0xA3, 0x31, -1);
            // Bytes 45 to 47 are the 16th LED, since each LED takes three bytes (15 × 3 = 45);
            // copyOfRange pads a shorter frame with zeros, so a short frame would not match a
            // non-black colour.
            return eyes != null && Arrays.equals(rgb, Arrays.copyOfRange(eyes, 45, 48));
        }));
    }
}
