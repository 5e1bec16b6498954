/*
 * Stand-in for SDL's Java side, which no registry here serves. The native SDL3 and the game
 * ("main") are Android builds that no JVM loads, so this only logs what SDL would load and
 * hand to the game. It holds only the members that WYDActivity calls or overrides.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity
{
    private static final String TAG = "SDL";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        for (String library : getLibraries())
            Log.i(TAG, "load library " + library);

        setContentView(createSDLSurface(this));
        Log.i(TAG, "main arguments " + Arrays.toString(getArguments()));
    }

    protected String[] getLibraries()
    {
        return new String[0];
    }

    protected String[] getArguments()
    {
        return new String[0];
    }

    protected SDLSurface createSDLSurface(Context context)
    {
        return new SDLSurface(context);
    }

    // What native code would receive as the display cutout.
    public static void onNativeInsetsChanged(int left, int right, int top, int bottom)
    {
        Log.i(TAG, "insets " + left + " " + right + " " + top + " " + bottom);
    }
}
