/*
 * Draws a bottom HUD strip with two text buttons: a link on the left and the forecast provider's
 * name on the right. The left link is picked at random once per widget; during layout it is
 * replaced by the photo author and URL when the current landscape is a photo with an author.
 * Listeners on landscape switches, view changes and location changes all invalidate, and each
 * layout then recomputes texts, URLs and positions. Highlighting adds a shaded quad behind both
 * buttons.
 */
package yo.app.social;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import kotlin.Unit;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.util2.ActivityLauncher;
import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.stage.text.TextFormat;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.LabeledSkin;
import rs.lib.texture.ColorQuad;
import rs.lib.texture.RsMotionEvent;
import rs.lib.texture.text.TextField;
import rs.lib.util.Utils;

import yo.app.forecast.widget.AbstractHudScreen;
import yo.host.YoHost;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.part.WeatherLink;

public class SocialLinkWidget extends Control {
	/**
	 * Read in doInit to build both buttons' text fields, so it must be set before the control
	 * initialises.
	 */
	public TextFormat textFormat;
	private int padding;
	private LabeledSkin myButton;
	private LabeledSkin forecastButton;
	private AbstractHudScreen myHudController;
	private String myLinkName;
	private String myLinkUrl;
	/**
	 * URL opened by the left button, rewritten on each layout to either the random link or the
	 * photo URL.
	 */
	private String myActionUrl;
	private ColorQuad myShadow;
	
	private final EventListener<Event> landscapeListener = new EventListener() {

		@Override
		public void onEvent(Object event) {

			onLandscapeChanged((Event)event);
		}

		public void onLandscapeChanged(Event event) {
			{
				// Moves viewListener from the old landscape to the new one, so only the current
				// landscape's view changes cause a relayout.
				Landscape landscape = myHudController.stage.getLandscape();
				if (myLandscape != null) {
					myLandscape.onViewChange.remove(viewListener);
				}
				landscape.onViewChange.add(viewListener);
				myLandscape = landscape;
				invalidate();
				return;
			}
		}

	};

	private EventListener<Event> viewListener = (event) -> {
		onViewChanged((Event)event);
	};

	private EventListener<Event> locationListener = (event) -> {
		onLocationChanged((Event)event);
	};
	
	
	private EventListener<Event> myLinkListener = new EventListener() {
		
		@Override
		public void onEvent(Object event) {
			onLinkClick((Event)event);
		}
		
		public void onLinkClick(Event event) {
			RsMotionEvent e = (RsMotionEvent)event;
			// Opens the link only on a release while the pointer is still over the button, and
			// only when layout has set a URL.
			if (!e.isUp()) return;
			if (!myButton.isHit()) return;
			if (myActionUrl == null) return;
			SystemContext.getInstance().taskRunner.post(() -> {
				ActivityLauncher.openUrl(myActionUrl);
				return null;
			});
		}
		
	};
	
