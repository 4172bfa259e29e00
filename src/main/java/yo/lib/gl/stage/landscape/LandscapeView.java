/*
 * Lays out a landscape's land and sky parts in the viewport and moves them by a scale-and-pan
 * transform. doLayout picks the transform, places the land, sizes the sky down to the horizon and
 * then pushes parallax shifts through the part tree. The transform is either a lazily built
 * default, computed from land size, orientation and the manifest pivot, or a user copy of it.
 * Zoom, pan, ratio and ticker-driven animation calls all change that user copy and re-place the
 * land through doReflectTransform. Parallax shifts come from the vector that setParallaxRotation
 * sets, scaled by a perspective factor for each distance, and sun shine-through is sampled against
 * the sky line.
 */
package yo.lib.gl.stage.landscape;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import rs.lib.texture.PhotoSize;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.sky.model.SkyModel;

public class LandscapeView extends LandscapePart {

    private SunGlowBoxPart mySunGlowPart;

    /**
     * Added to the stage ticker only by animateTransform and removed by finishTransformAnimation.
     * Each tick adds ticker delta times speed to the phase: with speed 0.001 and a delta of 16 the
     * phase grows by 0.016, so the animation ends after about 63 ticks.
     */
    private EventListener<Event> onStageTick = new EventListener<Event>() {

        @Override
        public void onEvent(Event e) {
            if (myIsDisposed) return;
            long dt = getStageModel().ticker.delta;
            float phase = myTransformAnimationPhase + dt * myTransformAnimationSpeed;
            // The listener is unhooked first, but this last frame is still applied with the phase
            // clamped to 1, so the end transform is reached exactly rather than overshot.
            if (phase > 1) {
                finishTransformAnimation();
                phase = 1;
            }
            myTransformAnimationPhase = phase;
            float k = myTransformInterpolator.getInterpolation(phase);

            // Interpolated values are written into the user transform, which is created as a copy
            // of the default if absent; this throws if no default transform has been laid out yet.
            LandscapeTransform finalResult = requestUserTransform();

            // Eased linear blend: k of 0 gives the start values and k of 1 the end values.
            finalResult.scale = myStartAnimationTransform.scale + (myEndAnimationTransform.scale - myStartAnimationTransform.scale)*k;
            finalResult.pan.setX(myStartAnimationTransform.pan.getX() + (myEndAnimationTransform.pan.getX() - myStartAnimationTransform.pan.getX())*k);
            finalResult.pan.setY(myStartAnimationTransform.pan.getY() + (myEndAnimationTransform.pan.getY() - myStartAnimationTransform.pan.getY())*k);
            doReflectTransform();
        }


    };
    public Signal<Event> onResize= new Signal<Event>();
    public Signal<Event> onParallaxChange = new Signal<Event>();
    private SkyLine mySkyLine = null;
    private boolean myWantSky = true;
    /**
     * NaN until the first setSize, and NaN never compares equal, so the first size check in
     * doLayout always calls setSize and fires onResize.
     */
    protected float myWidth = Float.NaN;
    protected float myHeight = Float.NaN;

    /**
     * 0 means not laid out yet; doLayout uses 1 for portrait and 2 for landscape, so the first
     * layout is always handled as an orientation change.
     */
    private int myOrientation = 0;

	protected float myVectorScale = 1.3333334f;

	// how many pixels in one meter
	private float myPixelsPerMeter = 1f;

	/**
	 * Largest land parallax offset in unscaled units; it becomes pixels after multiplying by
	 * getVectorScale and the land scale, and it narrows the allowed pan and zoom range.
	 */
	private Point2 myLandParallaxRadiusVector = new Point2(40, 10);

	/**
	 * Built lazily by layoutDefaultTransform, and the same object is mutated on every layout;
	 * requestUserTransform refuses to run while it is null.
	 */
	private LandscapeTransform myDefaultTransform = null;

	/**
	 * Null means the default transform is in effect; the first user change copies the default into
	 * it, and an orientation change resets it.
	 */
	private LandscapeTransform myUserTransform = null;

    // we need the 3rd transformation to be the animation transformation
    private LandscapeTransform myStartAnimationTransform = new LandscapeTransform();
    private LandscapeTransform myEndAnimationTransform = new LandscapeTransform();

    private TimeInterpolator myTransformInterpolator = new AccelerateDecelerateInterpolator();

    private boolean myIsTransformAnimating = false;

