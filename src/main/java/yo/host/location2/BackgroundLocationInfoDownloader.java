/*
 * Hands location info downloads to the host's job controller instead of running them here, and
 * keeps only the last Android location it was given. download records that location and asks the
 * controller for info at its coordinates; cancel and isPending go to the same controller.
 */
package yo.host.location2;

import android.location.Location;

import yo.host.YoHost;

public class BackgroundLocationInfoDownloader extends LocationInfoDownloader {
    protected Location lastLocation;

    public void stop() {
        cancel();
    }

    @Override
    public void download(Location androidLocation, boolean manual) {
        if (androidLocation == null) {
            throw new IllegalStateException("androidLocation is null");
        } else if (isPending()) {
            throw new IllegalStateException("BackgroundLocationInfoDownloader is pending");
        } else {
            this.lastLocation = androidLocation;
            YoHost.getInstance().getJobController().downloadGeoLocationInfo(this.lastLocation.getLatitude(), this.lastLocation.getLongitude(), "blid");
        }
    }

    @Override
    public void cancel() {
        YoHost.getInstance().getJobController().cancelGeoLocationInfoDownload();
    }

    @Override
    public boolean isPending() {
        // Pending needs both a download pending in the job controller and a location recorded by
        // an earlier download call.
        return YoHost.getInstance().getJobController().isGeoLocationInfoDownloadPending() && this.lastLocation != null;
    }

    @Override
    public Location getLocation() {
        return this.lastLocation;
    }
}