	private EventListener<Event> myForecastListener = new EventListener() {
		
		@Override
		public void onEvent(Object event) {
			onForecastClick((Event)event);
		}
		
		public void onForecastClick(Event event) {
			RsMotionEvent e = (RsMotionEvent)event;
			if (!e.isUp()) return;
			if (!forecastButton.isHit()) return;
			// Nothing happens without a forecast link; a link without a URL is logged as severe.
			WeatherLink link = myLocation.weather.forecast.getWeatherLink();
			if (link == null) return;
			String url = link.getUrl();
			if (url == null) {
				DebugLog.logSevere("url missing");
				return;
			}
			
			SystemContext.getInstance().taskRunner.post(() -> {
				return openUrl(url);
			});
		}

		private static Unit openUrl(String url) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// NEW_TASK is needed because the activity is started from a context that may not
				// be an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(url));
				SystemContext.getInstance().getContext().startActivity(intent);
			}
			catch (ActivityNotFoundException e) {
				DebugLog.logException(e);
			}
			catch (SecurityException math) {
				DebugLog.logException(math);
			}
			return null;
		}
		
	};
	
	private Landscape myLandscape;
	private Location myLocation;
	private boolean myHighlighted;
	

	public SocialLinkWidget(AbstractHudScreen hudController) {
		super();
		myHighlighted = false;
		myHudController = hudController;
		myLocation = myHudController.getHost().getModel().getLocation();
		myLocation.onChange.add(locationListener);
		YoStage stage = hudController.stage;
		stage.onLandscapeChange.add(landscapeListener);
		myLandscape = stage.getLandscape();
		if (myLandscape != null) {
			myLandscape.onViewChange.add(viewListener);
		}
		boolean ru = Utils.areEqual(Strings.getLanguage(Strings.getLocale()), "ru");
		// r picks one of five links by which 0.2-wide band it falls in; for a Russian locale a
		// second, independent draw below 0.5 first chooses the VK link. For example r = 0.35 gives
		// the Instagram name, with the .ru URL for Russian users.
		double r = Math.random();
		String linkName;
		String linkUrl;
		if (ru && Math.random() < 0.5) {
			linkName = "ВКонтакте/WeatherApp";
			linkUrl = "http://vk.com/weatherapp";
		} else if (r < 0.2) {
			linkName = "Reddit/WeatherApp";
			linkUrl = "https://www.reddit.com/r/WeatherApp";
		} else if (r < 0.4) {
			linkName = "Instagram/WeatherApp"; 
			linkUrl = ru ?  "http://instagram.com/weatherapp.ru": "http://instagram.com/weatherapp";
		} else if (r < 0.6){
			linkName = "facebook/WeatherApp";
			linkUrl = "http://facebook.com/weatherapp";
		} else if (r < 0.8) {
			linkName = "Twitter/@WeatherApp";
			linkUrl = "http://twitter.com/weatherapp";
		} else {
			linkName = "WeatherApp.example";
			linkUrl = "http://weatherapp.example?ref=android";
		}
		
		myLinkName = linkName;
		myLinkUrl = linkUrl;
	}
	
	@Override
	protected void doInit () {
		float density = getStage().getResourceManager().getScaleFactor();
		
		int textColor = getTextColor();
		
		// Left and right inset is 2 density units.
		padding = (int)(2 * density);
		TextField viewClass = new TextField(textFormat);
		viewClass.setColor(textColor);
		LabeledSkin button = new LabeledSkin(null, viewClass);
		myButton = button;
		addChild(button);
		button.setInteractive(true);
		button.name = "socialLink";
		button.buttonMode = true;
		// Both buttons are at least 44 density-scaled units tall for touch.
		button.minTouchHeight = 44 * density;
		button.getOnMotion().add(myLinkListener);
		
		viewClass = new TextField(textFormat);
		viewClass.setColor(textColor);
		LabeledSkin lskin = new LabeledSkin(null, viewClass);
		forecastButton = lskin;
		addChild(lskin);
		lskin.setInteractive(true);
		lskin.buttonMode = true;
		lskin.minTouchHeight = button.minTouchHeight;
		lskin.getOnMotion().add(myForecastListener);
	}
	
	@Override
	protected void doDispose() {
		myHudController.stage.onLandscapeChange.remove(landscapeListener);
		myButton.getOnMotion().remove(myLinkListener);
		myButton = null;
		myLocation.onChange.remove(locationListener);
		myLocation = null;
		if (myLandscape != null){
			myLandscape.onViewChange.remove(viewListener);
			myLandscape = null;
		}
		myHudController = null;
	}

	private void onViewChanged(Event event) {
		invalidate();
	}
	
	private void onLocationChanged(Event event) {
		invalidate(); 
	}
	
	@Override
	protected void doLayout() {
		
		if (myHighlighted) {
			ColorQuad shape = getShadow();
			// The shadow is inserted at index 0 so it draws behind both buttons, and is sized to
			// the whole widget.
			if (shape.parent == null) {
				addChildAt(shape, 0);
			}
			shape.setX(0);
			shape.setY(0);
			shape.setSize(this.getWidth(), this.getHeight());
			
		}
		else {
			// Without highlight the shadow is detached but kept for reuse.
			if (myShadow != null && myShadow.parent != null) {
				myShadow.parent.removeChild(myShadow);
			}
		}
		
		
		float density = getStage().getResourceManager().getScaleFactor();
		
		LabeledSkin b = myButton;
		// Non-phone layouts shift both buttons down by 2 density units.
		float offsetY = !DeviceConfig.phoneLayout ? 2 * density: 0 * density;
		float h = getHeight();

		
		String name = myLinkName;
		myActionUrl = myLinkUrl;
		Landscape landscape = myHudController.stage.getLandscape();
		if (landscape != null) {
			LandscapeInfo linfo = landscape.info;
			// A landscape without info fails at once with its disposal and init state in the
			// message.
			if (linfo == null) throw new RuntimeException("lanscapeInfo is null, landscape=" + landscape + ", landscape.isDisposed()=" + landscape.isDisposed() + ", landscape.isInitialised()=" + landscape.isInitialised());
			// Only picture landscapes with a photo author replace the link text and URL; otherwise
			// the random link stays.
			if (Utils.areEqual(linfo.getManifest().getType(), "picture")) {
				LandscapeViewManifest landscapeInfo = landscape.getView().getInfo().getManifest();
				String photoAuthor = landscapeInfo.getPhotoAuthor();
				if (photoAuthor != null) {
					name = photoAuthor;
					myActionUrl = landscapeInfo.getPhotoUrl();
				}
			}
		}
		
		
		b.setText(name);	
		
		b.apply();
		b.setX((float)Math.floor(padding));
		b.setY((float)Math.floor(h/2 + offsetY - b.getHeight()/2));
		float pad = 10 * density;
		
		int width = (int)(b.getX() + b.getWidth());
		LabeledSkin f = forecastButton;
		
		// The forecast button gets the width left after the left button and a 10-unit gap: width
		// 360, left button ending at 150, density 2 gives 360 - 170 = 190.
		updateForecastButton((int)(getWidth() - (width + pad)));
		
		f.apply();
		// The forecast button is right-aligned with the same padding as the left button.
		f.setX((float)Math.floor(actualWidth - f.getWidth() - padding));
		f.setY((float)Math.floor(offsetY + h/2 - f.getHeight()/2));
		
	}
	
	private void updateForecastButton(int maxTextWidth) {
		float density = getStage().getResourceManager().getScaleFactor();
		String id = myLocation.weather.forecast.getLastResponseProviderId();
		// Without a provider id the "default" provider name is shown.
		if (id == null) id = "default";
		String name = WeatherUtil.formatForecastProvider(id);
		LabeledSkin b = forecastButton;
		b.setText(name);

		boolean enable = false;
		WeatherLink link = myLocation.weather.forecast.getWeatherLink();
		enable = (link != null && link.getUrl() != null);
		
		// The motion listener is added or removed only when interactivity actually changes, so it
		// is never registered twice; the text colour is reset at the same time.
		if (b.isInteractive() != enable) {
			if (enable) {
				b.getOnMotion().add(myForecastListener);
			} else {
				b.getOnMotion().remove(myForecastListener);		
			}
			b.setInteractive(enable);
			b.buttonMode = enable;
			b.minTouchHeight = 44 * density;
			int textColor = getTextColor();
			forecastButton.getTextField().setColor(textColor);
		}
		
	}

	public void setHighlighted(boolean val) {
		// Repeated calls with the same value skip the relayout.
		if (myHighlighted == val) return;
		myHighlighted = val;
		invalidate();
		return;
	}
	

	private ColorQuad getShadow() {
		
		// Built lazily on first highlight; the first two vertices get one colour value and the
		// last two another, so the quad shades between its two sides.
		if (myShadow == null) {
			myShadow = new ColorQuad();
			myShadow.setVertexColor24(0, 0);
			myShadow.setVertexColor24(1, 0);
			int c = 0xcc000000;
			myShadow.setVertexColor24(2, c);
			myShadow.setVertexColor24(3, c);
		}
		return myShadow;
	}

	private int getTextColor() {
		boolean dark = myHudController.stage.getModel().light.isDarkForHuman();
		int color = dark ? 0xa0a0a0 : 0x505050;
		// Highlight overrides both the dark and the light text colour.
		if (myHighlighted) color = 0xaaaaaa;
		return color;
	}

}