    /**
     * Progress from 0 to 1 through the current transform animation.
     */
    private float myTransformAnimationPhase = 0;

    private float myTransformAnimationSpeed = 0.001f;

	private boolean myIsReadyToTransform = true;

	/**
	 * NaN disables it; otherwise 0 gives pan x of plus the pan radius, 0.5 centres the land and 1
	 * gives minus the radius.
	 */
	private float myXPanRatio = Float.NaN;

	/**
	 * Stays null until the first setParallaxRotation, and projectShiftAtDistance returns a zero
	 * shift while it is null.
	 */
	private Point2 myLandParallaxVector;

	private boolean myOwnParallaxAnimation = false;

	private float myParallaxFocalLength;

	private float myParallaxDistanceToLand;


	/**
	 * Reused for every projectShiftAtDistance result, so callers must read it before the next
	 * call.
	 */
	private Point2 myParallaxProjectResult = new Point2();


	protected ClassicSkyPart mySkyPart;


	protected LandPart myLandPart;

	private LandscapeViewInfo myInfo;

    /**
     * Scratch point shared by doGetSunShineThroughLevel and doGetLandPointAlpha.
     */
    protected Point2 myTempPoint = new Point2();

	public LandscapeView(Landscape landscape) {
		this(landscape, landscape.info.getDefaultView());
	}

	public LandscapeView(Landscape landscape, LandscapeViewInfo info) {
		super(landscape, null);
		// With focal length 1 and land at 500, the parallax factor at distance d is 501/(d+1).
		myParallaxFocalLength = 1;
		myParallaxDistanceToLand = 500;
		myInfo = info;
	}

    @Override
    protected void doDispose() {
        super.doDispose();
    }

    @Override
	protected void doAttachDob () {
        DisplayObjectContainer c = new DisplayObjectContainer();
        c.name = "landscape.view";
		// One container acts as the display object, the created object and the content container,
		// so child parts are added straight into it.
		myDob = c;
        myCreatedDob = c;
        myContentContainer = c;
        myParent.getContentContainer().addChild(c);
	}

	@Override
	protected void doAfterAttach() {
        // The sun glow part is created only once and kept across later re-attaches.
        if (mySunGlowPart == null) {
            mySunGlowPart = new SunGlowBoxPart();
            add(mySunGlowPart);
        }
		// Resetting to 0 makes the next layout treat the orientation as changed, which reloads the
		// transform stored for that orientation.
		myOrientation = 0;
		layout();
	}

	@Override
	protected void doDetach () {
		// Cancelling jumps the user transform to the animation's end and unhooks the ticker
		// listener before the container goes away.
		if (myIsTransformAnimating) {
			cancelTransformAnimation();
		}
        myParent.getContentContainer().removeChild(myContentContainer);
        myContentContainer = null;
        myDob = null;
	}

