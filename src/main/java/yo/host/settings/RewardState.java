/*
 * Grants the seven-day ad-free reward: activate() writes the end of the ad-free time into the
 * writable options, while isActive() reports whether rewards apply at all, from HostModel's
 * free-edition flag.
 */
package yo.host.settings;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtil;

import yo.lib.model.repository.Options;

/**
 * The games' reward, no advertising for 7 days. Rewards are given while the edition shows ads;
 * activate() records the end of the ad-free time in the options.
 */
public class RewardState {
	/**
	 * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
	 */
	private static final long REWARD_MS = 7L * 24 * 60 * 60 * 1000;

	public boolean isActive() {
		return HostModel.isFree();
	}

	public void activate() {
		JSONObject json = Options.getWrite().getJson();
		JsonUtil.putString(json, "adFreeUntilGmt", DateUtil.formatDate(DateUtil.currentTime() + REWARD_MS));
		Options.getWrite().invalidate();
	}
}
