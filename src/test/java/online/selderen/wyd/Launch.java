package online.selderen.wyd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Start of the app, with Robolectric as the device (the suite skips it: its name matches no test
 * pattern). mvn -q test -Dtest=Launch [-DpatchBase=file://$PWD/stubs/patch/] [-Dargs="..."]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();

        // A debug build, as the patchBase extra needs, with the disk's real free room.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        File ext = app.getExternalFilesDir(null);
        int blocks = (int)Math.min(Integer.MAX_VALUE, ext.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(ext, blocks, blocks, blocks);

        Activity activity = launch(System.getProperty("patchBase"), System.getProperty("args"));
        String shown = "", end = "Stopped after two minutes";
        boolean asked = false;

        // The main looper runs in real time for two minutes at most.
        for (long stop = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < stop; )
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

            Intent game = shadowOf(activity).getNextStartedActivity();
            if (game != null)
            {
                Robolectric.buildActivity(WYDActivity.class, game).setup();
                end = "Game started";
                break;
            }
            String now = screen(activity);
            if (!shown.equals(now)) System.out.println(shown = now);
            if (!views(activity, ProgressBar.class).isEmpty()) continue;

            // Waiting on the player: the first question is answered yes, anything else is an error.
            List<Button> buttons = views(activity, Button.class);
            if (asked || buttons.isEmpty() || shown.contains("[Tentar de novo]"))
            {
                end = "Stopped on an error";
                break;
            }
            buttons.get(buttons.size() - 1).performClick();
            asked = true;
        }
        System.out.println(end);
        for (String tag : new String[]{ "WYD", "SDL" })
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
                System.out.println(tag + ": " + item.msg);
    }

    // Starts the launcher as Android does: the manifest's launcher intent, with the extras.
    static Activity launch(String base, String args) throws ClassNotFoundException
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
            .putExtra("patchBase", base).putExtra("args", args);
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
            .asSubclass(Activity.class), intent).setup().get();
    }

    // The visible views of a type, in screen order.
    static <T extends View> List<T> views(Activity activity, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        List<View> open = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        while (!open.isEmpty())
        {
            View v = open.remove(0);
            if (v.getVisibility() != View.VISIBLE) continue;
            if (type.isInstance(v)) found.add(type.cast(v));
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++)
                open.add(i, ((ViewGroup)v).getChildAt(i));
        }
        return found;
    }

    // What the player sees: each text, buttons in brackets.
    static String screen(Activity activity)
    {
        List<String> texts = new ArrayList<>();
        for (TextView t : views(activity, TextView.class))
            if (t.length() > 0) texts.add(t instanceof Button ? "[" + t.getText() + "]" : t.getText().toString());
        return String.join(" | ", texts);
    }
}