    @Override
    protected void doLayout() {
        int viewportWidth = myLandscape.getViewportWidth();
        int viewportHeight = myLandscape.getViewportHeight();
        // Layout waits until both viewport sizes are known (not -1) and the landscape is visible
        // and has a host.
        if (!myLandscape.isVisible() || myLandscape.getHost() == null || viewportWidth == -1 || viewportHeight == -1) {
            return;
        }
        SkyModel sky = getSkyModel();
        // Sky scale follows screen density: 0.8 at 160 dpi and 2.4 at 480 dpi.
        sky.setScale(DeviceConfig.originalDpi / 160f * 0.8f);
        LandPart land = getLand();

        // native land size (without scaling), -1 if not known yet
        int landWidth = land.getWidth();
        int landHeight = land.getHeight();

        YoStageModel stageModel = getStageModel();
        // 1 - portrait, 2 - landscape
        int orientation = viewportWidth < viewportHeight ? 1 : 2;
        // On an orientation change any user zoom and pan are dropped; unless appRole is 4, a
        // transform stored for the new orientation seeds a fresh user transform as a copy.
        if (myOrientation != orientation) {
            if (myIsTransformAnimating) {
                cancelTransformAnimation();
            }
            myUserTransform = null;
            if (stageModel.appRole != 4) {
                LandscapeInfo landscapeInfo = myInfo.getLandscapeInfo();
				LandscapeTransform oTransform = landscapeInfo.getOrientationInfo(orientation).transform;
                if (oTransform != null) {
                    myUserTransform = new LandscapeTransform(oTransform);
                }
            }
            myOrientation = orientation;
        }
        // While the land size is unknown, only the sky is laid out, the view takes the viewport
        // size, and parallax is still applied.
        if (landWidth == -1 || landHeight == -1) {
            if (wantSky()) {
                doLayoutSky();
            }
            if (myWidth != (float)viewportWidth || myHeight != (float)viewportHeight) {
                setSize((float)viewportWidth, (float)viewportHeight);
            }
            deepReflectParallax(this);
            return;
        }

        // The default transform is recomputed on every layout even when a user transform overrides
        // it, so requestUserTransform always has a fresh default to copy.
        LandscapeTransform transform = layoutDefaultTransform(orientation);
        if (myUserTransform != null) {
            transform = myUserTransform;
        }

		float scale = transform.scale;

        int skyLevel = land.getSkyHorizonLevel();

        int landFullHeight;

        // Example: land width 1000 at scale 0.5 gives 500.
        float cachedScaledLandWidth = scale * landWidth;
        int cachedLandWidthInt = (int)cachedScaledLandWidth;

        float cachedScaledLandHeight = scale * landHeight;
        int cachedLandHeightInt = (int)cachedScaledLandHeight;

        // A set X pan ratio overrides the horizontal pan of the user transform on each layout,
        // using the scale read above.
        if (!Float.isNaN(myXPanRatio)) {
            transform = requestUserTransform();
            float myXPanRadius = computeXPanRadius(scale);
            transform.pan.setX((0.5f - myXPanRatio) * myXPanRadius * 2);
            fitPan(transform);
        }

        land.setScale(scale);
        // The land is centred horizontally and bottom-aligned, then offset by the pan; for a 1080
        // wide viewport, a scaled land 1500 wide and pan 0, x is 540 - 750 = -210.
        land.setX((int)((float)viewportWidth/2 - cachedScaledLandWidth/2 + transform.pan.getX()));
        land.setY((int)((float)viewportHeight - cachedScaledLandHeight + transform.pan.getY()));
        if (wantSky()) {
            doLayoutSky();
            // The land above its horizon is replaced by the scaled sky height: land height 800,
            // horizon 300, sky 1000 high, all at scale 1, gives 1500.
            landFullHeight = (int)(cachedScaledLandHeight - (float)(int)(skyLevel*scale) + sky.getHeight()*sky.getScale());
        }
        else {
            landFullHeight = cachedLandHeightInt;
        }
        land.setFullHeight(landFullHeight);
        // The view's width is the scaled land width, not the viewport width.
        if (myWidth != (float)cachedLandWidthInt || myHeight != (float)landFullHeight) {
            setSize((float)cachedLandWidthInt, (float)landFullHeight);
        }

        deepReflectParallax(this);
    }

    public SkyModel getSkyModel() {
        return getSkyPart().getView().getModel();
    }

    @Override
    protected void doReflectParallax() {
        Landscape landscape = myLandscape;
        LandPart land = landscape.getLand();
        if (land == null) return;
        // The projected shift is multiplied by the land scale so the offset grows with zoom, and
        // the whole view container is moved by it.
        float distance = requestDobParallaxDistance();
        float landscaleScale = landscape.getLand().getScale();

        Point2 shift = projectShiftAtDistance(distance, 1f);
        shift.setX(shift.getX() * landscaleScale);
        shift.setY(shift.getY() * landscaleScale);
        getDob().setX(shift.getX());
        getDob().setY(shift.getY());
    }

