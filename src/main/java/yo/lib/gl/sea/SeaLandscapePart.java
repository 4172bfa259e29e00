/*
 * Builds the sea landscape: the constructor adds the water, yacht spawner, notification, eraser,
 * birds and glow parts, then one static steep part per entry of steepDistances. On attach it
 * creates one empty container per entry of steepChannels and slots it into the content container's
 * display list, so yachts later added to a channel sit under the steep named for it. YachtPart
 * reads getChannels() by channel index and getParallax() to project yachts, so channels exist only
 * between doAttach and doDetach.
 */
package yo.lib.gl.sea;

import rs.lib.util3.DebugFlags;
import rs.lib.Parallax;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class SeaLandscapePart extends LandscapePart {
	// parallaxDistance for perspective (far away objects will move slower)
	public static float parallaxDistance = 800;
	public static float horizonOffset = 120f;
	/**
	 * Depths of the steep parts in order: "steep1_mc" at 600, "steep2_mc" at 680, "steep3_mc" at
	 * 1500.
	 */
	public static final float[] steepDistances = new float[]{600, 680, 1500};

	/**
	 * One entry per yacht channel, indexed by YachtPart's channel index; the last argument names
	 * the steep clip the channel is drawn under, or null to draw on top.
	 */
	public static ForecastWidget[] steepChannels = new ForecastWidget[]{
		new ForecastWidget(76.3f, 895.3f, 0, 0, 265f, 655f, null),
		new ForecastWidget(71.3f, 851.3f, 0, 0, 785f, 800f, "steep1_mc"),
		new ForecastWidget(76.3f, 613.3f, 0, 0, 1055f, 1535f, "steep2_mc"),
		new ForecastWidget(51.300003f, 514.3f, 0, 0, 2200f, 2200f, "steep3_mc")};

	/**
	 * Base world Y of every yacht, multiplied by the vector scale in YachtPart.startSail.
	 */
	public static float yachtY = 200;
	private DisplayObjectContainer[] channelContainers;

	private Parallax parallax = new Parallax();

	private SeaWaterPart waterPart;
	private YachtSpawnerPart yachtSpawner;
	private NotificationHost effectPart;
	private EraserHost skyPart;
	private BirdsPart birdsPart;
	private GlowPart glowPart;

	public SeaLandscapePart () {
		super("sea_mc");
		parallax.setHorizonOffset(horizonOffset);
		parallax.setSpacing(150f);
		setParallaxDistance(parallaxDistance);

		waterPart = new SeaWaterPart();
		add(waterPart);

		yachtSpawner = new YachtSpawnerPart();
		add(yachtSpawner);
		
		effectPart = new NotificationHost();
		add(effectPart);
			
		skyPart = new EraserHost();
		add(skyPart);

		birdsPart = new BirdsPart();
		add(birdsPart);
		
		glowPart = new GlowPart();
		if (DebugFlags.DEBUG) {
			glowPart.setPlay(false);
			glowPart.setGlowDistance(350f);
		}
		add(glowPart);
		
		// Example: i = 0 gives a part named "steep1_mc" placed at distance 600.
		for(int i = 0; i < steepDistances.length; i++) {
			float distance = steepDistances[i];
			StaticObjectPart p = new StaticObjectPart("steep" + (i + 1) + "_mc", distance);
			add(p);
		}
	}

	@Override
	protected void doAttach () {
		DisplayObjectContainer container = getContentContainer();
		channelContainers = new DisplayObjectContainer[steepChannels.length];
		for(int i = 0; i < steepChannels.length; i++) {
			ForecastWidget wa = steepChannels[i];
			String channelName = "channel" + (i + 1) + "_mc";
			DisplayObjectContainer channelContainer = new DisplayObjectContainer();
			channelContainer.name = channelName;
			// Inserting at the steep's current index pushes the steep up one slot, so the channel
			// and its yachts render behind that steep.
			if(wa.insertBefore != null)
			{
				// place the channel under the named steep
				DisplayObject boatContainer = container.getChildByName(wa.insertBefore);
				container.addChildAt(channelContainer, container.getChildren().indexOf(boatContainer));
			}
			else
				container.addChild(channelContainer);
			// Slot i holds "channel(i+1)_mc", matching steepChannels[i].
			channelContainers[i] = channelContainer;
		}
	}

	@Override
	protected void doDetach () {
		for(int i = 0; i < channelContainers.length; i++) {
			DisplayObjectContainer channelContainer = channelContainers[i];
			DisplayObjectContainer parent = channelContainer.parent;
			parent.removeChild(channelContainer);
		}
		// Reset to an empty array so getChannels() returns no containers until the next attach.
		channelContainers = new DisplayObjectContainer[0];
	}

	public Parallax getParallax () {
		return parallax;
	}

	public DisplayObjectContainer[] getChannels () {
		return channelContainers;
	}
}
