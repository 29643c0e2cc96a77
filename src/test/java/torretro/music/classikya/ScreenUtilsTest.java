/*
 * Verifies with Robolectric that isSmallScreen calls a 480dp-high mdpi display small and a
 * 501dp-high one not, for application and activity contexts alike, and returns false for null.
 */
package torretro.music.classikya;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenUtilsTest {
    @Test
    public void screensUpTo500PixelsHighAreSmall() {
        // At mdpi one dp is one pixel, so this screen is 480 pixels high.
        RuntimeEnvironment.setQualifiers("w320dp-h480dp-mdpi");
        assertTrue(ScreenUtils.isSmallScreen(RuntimeEnvironment.getApplication()));
        assertTrue(ScreenUtils.isSmallScreen(Robolectric.buildActivity(Activity.class).setup().get()));

        // One dp over 500 must flip the result to not small.
        RuntimeEnvironment.setQualifiers("w320dp-h501dp-mdpi");
        assertFalse(ScreenUtils.isSmallScreen(RuntimeEnvironment.getApplication()));
        assertFalse(ScreenUtils.isSmallScreen(Robolectric.buildActivity(Activity.class).setup().get()));

        assertFalse(ScreenUtils.isSmallScreen(null));
    }
}