    protected void doLayoutSky() {
        Landscape landscape = myLandscape;
        int landscapeWidth = landscape.getViewportWidth();
        int landscapeHeight = landscape.getViewportHeight();
        SkyModel sky = getSkyModel();
        LandPart land = getLand();
        float skyWidth  = (float)landscapeWidth;
        // By default the sky fills the whole viewport, which is what remains when the land size is
        // unknown.
        float skyHeight = (float)landscapeHeight;
        int yOffset = 0;
        // if land part size is not ready yet
        if (land.getWidth() == -1 || land.getHeight() == -1) {
            // fill area above land
        }
        else {
            // we need make sky-land boundary always visible
            float landScale = land.getScale();

            float skyLandBoundaryYInPixels = land.getSkyHorizonLevel() * landScale;
            // The sky reaches down to the on-screen horizon: land y -200 with horizon 600 at scale
            // 1.5 gives 700.
            skyHeight = (int)(land.getY() + skyLandBoundaryYInPixels);
            // how many pixels the land can shift vertically by parallax
            float deltaHeight = getLandParallaxRadiusVector().getY() * getVectorScale() * landScale;
            if (getYoStage().isParallaxEnabled()) {
                // The sky is extended down by the parallax margin so the land shift leaves no gap;
                // for PhotoLandscape the sky is also moved up by that margin.
                if (landscape instanceof PhotoLandscape) {
                    // if photo parallax, negate shift
                    yOffset -= deltaHeight;
                }
                skyHeight += deltaHeight;
            }
        }
        // Nothing is applied when the horizon is at or above the top of the viewport.
        if (skyHeight <= 0) {
            return;
        }
        float scale = sky.getScale();
        // The sky model works in unscaled units, so pixel sizes are divided by its scale; the sun
        // azimuth width uses the shorter viewport side.
        sky.setSize(skyWidth/scale, skyHeight/scale);
        sky.setSunAzimuthWidth(Math.min(landscapeWidth, landscapeHeight)/scale);
        sky.setLocation(0, yOffset);
        sky.apply();
    }

	@Override
	public YoStage getYoStage() {
        Landscape landscape = getLandscape();
        if (landscape == null) {
            throw new IllegalStateException("myLandscape is null, isDisposed=" + myIsDisposed + ", isAttached=" + myIsAttached + ", name=" + name);
        }
		return landscape.getYoStage();
	}
	
	public ClassicSkyPart getSkyPart() {
		return mySkyPart;
	}

	public void setVectorScale(float value) {
		myVectorScale = value;
	}

	@Override
	public float getVectorScale() {
		return myVectorScale;
	}

	public void addSkyPart(ClassicSkyPart a) {
		mySkyPart = a;
		add(a);
	}

	public void addLandPart(LandPart a) {
		myLandPart = a;
		add(a);
	}

	public LandPart getLand() {
		return myLandPart;
	}
	
	public float getPixelsPerMeter() {
		return myPixelsPerMeter;
	}


	public void setPixelsPerMeter(float value) {
		myPixelsPerMeter = value;
	}
	
	/**
	 * The landscape is invalidated only on an actual change.
	 */
	public void setWantSky(boolean want) {
        if (myWantSky == want) return;
		myWantSky = want;
		myLandscape.invalidate();
	}

	public boolean wantSky() {
		return myWantSky;
	}

	public SkyLine getSkyLine() {
		return mySkyLine;
	}

	public void setSkyLine(SkyLine v) {
		mySkyLine = v;
	}

    /**
	 * Set scaling and panning values according default landscape layout
	 *
	 * @param orientation
	 */
	public LandscapeTransform layoutDefaultTransform(int orientation) {
		LandPart land = getLand();
		int landWidth = land.getWidth();
		int landHeight = land.getHeight();
		// Callers must ensure the land size is known; doLayout checks this before calling.
		if (landWidth == -1 || landHeight == -1) throw new IllegalStateException("landWidth is -1");
		if (myDefaultTransform == null) {
			myDefaultTransform = new LandscapeTransform();
		} 
		LandscapeTransform transform = myDefaultTransform;

		// Without sky, the land covers the viewport with the larger of the two ratios and no pan:
		// viewport 1080x1920 and land 2000x1000 give max(0.54, 1.92) = 1.92.
		if (!wantSky()) {
			transform.pan.setX(0);
			transform.pan.setY(0);

			transform.scale = Math.max(
					(float)myLandscape.getViewportWidth()/landWidth,
					(float)myLandscape.getViewportHeight()/landHeight);

			return transform;
		}

		float vectorScale = getVectorScale();

		LandscapeInfo landscapeInfo = myInfo.getLandscapeInfo();
		LandscapeManifest manifest = landscapeInfo.getManifest();
		LandscapeManifest.OrientationInfo orientationInfo = manifest.getOrientationInfo(orientation);

		float stageHeight = myLandscape.getStage().getHeight();
		// The base scale is stage height over land width; with parallax, both horizontal margins
		// are removed first: 1920/(2000 - 2*53.3) is about 1.014.
		float k = stageHeight/landWidth;

		transform.scale = k;

		if (getYoStage().isParallaxEnabled()) {
			k = stageHeight/(landWidth - myLandParallaxRadiusVector.getX()*getVectorScale()*2);
			transform.scale = k;
		}

		// With an undisclosed size and content loaded without error, the scale fits that size into
		// the viewport width and into the height above the HUD disclosure line, then is raised to
		// kLimit if needed. Viewport 1080, height 1500, size 800x600 and vector scale 1.333 give
		// min(1.0125, 1.875).
		if (orientationInfo != null && orientationInfo.getUndisclosedSize() != null && myLandscape.getContentTask().getError() == null) {
			PhotoSize undisclosedSize = orientationInfo.getUndisclosedSize();

			int landscapeY = myLandscape.getViewportHeight() - getYoStage().getHudDisclosureY();

			float k1 = myLandscape.getViewportWidth()/(undisclosedSize.width*vectorScale);

			float k2 = (float)landscapeY/(undisclosedSize.height*vectorScale);

			transform.scale = k1;

			if (transform.scale > k2) {
				transform.scale = k2;
			}

			// don't scale image down so far that there is not enough content for the horizontal parallax radius
			float kLimit = myLandscape.getViewportWidth() / (landWidth - myLandParallaxRadiusVector.getX()*getVectorScale()*2);
			if (transform.scale < kLimit) {
				transform.scale = kLimit;
			}
		}

		// The pan puts the manifest pivot at the horizontal centre and bottom edge; values are
		// truncated to whole pixels and then clamped by fitPan.
		if (orientationInfo != null) {
			transform.pan.setX((int)((landWidth/2 - orientationInfo.getPivot().getX()*vectorScale)*transform.scale));
		}
		if (orientationInfo != null) {
			transform.pan.setY((int)((landHeight - orientationInfo.getPivot().getY()*vectorScale)*transform.scale));
		}
		fitPan(transform);
		return transform;
	}

