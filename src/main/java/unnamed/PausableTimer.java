package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A Timer for one task. cancel() leaves in mRemainingTime how long the task still had to wait
 * (0 once it is due), so the sing screen can schedule it again with that delay on resume.
 */
public class PausableTimer extends Timer {

	public long mRemainingTime;
	private long _dueTime;

	@Override
	public void schedule(final TimerTask task, long delay) {
		// Wall-clock time, so a change of the device clock shifts mRemainingTime.
		_dueTime = System.currentTimeMillis() + delay;
		mRemainingTime = delay;
		super.schedule(new TimerTask() {
			@Override
			public void run() {
				// one task only: the timer's thread ends after it
				PausableTimer.super.cancel();
				task.run();
			}
		}, delay);
	}

	@Override
	public void cancel() {
		// A cancelled Timer cannot be scheduled again, so resuming needs a new PausableTimer.
		super.cancel();
		mRemainingTime = Math.max(0, _dueTime - System.currentTimeMillis());
	}
}
