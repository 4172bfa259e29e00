/*
 * Keeps a changing set of jet planes in the sky, shown only while the sky model reports no cloud
 * cover. The first time content becomes visible, it lazily creates the plane list, the entry/exit
 * segment generator and the spawn timer. When planes become visible, a pending flag plus
 * invalidate lets the next layout pre-fill the sky. After that, each timer tick may add one more
 * plane while play is on. Planes enter and leave the list through planeAdded and planeRemoved.
 */
package yo.lib.gl.stage.sky.planes;

import java.util.ArrayList;

import com.crashlytics.android.Crashlytics;

import rs.lib.DebugLog;
import rs.lib.FloatRange;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.texture.TexturedShape;
import rs.lib.geom.Segment;
import rs.lib.signal.SignalEvent;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.model.light.SunlightColorInterpolator;
import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModelDelta;

public class PlaneBox extends SkyPartBox {
	private ArrayList<Plane> myPlanes;
	private PlaneEesGenerator myEesGenerator;
	private Timer mySpawnTimer;
	private boolean myArePlanesVisible = false;
	private boolean myIsSaturatePending = false;
	private SunlightColorInterpolator mySunlightColorInterpolator;

	public PlaneBox(Sky sky) {
		super(sky);
		mySunlightColorInterpolator = new SunlightColorInterpolator();
	}

	@Override
	protected void doDispose() {
		if (myPlanes != null) {
			removeAll();
			myPlanes = null;
			// The timer exists only once myPlanes is set, so it is stopped inside the same null
			// check.
			mySpawnTimer.stop();
		}
		super.doDispose();
	}

	@Override
	protected void doContentVisible(boolean visible) {
		if (!visible) return;
		if (myPlanes == null) {
			myPlanes = new ArrayList<Plane>();
			// Entry angles are drawn per plane from 2 to 5 degrees rather than using the
			// generator's fixed default of 5.
			myEesGenerator = new PlaneEesGenerator(this);
			myEesGenerator.setAngle(new FloatRange(2, 5));
			mySpawnTimer = new Timer(60 * 1000);
		}
		
		
		
		myArePlanesVisible = toShowPlanes();
		 // Re-showing content clears existing planes and, if the sky is clear, queues a fresh
		 // random fill for the next layout.
		 myIsSaturatePending = myArePlanesVisible;
		removeAll();
		invalidate();
	}

	@Override
	protected void doSkyChange(SignalEvent event) {
		SkyModelDelta delta = (SkyModelDelta)event.data;
		boolean toShowPlanes = toShowPlanes();
		// Acts only on a switch of cloud cover: hiding clears the planes, showing defers the fill
		// to doLayout through the pending flag.
		if (myArePlanesVisible != toShowPlanes) {
			
			myArePlanesVisible = toShowPlanes;
			
			if (!toShowPlanes) {
				removeAll();			
			} else {
				myIsSaturatePending = true;
				invalidate();
			}
		}
		if (!toShowPlanes) return;
		
		
		
		YoStageModelDelta yoDelta = delta.stageDelta;
		if (yoDelta == null) return;
		// Plane lighting depends on air and light, so other stage changes are skipped.
		if (yoDelta.all || yoDelta.air || yoDelta.light) {
			updateLight();
		}
	}

	private boolean toShowPlanes() {
		return !getSkyModel().isCoveredWithClouds();
	}
	
	private void updateLight() {
		int n = myPlanes.size();
		for (int i = 0; i < n; i++) {
			Plane p = myPlanes.get(i);
			p.updateLight();
		}
		
	}
	
	@Override
	protected void doLayout() {
		// The flag is cleared before checking visibility, so a fill queued while planes were
		// hidden is dropped rather than delayed.
		if (myIsSaturatePending) {
			myIsSaturatePending = false;
			if (myArePlanesVisible) saturatePlanes();
		}
	}

	@Override
	protected void doContentPlay(boolean value) {
		// Requires myPlanes to exist, that is, doContentVisible(true) must have run before play is
		// toggled.
		int n = myPlanes.size();
		for (int i = 0; i < n; i++) {
			myPlanes.get(i).setPlay(value);			
		}
		if (value) {
			mySpawnTimer.start();
			mySpawnTimer.getEventDispatcher().add(tickSpawn);
		} else {
			mySpawnTimer.stop();
			mySpawnTimer.getEventDispatcher().remove(tickSpawn);
		}
	}

	
	private void removeAll() {
		// Relies on a plane's dispose ending in planeRemoved for it; otherwise index 0 never
		// changes and the loop does not end.
		while (myPlanes.size() != 0) {
			myPlanes.get(0).dispose();
		}
	}
	
	void planeAdded(Plane plane) {
		myPlanes.add(plane);
	}
	
	void planeRemoved(Plane plane) {
		int i = myPlanes.indexOf(plane);
		// A plane removed twice or never added is logged and otherwise ignored.
		if (i == -1) {
			DebugLog.logSevere("planeRemoved(), plane not found");
		} else {
			myPlanes.remove(i);
		}
	}

	public int getNextPlaneIndex() {
		return myPlanes.size();
	}

	public void debugSpawnPlane() {
		spawnPlane();
	}
	
	private EventListener<Event> tickSpawn = new EventListener<Event>() {
		public void onEvent(Event event) {
			
			if (getStage() == null) {
				Crashlytics.logException(new IllegalStateException("getStage() is null"));
				return;
			}
			
			// Ticks keep arriving while clouds hide the planes; they are simply ignored.
			if (!myArePlanesVisible) return;
			float p = getPlaneTickGenerationProbability();
			if (Math.random() < p) {
				spawnPlane();
			}
		}
	};
	
	private void saturatePlanes() {
		
		double p = Math.random();
		// Outcome odds: 20% no plane, 0.8 × 0.7 = 56% one plane, 0.8 × 0.3 = 24% two planes.
		// Random phases spread them along their paths rather than all at the entry edge.
		if (p < 0.2f) return; 
		
		int nPlanes = 1;
		p = Math.random();
		if (p < 0.3f) {
			nPlanes = 2;
		}
		
		for (int i = 0; i < nPlanes; i++) {
			spawnPlane().setPhase((float)Math.random());
		}
		
	}
	
	private float getPlaneTickGenerationProbability() {
		int n = myPlanes.size();
		// With zero or one plane a plane spawns on every tick; with two or more only a quarter of
		// ticks spawn one.
		float p = (n > 1) ? 0.25F : 1F;
		return p;
	}
	
	private Plane spawnPlane() {
		Plane p = new Plane(this, "JetPlane");
		Segment seg = myEesGenerator.generateSegment();
		p.setEntryExitSegment(seg);
		
		TexturedShape trace = p.getTrace();
		// The trace is 100 to 500 wide, the scale 0.4–0.8 × 1.4 = 0.56–1.12, and the speed 10 to
		// 25.
		float w = (float) (100 + Math.random() * 400);
		trace.setSize(w, trace.getHeight());
		
		p.setPlaneScale(RandomUtil.range(0.4f, 0.8f) * 1.4f);
		
		w = (float) (10 + Math.random() * 15);
		p.setSpeed(w);
		
		p.setPlay(true);
		
		addChild(p.getSprite());
		
		return p;
	}

	public SunlightColorInterpolator getSunlightColorInterpolator() {
		return mySunlightColorInterpolator;
	}

	public ClassicSky getClassicSky() {
		return (ClassicSky)mySky;
	}
	
}
