/*
 * Stand-in for SDL's drawing surface (see SDLActivity): a SurfaceView that takes its own window
 * insets, so that a subclass's onApplyWindowInsets runs.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;

public class SDLSurface extends SurfaceView implements View.OnApplyWindowInsetsListener
{
    public SDLSurface(Context context)
    {
        super(context);
        setOnApplyWindowInsetsListener(this);
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
    {
        return insets;
    }
}
