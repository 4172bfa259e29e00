/*
 * Shows a waiting page with the selected location's title, its current temperature and a weather
 * icon above a progress bar, a task label and a brand caption. The page owns its own Location and
 * MomentModel: both are built in the constructor and disposed in doDispose. Attaching enables the
 * moment model and subscribes to location, moment and task signals, and detaching undoes this.
 * Task signals refresh the bar and the label, moment changes go through reflectWeather, and
 * location changes go through updateTitle. Most refreshes end in invalidate, so doLayout
 * recomputes every position.
 */
package yo.lib.gl.ui.screen.wait;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.calendar.Strings;
import rs.lib.core.RsRunnable;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.EventListener;
import rs.lib.l.task.Task2;
import rs.lib.gl.control.ProgressBar;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.text.TextField;

import yo.lib.gl.GlobalAssets;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

public class ProgressWaitPage extends WaitScreenPage  {

	/**
	 * Page-private location, built on the given manager; selectLocation changes which place it
	 * points at.
	 */
	private Location myLocation;
	private MomentModel myMomentModel;
	/**
	 * Built lazily by the first reflectWeather call that finds a location id.
	 */
	private WeatherIcon myWeatherIcon;
    private TextField myTitleTxt;
    private DisplayObjectContainer myWeatherContainer;
    private TextField myTemperatureTxt;
	private TextField myYoWindowTxt;
	private TextField myTaskLabelTxt;
	private ProgressBar myProgressIndicator;

	public ProgressWaitPage(WaitScreen screen, LocationManager locationManager) {
		super(screen);
		
		myLocation = new Location(locationManager, "progressWaitPage");
		myMomentModel = new MomentModel(myLocation, "WaitScreen");
		
		TextField titleTxt = new TextField(screen.mediumFontStyle);
		// Caps the title at 250 density-independent pixels, e.g. 500 px at density 2, so long
		// names wrap instead of widening the page.
		titleTxt.setMaxWidth(DeviceConfig.density * 250f);

		myTitleTxt = titleTxt;
        addChild(myTitleTxt);

        myWeatherContainer = new DisplayObjectContainer();
        addChild(myWeatherContainer);

        TextField tmpTxt = new TextField(screen.temperatureFontStyle);
        // Placeholder until reflectWeather writes a real value or clears it.
        tmpTxt.setText("?");
        myTemperatureTxt = tmpTxt;
		myWeatherContainer.addChild(myTemperatureTxt);

		GlobalAssets globals = GlobalAssets.getInstance();
		TextureAtlas ta = globals.atlas;
		TextField yoWindowTxt = new TextField(screen.mediumFontStyle);
		myYoWindowTxt = yoWindowTxt;
		myYoWindowTxt.setText(Strings.get("YoWindow Weather"));
		myYoWindowTxt.setAlpha(0.7f);
		addChild(myYoWindowTxt);
		
		TextField taskLabelTxt = new TextField(screen.mediumFontStyle);
		myTaskLabelTxt = taskLabelTxt;
		myTaskLabelTxt.setAlpha(0.7f);
		addChild(myTaskLabelTxt);
		
		myProgressIndicator = new ProgressBar();
		myProgressIndicator.setBackgroundColor(0x498cc9);
		myProgressIndicator.setColor(0x1f5d94);
		myProgressIndicator.setProgressInstant(0f);
		addChild(myProgressIndicator);

		setInteractive(true);
		
		// Called before any attach so that "Loading..." shows even before a task arrives.
		reflectTaskLabel();

	}
	
	@Override
	protected void doDispose() {
		// The moment model is disposed before the location it was built on.
		myMomentModel.dispose();
		myMomentModel = null;

		myLocation.dispose();
		myLocation = null;

		super.doDispose();
	}

	@Override
	protected void doAttach() {
		invalidate();
		myMomentModel.setEnabled(true);
		myMomentModel.onChange.add(onMomentModelChange);
		myLocation.onChange.add(onLocationChange);
		// Listeners go on the task current at attach time; doTaskChange moves them to a new task.
		if (myScreen.getTask() != null) {
			myScreen.getTask().onProgressSignal.add(onTaskProgress);
			myScreen.getTask().onLabelChangeSignal.add(onTaskLabelChange);
		}
		// A full refresh is needed because changes that happened while detached were not heard.
		reflectTaskProgress();
		reflectTaskLabel();
		updateTitle();
		reflectWeather();
	}
	
