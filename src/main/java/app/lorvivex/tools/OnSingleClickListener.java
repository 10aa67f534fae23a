/*
 * Click listener base that calls onSingleClick only when more than 1000 ms of uptime have passed
 * since the previous click.
 */
package app.lorvivex.tools;

import android.os.SystemClock;
import android.view.View;

public abstract class OnSingleClickListener implements View.OnClickListener
{
    private static final long MIN_CLICK_INTERVAL = 1000;
    private long mLastClickTime;

    @Override
    public final void onClick(View v)
    {
        long currentClickTime = SystemClock.uptimeMillis();
        long elapsedTime = currentClickTime - mLastClickTime;
        // Stored even for ignored clicks, so taps at 5000, 5600 and 6400 ms fire only the first,
        // because each ignored tap restarts the wait.
        mLastClickTime = currentClickTime;

        // Limita el intervalo de clicks
        if (elapsedTime <= MIN_CLICK_INTERVAL)
            return;

        onSingleClick(v);
    }
    public abstract void onSingleClick(View v);
}
