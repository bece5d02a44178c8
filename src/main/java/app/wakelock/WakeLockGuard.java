package app.wakelock;

import android.content.Context;
import android.os.PowerManager;

import java.util.concurrent.atomic.AtomicBoolean;

import wakeup.WakeUpHelper;

/**
 * <p>
 *     Wraps a {@link PowerManager.WakeLock}. When released while marked active,
 *     {@link WakeUpHelper#cancelWakeUp(Context)} is called before the lock itself is released.
 * </p>
 */
public class WakeLockGuard implements Releasable {

    private final PowerManager.WakeLock wakeLock;
    private final Context context;
    private final AtomicBoolean active;

    public WakeLockGuard(PowerManager.WakeLock wakeLock, Context context) {
        this.wakeLock = wakeLock;
        this.context = context;

        //current active status
        active = new AtomicBoolean(false);
    }

    /**
     * The flag is handed out itself rather than copied, so callers set the active state that
     * release checks.
     */
    @Override
    public AtomicBoolean getActive() {
        return active;
    }

    @Override
    public void release() {
        // Cancel runs before the lock is released, so it happens while the device is still held
        // awake.
        if (active.get())
            WakeUpHelper.cancelWakeUp(context);
        // The wake lock is released whether or not active is set; only the cancel call depends on
        // the flag.
        wakeLock.release();
    }
}
