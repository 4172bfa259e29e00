/*
 * Turns short weather JSON into a MomentWeather and checks the icon number WeatherIconPicker gives
 * for it by day and by night. The sky, precipitation and thunderstorm parts are tested in turn,
 * and so are the empty, null and unknown cases, which give -1 or WeatherIcon.UNSUPPORTED.
 */
package yo.lib.gl.ui.weather;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.lib.model.weather.model.MomentWeather;

/**
 * The icon of a weather: the sky by day and by night, precipitation over the sky, thunderstorm
 * over precipitation, nothing without weather.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherIconPickerTest {
	/**
	 * The tests share one picker. Only its answers are checked, so none of them depends on another
	 * test's state.
	 */
	private final WeatherIconPicker picker = new WeatherIconPicker();

	/**
	 * Wraps the given sky JSON in a weather object whose temperature is 10. sky must be valid JSON
	 * text, or the JSONObject constructor throws and the test fails.
	 */
	private static MomentWeather weather(String sky) throws Exception {
		MomentWeather weather = new MomentWeather();
		weather.readJson(new JSONObject("{\"temperature\":{\"value\":10},\"sky\":" + sky + "}"));
		return weather;
	}

	@Test
	public void theSkyHasADayAndANightIcon() throws Exception {
		MomentWeather clear = weather("{\"clouds\":{\"value\":\"clear\"}}");
		// The second argument means night: clear gives 1 by day and 2 by night.
		assertEquals(1, picker.pickForDayTime(clear, false));
		assertEquals(2, picker.pickForDayTime(clear, true));
		MomentWeather partly = weather("{\"clouds\":{\"value\":\"partlyCloudy\"}}");
		assertEquals(5, picker.pickForDayTime(partly, false));
		assertEquals(6, picker.pickForDayTime(partly, true));
		// a cloudy sky looks the same at night
		MomentWeather overcast = weather("{\"clouds\":{\"value\":\"overcast\"}}");
		assertEquals(9, picker.pickForDayTime(overcast, false));
		assertEquals(9, picker.pickForDayTime(overcast, true));
	}

	@Test
	public void precipitationAndThunderstormWinOverTheSky() throws Exception {
		// Overcast sky with regular rain gives 11 by day. A mostly cloudy sky with light rain
		// gives 10 at night.
		assertEquals(11, picker.pickForDayTime(weather("{\"clouds\":{\"value\":\"overcast\"},\"precipitation\":{\"mode\":\"rain\",\"intensity\":\"regular\"}}"), false));
		assertEquals(10, picker.pickForDayTime(weather("{\"clouds\":{\"value\":\"mostlyCloudy\"},\"precipitation\":{\"mode\":\"rain\",\"intensity\":\"light\"}}"), true));
		// rain from a broken sky is a shower, which keeps day and night apart
		MomentWeather shower = weather("{\"clouds\":{\"value\":\"fair\"},\"precipitation\":{\"mode\":\"rain\",\"intensity\":\"regular\"}}");
		assertEquals(19, picker.pickForDayTime(shower, false));
		assertEquals(20, picker.pickForDayTime(shower, true));
		// With an overcast sky, regular snow gives 14 and heavy snow at night gives 15, so
		// intensity selects the icon.
		assertEquals(14, picker.pickForDayTime(weather("{\"clouds\":{\"value\":\"overcast\"},\"precipitation\":{\"mode\":\"snow\",\"intensity\":\"regular\"}}"), false));
		assertEquals(15, picker.pickForDayTime(weather("{\"clouds\":{\"value\":\"overcast\"},\"precipitation\":{\"mode\":\"snow\",\"intensity\":\"heavy\"}}"), true));
		// Thunderstorm "yes" over rain gives 21 instead of a rain icon.
		assertEquals(21, picker.pickForDayTime(weather("{\"clouds\":{\"value\":\"overcast\"},\"precipitation\":{\"mode\":\"rain\"},\"thunderstorm\":{\"value\":\"yes\"}}"), false));
	}

	@Test
	public void noWeatherHasNoIconAndAnUnknownSkyTheUnsupportedOne() throws Exception {
		// A MomentWeather never filled from JSON and a null weather both give -1. A weather with a
		// temperature but an empty sky gives UNSUPPORTED.
		assertEquals(-1, picker.pickForDayTime(new MomentWeather(), false));
		assertEquals(-1, picker.pickForDayTime(null, false));
		assertEquals(WeatherIcon.UNSUPPORTED, picker.pickForDayTime(weather("{}"), false));
		// convertForDayTime takes a value name directly. A name it does not know also gives
		// UNSUPPORTED.
		assertEquals(WeatherIcon.UNSUPPORTED, picker.convertForDayTime("tornado", false));
	}
}
