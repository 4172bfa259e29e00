package yo.host.location2;

import android.location.Location;

/** Downloads location info for an Android location */
public abstract class LocationInfoDownloader {
  /** Starts downloading location info for the given Android location */
  public abstract void download(Location androidLocation, boolean manual);

  /**
   * Stops any download in progress.
   */
  public abstract void cancel();

  /**
   * True while a download or a retry of one is outstanding; download must not be called then.
   */
  public abstract boolean isPending();

  /**
   * The location last passed to download, or null before the first call.
   */
  public abstract Location getLocation();
}