	@Override
	protected void doDetach() {
		myMomentModel.onChange.remove(onMomentModelChange);
		myLocation.onChange.remove(onLocationChange);
		myMomentModel.setEnabled(false);
		if (myScreen.getTask() != null) {
			myScreen.getTask().onProgressSignal.remove(onTaskProgress);
			myScreen.getTask().onLabelChangeSignal.remove(onTaskLabelChange);
		}
	}
	
	@Override
	protected void doTaskChange(Task2 newTask, Task2 oldTask) {
		// Both the progress and the label listeners are moved to the new task.
		if (oldTask != null) {
			oldTask.onProgressSignal.remove(onTaskProgress);
			oldTask.onLabelChangeSignal.remove(onTaskLabelChange);
		}
		if (newTask != null) {
			newTask.onProgressSignal.add(onTaskProgress);
			newTask.onLabelChangeSignal.add(onTaskLabelChange);
		}
		reflectTaskProgress();
		reflectTaskLabel();
		invalidate();
	}
	
	/**
	 * The bar is hidden when there is no task or the total is zero, which also keeps the division
	 * below from dividing by zero.
	 */
	private void reflectTaskProgress() {
		Task2 task = myScreen.getTask();
		boolean visible = task != null && task.getTotalUnits() != 0;
		myProgressIndicator.setVisible(visible);
		if (!visible) return;
		
		float units = task.getUnits();
		if (units > task.getTotalUnits() && task.getTotalUnits() != -1) {
			DebugLog.logSevere("units > totalUnits, units=" + units + ", totalUnits=" + task.getTotalUnits() + ", task=" + task);
			units = task.getTotalUnits();
		}
		// The bar takes a percentage, e.g. 3 of 4 units gives q = 0.75 and setProgress(75).
		float q = units / task.getTotalUnits();
		myProgressIndicator.setProgress(q * 100);
	}

    @Override
    protected void doLayout() {
        float d = getStage().getResourceManager().getScaleFactor();
		float space = 8f * d;
		float y;
		
		TextField txt = myTitleTxt;
		txt.setX((float)Math.floor(myWidth / 2 - txt.getTextWidth() / 2));
		// Puts the title 64d plus one space above the vertical centre, but never closer than one
		// space to the top; e.g. height 800, d 2, text height 40 gives 400 - 40 - 16 - 128 = 216.
		y = Math.max(space,  getHeight() / 2 - txt.getTextHeight() - space - 64 * d);
		txt.setY((float) Math.floor(y));
		
		y += txt.getTextHeight();

        boolean temperatureVisible = true;
        // On phone layouts the weather block shows only while the stage is interactive.
        if(DeviceConfig.phoneLayout) {
            temperatureVisible = getStage().isInteractive();
        }
        myWeatherContainer.setVisible(temperatureVisible);
        if(myWeatherContainer.isVisible()) {
            txt = myTemperatureTxt;
            // An empty temperature, set when the location has no id, takes no vertical room.
            if (txt.getText() != null && !txt.getText().equals("")) {
                txt.setX((float) Math.floor(myWidth / 2 - txt.getTextWidth() / 2));
                y += space;
                txt.setY((float) Math.floor(y));

                y += txt.getTextHeight();
            }

            WeatherIcon wi = myWeatherIcon;
            if (wi != null && wi.isVisible()) {
                float wiScale = 1.2f;
                // The icon is centred using its width times the 1.2 scale that is applied just
                // below.
                wi.setX((float) Math.floor(myWidth / 2 - wi.getWidth() * wiScale / 2));
                y += space;
                wi.setY((float) Math.floor(y));
                wi.setScaleX(wiScale);
                wi.setScaleY(wiScale);

                y += wi.getHeight();
            }
        }
		
		// The bottom block is stacked upward from 15d above the bottom edge; the bar is half the
		// page wide and starts at a quarter of the width, so it is centred.
		ProgressBar pi = myProgressIndicator;
		float x = getWidth() / 4;
		y = myHeight - d * 15;
		pi.setX(x);
		pi.setY(y);
		pi.setSize(getWidth() / 2, space);
		
		// The task label sits one text height plus a space above the bar, and the caption sits the
		// same distance above the label.
		y -= myTaskLabelTxt.getTextHeight() + space;
		txt = myTaskLabelTxt;
		txt.setX((float)Math.floor(myWidth / 2 - txt.getTextWidth() / 2));
		txt.setY((float)Math.floor(y));
		
		y -= myYoWindowTxt.getTextHeight() + space;
		txt = myYoWindowTxt;
		txt.setX((float)Math.floor(myWidth / 2 - txt.getTextWidth() / 2));
		txt.setY((float)Math.floor(y));
    }
    
