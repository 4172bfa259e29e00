/*
 * Tracks whether the app is unlocked and answers edition and trial queries. start subscribes to
 * Options changes and computes the state; refreshUnlocked dispatches changed only when the state
 * flips, while an Options change also dispatches it once more afterward.
 */
package yo.host.settings;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import rs.lib.time.DateUtil;

import yo.host.YoHost;
import yo.host.settings.options.InstallOptions;
import yo.lib.model.repository.Options;

public class UnlockManager
{
	private boolean unlocked;

	private EventListener optionsListener = new EventListener() {
    @Override
    public void onEvent(Object event) {
      onOptionsChanged((Event)event);
    }

    public void onOptionsChanged(Event _e) {
      UnlockManager.this.refreshUnlocked();
      changed.dispatch(null);
    }
  };  

	public Signal changed = new Signal();

	public void start()
	{
		Options.getRead().onChange.add(this.optionsListener);
		refreshUnlocked();
  }

	public boolean isUnlocked()
	{
		return this.unlocked;
	}

	public boolean isLocked()
	{
		return !isUnlocked();
	}

	public boolean isStoreDistributed()
	{
		return HostModel.isFree() && (BuildDefaults.defaultStore == HostModel.Store.PLAY_STORE ||
									  BuildDefaults.defaultStore == HostModel.Store.BETA ||
									  BuildDefaults.defaultStore == HostModel.Store.HUAWEI);
	}

	/**
	 * The full version can be bought in the app: the free edition from a store with in-app billing.
	 */
	public boolean isEnabled()
	{
		return isStoreDistributed();
	}

	/**
	 * Buying is offered only while the free edition is still locked.
	 */
	public boolean canBuyFullVersion()
	{
		return HostModel.isFree() && isLocked();
	}

	public boolean isSubscriptionEnabled()
	{
		return HostModel.isSubscriptionEnabled();
	}

	public int getDaysLeft()
	{
		if(isUnlocked())
		{
		}
		return -1;
	}
	
	/**
	 * Counts whole days since the recorded install time: installed 3 days ago gives 7 - 3 = 4,
	 * active; 8 days gives -1, inactive. With no recorded time, stored as 0, the trial is never
	 * active.
	 */
	public boolean isTrialActive()
	{
		long installTime = getInstallTime();
		if(installTime < 0)
		{
			return false;
		}
		long daysLeft = 7 - installTime;
		return daysLeft >= 0;
	}

	private long getInstallTime()
	{
		long time = InstallOptions.getInstallTime();
		if(time == 0)
		{
			return -1;
		}
		return DateUtil.dayDifference(DateUtil.currentTime(), time);
	}

	public void recordInstallTime()
	{
		InstallOptions.setInstallTime(DateUtil.currentTime());
	}

	public void refreshUnlocked()
	{
		// The unlimited edition is always unlocked; other editions depend on the data sync license
		// being valid.
		boolean unlocked = HostModel.edition == HostModel.Edition.UNLIMITED;
		if(!unlocked)
		{
			unlocked = YoHost.getInstance().getDataSync().getLicense().isValid();
		}
		if(this.unlocked == unlocked)
		{
			return;
		}
		this.unlocked = unlocked;
		this.changed.dispatch(null);
	}
}