	/**
	 * Clamps the pan in place: x stays within plus or minus computeXPanRadius. y has a minimum of
	 * 0 plus the vertical parallax margin, and its maximum equals that minimum except for the
	 * "picture" type, where it goes up to the full scaled land height.
	 */
	public void fitPan(LandscapeTransform value) {
		float transformScale = value.scale;
		
		LandPart land = getLand();
		land.getWidth();
		float landHeight = land.getHeight();

		float minX, maxX, minY, maxY;

		maxX = computeXPanRadius(transformScale);
		minX = -maxX;
		minY = 0;

		if (getYoStage().isParallaxEnabled()) {
			minY += myLandParallaxRadiusVector.getY()*getVectorScale() * transformScale;
		}

        maxY = minY;

		String type = myLandscape.info.getManifest().getType();
		if ("picture".equals(type)) {
			maxY = landHeight * transformScale;
		}

		if (value.pan.getX() < minX) {
			value.pan.setX(minX);
		}
		else
		if (value.pan.getX() > maxX) {
			value.pan.setX(maxX);
		}

		if (value.pan.getY() < minY) {
			value.pan.setY(minY);
		}

		if (value.pan.getY() > maxY) {
			value.pan.setY(maxY);
		}
	}
	
	/**
	 * Returns half of the scaled land width that exceeds the viewport, minus the parallax margin
	 * and never below 0, or the viewport width while the land width is unknown. Land 2000 at scale
	 * 1 in a 1080 viewport gives 460, or 406.7 with a margin of 53.3.
	 */
	public float computeXPanRadius (float transformScale) {
		int viewportWidth = myLandscape.getViewportWidth();
		LandPart land = getLand();
		if (land.getWidth() == -1) {
			return viewportWidth;
		}
		float maxX;

		float landWidth = land.getWidth() != -1? land.getWidth() * transformScale: viewportWidth;

		maxX = (landWidth - viewportWidth)/2;
		maxX = Math.max(0, getYoStage().isParallaxEnabled() ? maxX - myLandParallaxRadiusVector.getX()*getVectorScale() * transformScale: maxX);
		return maxX;
	}
	
	/**
	 * The zoom is clamped between k, where the land minus its parallax margins fits the viewport
	 * width, and 4k. The pan is then shifted so the screen point (x, y) keeps its place. x is
	 * measured from the viewport centre and y from its bottom; going from scale 1 to 2 with dx 100
	 * moves pan x by -100 before fitPan.
	 */
	public void setZoom(float value, float x, float y) {
		if (myIsTransformAnimating) {
			cancelTransformAnimation();
		}
		LandscapeTransform itransform = requestUserTransform();
		LandPart land = getLand();
		float k = myLandscape.getViewportWidth()/(land.getWidth() - getLandParallaxRadiusVector().getX()*getVectorScale()*2);
		value = value < k ? k : value;
		value = value > k * 4 ? k * 4 : value;
		float dk = value / itransform.scale;
		itransform.scale = value;

		float dx = x - (float) myLandscape.getViewportWidth() / 2 - itransform.pan.getX();
		itransform.pan.setX(itransform.pan.getX() - dx * (dk - (float) 1));

		float dy = y - (float) myLandscape.getViewportHeight() - itransform.pan.getY();
		itransform.pan.setY(itransform.pan.getY() - dy * (dk - 1));
		fitPan(itransform);
		doReflectTransform();
	}
	