    /**
     * Moves only the task label, 8d above the bar's current y, so it relies on a doLayout having
     * already placed the bar.
     */
    private void layoutTaskLabel() {
    	float d = getStage().getResourceManager().getScaleFactor();
    	float x, y;
    	TextField txt;
    	txt = myTaskLabelTxt;
    	x = (float)Math.floor(getWidth() / 2 - txt.getTextWidth() / 2);
    	y = (float)Math.floor(myProgressIndicator.getY() - d * 8 - txt.getTextHeight());
    	txt.setX(x);
    	txt.setY(y);
    }
    
    private void reflectTaskLabel() {
    	TextField txt = myTaskLabelTxt;
    	String defaultLabel =  Strings.get("Loading") + "...";
    	Task2 task = myScreen.getTask();
    	// A task with a null label falls back to the localized "Loading...".
    	String label = task != null && task.getLabel() != null ? task.getLabel() : defaultLabel;
    	txt.setText(label);
    }

    
    private void updateTitle() {
    	LocationInfo info = myLocation.getInfo();
    	// With no location info, the title is the localized defaultMessage; a stub location gets
    	// an empty title.
    	if(info == null) {
    		myTitleTxt.setText(Strings.get(defaultMessage));
    		return;
    	}
        String titleText = info.formatTitleWithSubtitle();
		LocationManager lm = myLocation.getLocationManager();
        if (myLocation.isStubLocation()) {
        	titleText = "";
        }
        
       	myTitleTxt.setText(titleText);
		
	}

	/**
	 * Read only when updateTitle runs, so changing it has no visible effect until the next title
	 * refresh.
	 */
	public String defaultMessage = "";
    
    private void reflectWeather() {
    	// With no location id, the temperature is cleared and any icon is hidden.
    	if(myLocation.getId() == null) {
    		myTemperatureTxt.setText("");
			if(myWeatherIcon != null){
				myWeatherIcon.setVisible(false);
			}
    		invalidate();
    		return;
    	}
		// Temperature and icon show only when the value is a number and the weather has not
		// expired.
		boolean temperatureVisible = !Float.isNaN(myMomentModel.weather.temperature.getValue()) && !myMomentModel.weather.isExpired();
		myTemperatureTxt.setVisible(temperatureVisible);
		if(temperatureVisible) {
            String temperatureText = " " + WeatherUtil.formatTemperature(myMomentModel.weather, false);
            myTemperatureTxt.setText(temperatureText);
		}


		// The icon is created once and added to the weather container, so it is hidden along with
		// the container on phone layouts.
		if(myWeatherIcon == null) {
			GlobalAssets globals = GlobalAssets.getInstance();
			TextureAtlas textureRegions = globals.getAtlas("weather_icons_large");
			myWeatherIcon = new WeatherIcon(textureRegions);

			myWeatherContainer.addChild(myWeatherIcon);
		}
		myWeatherIcon.setVisible(temperatureVisible);
		if(temperatureVisible) {
			myWeatherIcon.selectWeather(myMomentModel.weather, myMomentModel.isNight());
		}

		invalidate();
	}


    private EventListener onMomentModelChange = (event) -> reflectWeather();
    
    private EventListener onLocationChange = (event) -> updateTitle();
	
	public void selectLocation(String id) {
		myLocation.select(id, new RsRunnable() {
			
			@Override
			public void run() {
				updateTitle();
				reflectWeather();
			}
		});
	}

	private EventListener onTaskProgress = (event) -> reflectTaskProgress();

	/**
	 * A label change re-centres only the label instead of invalidating the whole page.
	 */
	private EventListener onTaskLabelChange = (event) -> {reflectTaskLabel();layoutTaskLabel();};
	
}
