/*
 * Reports whether the display is at most 500 pixels tall, reading metrics from an activity's
 * window or else from the context's resources; a null context gives false.
 */
package torretro.music.classikya;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class ScreenUtils {

    public static boolean isSmallScreen( Context context )
    {
        boolean default_res = false;

        DisplayMetrics dispmetrics = new DisplayMetrics();
        if ( context != null )
        {
            if ( context instanceof Activity )
                ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dispmetrics);
            else
            {
                Resources res = context.getResources();
                dispmetrics = new DisplayMetrics();
                if ( res != null )
                    dispmetrics = res.getDisplayMetrics();
            }
        }

        if ( context != null && dispmetrics != null )
            default_res = dispmetrics.heightPixels <= 500;

        return default_res;
    }


}