	/**
	 * Places the land with the current transform using the same formulas as doLayout, but leaves
	 * the view size and parallax untouched; it does nothing while the land size is unknown.
	 */
	protected void doReflectTransform() {
		LandscapeTransform itransform = getTransform();
		LandPart land = getLand();
		float landWidth = land.getWidth();
		float landHeight = land.getHeight();
		if (landWidth == -1 || landHeight == -1)
			return;
		land.setScale(itransform.scale);
		land.setX((int) (myLandscape.getViewportWidth() / 2f - landWidth * itransform.scale / 2 + itransform.pan.getX()));
		land.setY((int) (myLandscape.getViewportHeight() - landHeight * itransform.scale + itransform.pan.getY()));
		if (wantSky()) {
			doLayoutSky();
		}
	}


	public float getZoom() {
		LandscapeTransform itransform = getTransform();
		return itransform.scale;
	}

	private void setPan(float x, float y) {
		if (myIsTransformAnimating) {
			cancelTransformAnimation();
		}
		LandscapeTransform t = requestUserTransform();
		t.pan.setX(x);
		t.pan.setY(y);
		fitPan(t);
		doReflectTransform();
	}

	public void shiftPan(float dx, float dy) {
		if (myIsTransformAnimating) {
			cancelTransformAnimation();
		}
		LandscapeTransform t = requestUserTransform();
		t.pan.setX(t.pan.getX() + dx);
		t.pan.setY(t.pan.getY() + dy);
		fitPan(t);
		doReflectTransform();
	}


	/**
	 * The ratio is stored even before a default transform exists, and the next doLayout applies
	 * it; setting NaN leaves the current pan as it is.
	 */
	public void setXPanRatio(float value) {
		myXPanRatio = value;
        if (!Float.isNaN(myXPanRatio) && myDefaultTransform != null) {
            reflectXPanRatio();
        }
	}

    private void reflectXPanRatio() {
        if (Float.isNaN(myXPanRatio)) throw new IllegalStateException("myXPanRatio is NaN");
        LandscapeTransform itransform = requestUserTransform();
        float myXPanRadius = computeXPanRadius(itransform.scale);
        // Pan y is requested as 0, which fitPan raises to its minimum.
        setPan((0.5f - myXPanRatio)*myXPanRadius * 2, 0);
    }

	/**
	 * Needs layoutDefaultTransform to have run first; callers get the shared user transform, not a
	 * copy.
	 */
	private LandscapeTransform requestUserTransform() {
		if (myDefaultTransform == null) throw  new IllegalStateException("myDefaultTransform is null");
		if (myUserTransform == null) {
			myUserTransform = new LandscapeTransform(myDefaultTransform);
		}
		return myUserTransform;
	}


	// Returns the internal transform object, do not modify it
	public LandscapeTransform getTransform() {
		// Returns null when neither the user transform nor the default has been created.
		LandscapeTransform result = myUserTransform != null ? myUserTransform : getDefaultTransform();
		return result;
	}
	
	/**
	 * Values are copied, and fitPan may then change the pan.
	 */
	public void assignTransform(LandscapeTransform value) {
		LandscapeTransform itransform = requestUserTransform();
		itransform.pan.copyFrom(value.pan);
		itransform.scale = value.scale;
		fitPan(itransform);
		doReflectTransform();
	}

	/**
	 * Animate between users current transform and given transform 
	 * @param value
	 * @param speed
	 */
	public void animateTransform(LandscapeTransform value, float speed) {
		// start is the live transform, so when it is the user transform, cancelling a running
		// animation overwrites it with that animation's end values before it is copied. The end
		// values are not clamped by fitPan, and speed is phase per ticker delta unit.
		LandscapeTransform start = getTransform();
		if (start == null) return;

        if (myIsTransformAnimating) {
            cancelTransformAnimation();
        }

		myStartAnimationTransform.assign(start);
		myEndAnimationTransform.assign(value);
		myTransformAnimationPhase = 0;
		myTransformAnimationSpeed = speed;
        myIsTransformAnimating = true;
        getStageModel().ticker.onTick.add(onStageTick);
	}

