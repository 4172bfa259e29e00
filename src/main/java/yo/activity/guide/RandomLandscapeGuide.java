/*
 * Announces the random landscape feature with the NewFeatureGuide dialog and, on Try, opens the
 * landscape collection scrolled to the "#random" entry. This guide then finishes only when that
 * collection guide finishes; cancelling the dialog finishes it at once.
 */
package yo.activity.guide;

import android.os.Bundle;

import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.R;
import yo.host.options.OfferPrefs;

public final class RandomLandscapeGuide extends NewFeatureGuide {

    public RandomLandscapeGuide(GuideController controller) {
        super(controller);

        setTitle(rs.lib.calendar.Strings.get("Random landscape"));
        setSummary(rs.lib.calendar.Strings.get("New landscape every day"));
        setImageResId(R.drawable.new_york_no_ads);
    }

    @Override
    protected void onDismissed() {
        // Runs after every close, whether via Try or cancel, so the offer is recorded as seen and
        // logged whichever way the dialog ends.
        OfferPrefs.setRandomLandscapeOfferSeen(true);
        SystemContext.getInstance().firebaseAnalytics.logEvent("new_random_landscape_offered", new Bundle());
    }

    @Override
    protected void onCancelled() {
        finish();
    }

    @Override
    public void onTry() {
        LandscapeCollectionGuide collectionGuide = new LandscapeCollectionGuide(controller);
        collectionGuide.immediate = true;
        collectionGuide.title = rs.lib.calendar.Strings.get("Random landscape");
        collectionGuide.scrollToLandscapeId = "#random";
        collectionGuide.scrollToMiddle = true;
        // Keeps this guide active until the collection guide reports its finish.
        collectionGuide.finishedSignal.addOnce((EventListener)(new EventListener() {
            @Override
            public void onEvent(Object event) {
                onLandscapeFinished((Event)event);
            }

            public void onLandscapeFinished(Event e) {
                finish();
            }
        }));
        collectionGuide.start();
    }
}
