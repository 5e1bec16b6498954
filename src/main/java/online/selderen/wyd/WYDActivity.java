package online.selderen.wyd;

import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

public class WYDActivity extends SDLActivity
{
    // True from onCreate until onDestroy of the game activity.
    // UpdateActivity checks it to go straight back into the game
    // instead of showing the patcher.
    static volatile boolean sAlive;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so that UpdateActivity sees the game as running even while SDL
        // start-up is still under way.
        sAlive = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        sAlive = false;
        super.onDestroy();
    }

    // Native libraries to load: SDL and the game ("main").
    @Override
    protected String[] getLibraries()
    {
        // Listed in load order: "main" comes after SDL3, which it depends on.
        return new String[]{ "SDL3", "main" };
    }

    // Hands the display cutout insets to native code (API 30 and up).
    @Override
    protected SDLSurface createSDLSurface(Context context)
    {
        return new SDLSurface(context)
        {
            @Override
            public WindowInsets onApplyWindowInsets(
                View v,
                WindowInsets insets)
            {
                if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.R)
                {
                    Insets cutouts = insets.getInsets(
                        WindowInsets.Type.displayCutout());
                    SDLActivity.onNativeInsetsChanged(
                        cutouts.left, cutouts.right,
                        cutouts.top, cutouts.bottom);
                }
                // The insets are returned unchanged so normal dispatch goes on. Below API 30,
                // native code never receives cutout values.
                return insets;
            }
        };
    }

    // Sets the window's preferredRefreshRate hint. Runs on the UI
    // thread.
    public void setFrameRateCap(final int fps)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                WindowManager.LayoutParams attrs
                    = getWindow().getAttributes();
                // This is only a hint to the system. A value of 0 means no preference.
                attrs.preferredRefreshRate = fps;
                getWindow().setAttributes(attrs);
            }
        });
    }

    // Refresh rate of the default display.
    public float displayRefreshRate()
    {
        return getWindowManager().getDefaultDisplay().getRefreshRate();
    }

    // Command line for the game, taken from the "args" intent extra and
    // split on whitespace.
    @Override
    protected String[] getArguments()
    {
        String raw = getIntent() != null
            ? getIntent().getStringExtra("args") : null;

        if (raw == null || raw.trim().isEmpty())
            return new String[0];

        // Trimming first avoids a leading empty argument. There is no quoting, so no argument can
        // contain a space.
        return raw.trim().split("\\s+");
    }
}