	public LandscapeViewInfo getInfo() {
		return myInfo;
	}

	public void setReadyToTransform(boolean value) {
		myIsReadyToTransform = value;
	}

	public boolean isReadyToTransform () {
		return myIsReadyToTransform;
	}

	/**
	 * Calling this with no animation running reports an assert and does nothing.
	 */
	public void cancelTransformAnimation() {
		if (!myIsTransformAnimating) {
			DebugLog.reportAssertNoDetail("Animation is not in progress");
			return;
		}
		// Skip to the last transform
		requestUserTransform().assign(myEndAnimationTransform);
		finishTransformAnimation();
	}

    private void finishTransformAnimation() {
        myIsTransformAnimating = false;
        getStageModel().ticker.onTick.remove(onStageTick);
    }

	public LandscapeTransform getDefaultTransform() {
		return myDefaultTransform;
	}

	public void setLandParallaxRadiusVector(float x, float y) {
		if (myLandParallaxRadiusVector.getX() == x && myLandParallaxRadiusVector.getY() == y) return;
        myLandParallaxRadiusVector.setX(x);
        myLandParallaxRadiusVector.setY(y);
        // The landscape is invalidated only on an actual change, because the radius affects scale
        // and pan limits.
        myLandscape.invalidate();
	}

	public Point2 getLandParallaxRadiusVector() {
		return myLandParallaxRadiusVector;
	}
	
	public void setParallaxFocalLength(float value) {
        if (myParallaxFocalLength == value) return;
		myParallaxFocalLength = value;
	}

	public void setParallaxDistanceToLand(float value) {
        if (myParallaxDistanceToLand == value) return;
		myParallaxDistanceToLand = value;
	}

	public void setOwnParallaxAnimation(boolean value) {
        if (myOwnParallaxAnimation == value) return;
		myOwnParallaxAnimation = value;
	}

	public boolean isOwnParallaxAnimation() {
		return myOwnParallaxAnimation;
	}

	public void setParallaxRotation(float rx, float ry) {
		// Angles in radians become the land vector via sine times radius: rx of 0.5 gives
		// 0.479*40, about 19.2. The first call always reflects; later calls with an unchanged
		// vector return early.
		float x = (float)(Math.sin(rx)*getLandParallaxRadiusVector().getX());
		float y = (float)(Math.sin(ry)*getLandParallaxRadiusVector().getY());
        if (myLandParallaxVector == null) {
            myLandParallaxVector = new Point2(0, 0);
        }
        else
        if (myLandParallaxVector.getX() == x && myLandParallaxVector.getY() == y) return;
        myLandParallaxVector.setX(x);
        myLandParallaxVector.setY(y);
        deepReflectParallax(this);
	}

	public Point2 getLandParallaxVector() {
		return myLandParallaxVector;
	}

    @Override
    public void reflectParallax() {
        super.reflectParallax();
        onParallaxChange.dispatch(null);
    }

    /**
     * A part whose descendants do not set parallax themselves and which has a display object
     * reflects itself and stops. Any other part is not reflected, and the walk descends into its
     * children.
     */
    private void deepReflectParallax(LandscapePart container) {
        if (container == null) return;
        if (!container.isParallaxSetInDescendant() && container.getDob() != null) {
            container.reflectParallax();
            return;
        }
        ArrayList<LandscapePart> c = container.myChildren;
        int n = c.size();
        for (int i = 0; i < n; i++) {
            deepReflectParallax(c.get(i));
        }
    }

	/**
	 * The shift is minus the land vector times vector scale times the distance factor: vector (20,
	 * 5) at 1.333 and factor 1 give (-26.7, -6.7). It is zero when parallax is off, the vector is
	 * null or the distance is NaN.
	 */
	public Point2 projectShiftAtDistance(float distance, float sm) {
		Point2 result = myParallaxProjectResult;
		result.setX(0);
		result.setY(0);
		float m = findParallaxFactorAtDistance(distance);
		if (getYoStage().isParallaxEnabled() && myLandParallaxVector != null && !Float.isNaN(distance)) {
			result.setX(result.getX() - (float)myLandParallaxVector.getX()*getVectorScale()*m);
			result.setY(result.getY() - (float)myLandParallaxVector.getY()*getVectorScale()*m);
		}
		return result;
	}

