/*
 * Stores per-offer launch counters, sale and rate timestamps, and "seen" flags as keys directly at
 * the root of the shared options JSON, rather than in a child object. Static methods reach the
 * private helpers through the single instance. Getters read the read-side options, and setters
 * write the write-side options and then call invalidate. Timestamps are stored as strings produced
 * by DateUtil.formatDate and read back with DateUtil.parseDateAlt.
 */
package yo.host.options;

import android.text.TextUtils;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtil;
import yo.lib.model.repository.Options;

public final class OfferPrefs {

    public static final OfferPrefs instance = new OfferPrefs();

    /**
     * Offer ids are prefixed to key names; for example, "sale" gives "saleOfferLaunchCount" and
     * "saleOfferLaunchDelta".
     */
    public static String photoLandscapeOfferId = "photoLandscape";

    public static String saleOfferId = "sale";

    private OfferPrefs() {
    }


    public static final void setOfferLaunchCount(String id, long value) {
        JsonUtil.setLong(instance.getOptionsJson(true), id + "OfferLaunchCount", value);
        Options.getWrite().invalidate();
    }

    public static final long getOfferLaunchCount(String id) {
        long value = JsonUtil.getLong(instance.getOptionsJson(false), id + "OfferLaunchCount", instance.getDefaultLaunchCount(id));
        return value;
    }

    public static final void setOfferLaunchDelta(String id, long value) {
        JsonUtil.setLong(instance.getOptionsJson(true), id + "OfferLaunchDelta", value);
        Options.getWrite().invalidate();
    }

    public static final long getOfferLaunchDelta(String id) {
        // The delta falls back to the same per-offer default as the launch count. For example,
        // with nothing stored, getOfferLaunchDelta("sale") returns 0.
        long value = JsonUtil.getLong(instance.getOptionsJson(false), id + "OfferLaunchDelta", instance.getDefaultLaunchCount(id));
        return value;
    }

    /**
     * The photo landscape offer and any unknown id both default to 10, and only the sale offer
     * defaults to 0.
     */
    private final int getDefaultLaunchCount(String id) {
        boolean result = TextUtils.equals(photoLandscapeOfferId, id);
        if (result) {
            return 10;
        }
        result = TextUtils.equals(saleOfferId, id);
        if (result) {
            return 0;
        }
        return 10;
    }

    public static final long getLastSaleDate() {
        String millisecondsPlusTimezoneOffset = JsonUtil.getString(instance.getOptionsJson(false), "lastSaleDate");
        long time = DateUtil.parseDateAlt(millisecondsPlusTimezoneOffset);
        return time;
    }

    public static final void setLastSaleDate(long value) {
        String millisecondsPlusTimezoneOffset = DateUtil.formatDate(value);
        JsonUtil.setString(instance.getOptionsJson(true), "lastSaleDate", millisecondsPlusTimezoneOffset);
        Options.getWrite().invalidate();
    }

    /**
     * The time the rate prompt was seen is preferred. The general rate-click time is the fallback,
     * and if neither is valid the sale counts as expired.
     */
    public static final boolean isSaleExpired() {
        long rateClickTime = instance.getRateSeenTime();
        if (DateUtil.isInvalid(rateClickTime)) {
            rateClickTime = GeneralOptions.getRateClickedTime();
        }
        if (DateUtil.isInvalid(rateClickTime)) {
            return true;
        }
        long now = DateUtil.currentTime();
        // The L suffix keeps the product in long arithmetic. One year is 31,536,000,000 ms, which
        // would overflow an int. A time 100 days old gives false, and 400 days gives true; exactly
        // one year still gives false because of >=.
        return rateClickTime + 365L * 24 * 60 * 60 * 1000 >= now ? false : true;
    }

    private final long getRateSeenTime() {
        String millisecondsPlusTimezoneOffset = JsonUtil.getString(getOptionsJson(false), "rateSeenGmt", (String) null);
        long time = DateUtil.parseDateAlt(millisecondsPlusTimezoneOffset);
        return time;
    }

    /**
     * Unlike the other setters this is an instance method, so callers reach it through instance.
     * It records the current time, which isSaleExpired prefers over the general rate-click time.
     */
    public final void markRateSeen() {
        String millisecondsPlusTimezoneOffset = DateUtil.formatDate(DateUtil.currentTime());
        JsonUtil.setString(getOptionsJson(true), "rateSeenGmt", millisecondsPlusTimezoneOffset);
        Options.getWrite().invalidate();
    }

    public static final boolean isRandomLandscapeOfferSeen() {
        boolean result = JsonUtil.getBoolean(instance.getOptionsJson(false), "randomLandscapeOfferSeen", false);
        return result;
    }

    public static final void setRandomLandscapeOfferSeen(boolean isSeen) {
        JsonUtil.setBoolean(instance.getOptionsJson(true), "randomLandscapeOfferSeen", isSeen);
        Options.getWrite().invalidate();
    }

    /**
     * The full-version tutorial is offered until it was seen once.
     */
    public static final boolean isTutorialEnabled() {
        // This reads the key "featureSeen_tutorial", which becomes true after
        // setFeatureSeen("tutorial").
        return !isFeatureSeen("tutorial");
    }

    /**
     * A null id throws instead of building the key "featureSeen_null".
     */
    public static final boolean isFeatureSeen(String featureId) {
        if (featureId == null) {
            throw new RuntimeException("featureId is null");
        }
        boolean result = JsonUtil.getBoolean(instance.getOptionsJson(false), "featureSeen_" + featureId, false);
        return result;
    }

    public static final void setFeatureSeen(String featureId) {
        if (featureId == null) {
            throw new RuntimeException("featureId is null");
        }
        JsonUtil.setBoolean(instance.getOptionsJson(true), "featureSeen_" + featureId, true);
        Options.getWrite().invalidate();
    }

    /**
     * No invalidation happens here; each setter calls invalidate itself after writing.
     */
    private final JSONObject getOptionsJson(boolean write) {
        Options options = Options.geti(write);
        JSONObject json = options.getJson();
        return json;
    }
}
