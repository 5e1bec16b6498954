/*
 * Builds WYDActivity with Robolectric and checks it through what the SDL base class logs under the
 * SDL tag: the libraries, the split arguments and the cutout insets. Other checks read the
 * window's preferred refresh rate and the reported display rate.
 */
package online.selderen.wyd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Insets;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// Jobs 11 to 13: the game activity as Robolectric starts it, over the SDL stand-in.
@RunWith(RobolectricTestRunner.class)
public class WYDActivityTest
{
    private static ActivityController<WYDActivity> game(String args)
    {
        Intent intent = new Intent();
        // With no extra the activity sees no args at all, a case apart from a blank string.
        if (args != null) intent.putExtra("args", args);
        return Robolectric.buildActivity(WYDActivity.class, intent).setup();
    }

    private static String sdlLog()
    {
        StringBuilder b = new StringBuilder();
        // ShadowLog keeps the messages of the current test in order; each one ends with a newline
        // here.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) b.append(item.msg).append('\n');
        return b.toString();
    }

    @Test
    public void startsSdlWithItsLibrariesAndTheSplitArguments()
    {
        // Tabs and runs of spaces split alike, and the outer blanks add no empty arguments.
        ActivityController<WYDActivity> c = game("  -server  local\t-fps 30 ");
        assertTrue(WYDActivity.sAlive);
        assertEquals("load library SDL3\nload library main\n"
                     + "main arguments [-server, local, -fps, 30]\n", sdlLog());

        c.destroy();
        assertFalse(WYDActivity.sAlive);
    }

    @Test
    public void absentOrBlankArgumentsGiveNone()
    {
        assertArrayEquals(new String[0], game(null).get().getArguments());
        assertArrayEquals(new String[0], game(" \t ").get().getArguments());
    }

    @Test
    public void cutoutInsetsReachNativeCode()
    {
        WYDActivity activity = game(null).get();
        // The content view's first child is the surface that SDL set as content.
        View surface = ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);

        surface.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.displayCutout(), Insets.of(10, 20, 30, 40))
            .build());
        // Insets.of takes left, top, right, bottom (10, 20, 30, 40), while native code gets left,
        // right, top, bottom: 10 30 20 40.
        assertTrue(sdlLog().contains("insets 10 30 20 40\n"));
    }

    @Test
    public void frameRateCapReachesTheWindowAndTheDisplayRateIsReported()
    {
        WYDActivity activity = game(null).get();

        activity.setFrameRateCap(30);
        assertEquals(30f, activity.getWindow().getAttributes().preferredRefreshRate, 0f);
        Display display = activity.getWindowManager().getDefaultDisplay();
        assertEquals(display.getRefreshRate(), activity.displayRefreshRate(), 0f);
    }
}
