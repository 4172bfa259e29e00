/*
 * Static lookup tables keyed by bare GeoNames country ids, filled once when the class loads. They
 * cover left-hand traffic countries, countries whose weekend is Friday and Saturday, a map from id
 * to two-letter country code, and the countries Foreca radar covers. The two radar checks pass
 * their argument through LocationUtil.stripGn before the lookup; the other tables do no stripping.
 */
package yo.lib.model.location;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Country facts keyed by the GeoNames id of the country (the first segment of a location's path).
 */
public class LocationConstants {
	/**
	 * An array, not a set, so checking membership takes a scan.
	 */
	public static final String[] LEFT_HAND_TRAFFIC_COUNTRIES = {
			"2635167", // United Kingdom
			"2963597", // Ireland
			"146669",  // Cyprus
			"2562770", // Malta
			"1861060", // Japan
			"2077456", // Australia
			"2186224", // New Zealand
			"1269750", // India
			"1168579", // Pakistan
			"1210997", // Bangladesh
			"1227603", // Sri Lanka
			"1643084", // Indonesia
			"1605651", // Thailand
			"1733045", // Malaysia
			"1880251", // Singapore
			"1819730", // Hong Kong
			"953987",  // South Africa
			"192950",  // Kenya
			"3489940", // Jamaica
	};

	/**
	 * Wrapped unmodifiable, so add or remove throws UnsupportedOperationException.
	 */
	public static final Set<String> FRI_SAT_WEEKEND_COUNTRIES_SET = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"102358",  // Saudi Arabia
			"357994",  // Egypt
			"294640",  // Israel
			"289688",  // Qatar
			"285570",  // Kuwait
			"290291",  // Bahrain
			"286963",  // Oman
			"248816",  // Jordan
			"99237",   // Iraq
			"163843",  // Syria
			"2589581", // Algeria
			"2215636", // Libya
			"366755",  // Sudan
			"1210997"  // Bangladesh
	)));

	public static final Map<String, String> geonameIdToCountryCode;

	static {
		// Flattened pairs: each id is followed by its lowercase code. The list must have an even
		// length, or pairs[i + 1] runs past the end when the class loads.
		String[] pairs = {
				"6252001", "us", "6251999", "ca", "3996063", "mx", "3469034", "br", "3865483", "ar", "3895114", "cl",
				"2635167", "gb", "2963597", "ie", "2921044", "de", "3017382", "fr", "3175395", "it", "2510769", "es",
				"2264397", "pt", "2750405", "nl", "2802361", "be", "2960313", "lu", "2658434", "ch", "2782113", "at",
				"798544", "pl", "3077311", "cz", "3057568", "sk", "719819", "hu", "3190538", "si", "3202326", "hr",
				"798549", "ro", "732800", "bg", "390903", "gr", "146669", "cy", "2562770", "mt", "6290252", "rs",
				"3194884", "me", "2623032", "dk", "3144096", "no", "2661886", "se", "660013", "fi", "2629691", "is",
				"453733", "ee", "458258", "lv", "597427", "lt", "2017370", "ru", "690791", "ua", "630336", "by",
				"617790", "md", "1522867", "kz", "614540", "ge", "174982", "am", "587116", "az", "1512440", "uz",
				"298795", "tr", "294640", "il", "102358", "sa", "290557", "ae", "289688", "qa", "285570", "kw",
				"357994", "eg", "1861060", "jp", "1835841", "kr", "1814991", "cn", "1668284", "tw", "1819730", "hk",
				"1269750", "in", "1168579", "pk", "1210997", "bd", "1643084", "id", "1605651", "th", "1733045", "my",
				"1880251", "sg", "1694008", "ph", "1562822", "vn", "2077456", "au", "2186224", "nz", "953987", "za",
				"192950", "ke", "2328926", "ng"
		};
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			// A repeated id keeps the last code given.
			map.put(pairs[i], pairs[i + 1]);
		}
		// A read-only view of a map held nowhere else, so the table cannot change after loading.
		geonameIdToCountryCode = Collections.unmodifiableMap(map);
	}

	/**
	 * Private and only read by isForecaEuropeanRadarCountry, so it stays fixed though it is not
	 * wrapped.
	 */
	private static final Set<String> FORECA_EUROPEAN_RADAR_COUNTRIES = new HashSet<String>(Arrays.asList(
			"2635167", "2963597", "2921044", "3017382", "3175395", "2510769", "2264397", "2750405", "2802361",
			"2960313", "2658434", "2782113", "798544", "3077311", "3057568", "719819", "3190538", "3202326",
			"2623032", "3144096", "2661886", "660013", "453733", "458258", "597427"
	));

	public static boolean isForecaEuropeanRadarCountry(String countryId) {
		return FORECA_EUROPEAN_RADAR_COUNTRIES.contains(LocationUtil.stripGn(countryId));
	}

	/**
	 * Europe, Japan and Australia.
	 */
	public static boolean isForecaRadarCountry(String countryId) {
		String id = LocationUtil.stripGn(countryId);
		// For example, "1861060" is not in the European set but matches here, so the check returns
		// true.
		return isForecaEuropeanRadarCountry(id) || "1861060".equals(id) || "2077456".equals(id);
	}
}