	/**
	 * Returns factor by which horizontal parallax vector must be multiplied to move item according
	 * to perspective laws
	 * @param distance distance from landscape to camera in meters
	 * @return result
	 */
	public float findParallaxFactorAtDistance(float distance) {
		// The factor is 1 at the land's distance and grows for nearer items: distance 100 gives
		// 501/101, about 4.96.
		if (Float.isNaN(distance)) return 1;

		float f = myParallaxFocalLength;

		return (myParallaxDistanceToLand + f)/(distance + f);
	}

    /**
     * Returns facor by which color must be multiplied to simulate light scattering effect.
     * @param sunx
     * @param suny
     * @param radius
     * @return
     */
    public float getSunShineThroughLevel(float sunx, float suny, float radius) {
        return doGetSunShineThroughLevel(sunx, suny, radius);
    }

    protected float doGetSunShineThroughLevel(float sunx, float suny, float r) {
        // 9 samples
        LandPart landPart = getLand();
        // Returns 1 when the land is not attached, has no display object or the manifest has no
        // horizon level.
        if (!landPart.isAttached()) {
            return 1;
        }
        if (landPart.getDob() == null) {
            DebugLog.analyticsAssert2("Landscape.doGetSunShineThroughLevel(), myLandPart.getDob() is null", "skipped, landscape=" + this + ", log...\n" + DebugLog.recentLog());
            return 1;
        }
        int horizonLevel = myInfo.getManifest().getHorizonLevel();
        if (horizonLevel == -1) {
            return 1;
        }
        Point2 c = myTempPoint;
        c.setX(0);
        c.setY((int)(horizonLevel * getVectorScale()));
        Point2 p = landPart.getDob().localToGlobal(c);
        // The horizon's global y is read before the loop reuses the point for the samples.
        float hy = p.getY();
        int depth = 9;
        float level = 0;
        // The first sample is the sun centre and the other 8 lie on a circle of radius r, 45
        // degrees apart; only samples whose ceiling is at least one pixel above the horizon add 1
        // minus their land alpha.
        for (int i = 0; i < depth; i++) {
            if (i == 0) {
                p.setX(sunx);
                p.setY(suny);
            }
            else {
                float angle = (float) ((i - 1) * Math.PI * 2 / (depth - 1));
                p.setX((float) (sunx + r * Math.sin(angle)));
                p.setY((float) (suny + r * Math.cos(angle)));
            }
            if (Math.ceil(p.getY()) <= hy - 1) {
                float a = doGetLandPointAlpha(p.getX(), p.getY());
                level += 1 - a;
            }
        }
        // Scaled by 4/9 and capped at 1, so 3 uncovered samples already give full shine and 2 give
        // about 0.889.
        level = Math.min(1, level * 4 / depth);
        return level;
    }

    protected float doGetLandPointAlpha(float gx, float gy) {
        LandPart landPart = getLand();
        Point2 p = myTempPoint;
        p.setX(gx);
        p.setY(gy);
        // The global point is mapped into land-local space, the land's parallax shift at NaN
        // distance is removed, and the result is scaled by 0.75 before the sky line test.
        p = landPart.getDob().globalToLocal(p, p);
        Point2 shift = landPart.projectShiftAtDistance(Float.NaN);
        p.setX(p.getX() - shift.getX());
        p.setY(p.getY() - shift.getY());
        p.setX(p.getX() * 0.75f);
        p.setY(p.getY() * 0.75f);
        float a = 0;
        // Alpha is 1 only where the sky line covers the point, and 0 otherwise or when there is no
        // sky line.
        if (getSkyLine() != null && getSkyLine().isCovered(p)) {
            a = 1;
        }
        return a;
    }


    public void setSize(float width, float height) {
        // onResize fires only when the size actually changes.
        if (myWidth == width && myHeight == height) return;
        myWidth  = width;
        myHeight = height;
        onResize.dispatch(null);
    }

    public void setWidth(float value) {
        setSize(value, myHeight);
    }

    public void setHeight(float value) {
        setSize(myWidth, value);
    }

    public float getWidth() {
        return myWidth;
    }

    public float getHeight() {
        return myHeight;
    }

    @Override
    public LandscapeView getLandscapeView() {
        return this;
    }

}
