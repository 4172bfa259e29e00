/*
 * Builds the new-year town landscape. doInit creates a LandscapeView with sky and land and hangs a
 * season book on the land. The book holds the scenery, a street-life layer with the street, cafe,
 * monument, booth, tree, snowman and decorations, and also birds, airplanes, balloons and an
 * optional egg hunt. A DynamicWindModel and, when the stage has a sound manager, a town sound
 * controller follow the play state. setupScreenshot and setupVideoCapture clear street life and
 * stage fixed scenes; the video scene's timer is stopped on dispose.
 */
package yo.lib.gl.newyear;

import dragonBones.animation.Animation;

import rs.lib.DirectionUtil;
import rs.lib.FloatRange;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.util.Utils;

import yo.lib.gl.effects.newyearTree.NewyearTreePart;
import yo.lib.gl.landscapes.newyear.skyline.SkylinePart;
import yo.lib.gl.landscapes.newyear.street.StreetBasePart;
import yo.lib.gl.landscapes.newyear.streetlife.StreetLifePart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.monitors.NewYearMonitor;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.car.Bus;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.car.Lorry;
import yo.lib.gl.town.car.Taxi;
import yo.lib.gl.town.car.WvBug;
import yo.lib.gl.town.cat.Cat;
import yo.lib.gl.town.cat.CatBody;
import yo.lib.gl.town.creature.StreetWalkScript;
import yo.lib.gl.town.dog.Dog;
import yo.lib.gl.town.dog.DogBody;
import yo.lib.gl.town.man.ClassicCreatureFactory;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.man.moroz.Moroz;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.MorozClausController;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.sound.town.TownSoundController;

public class NewYearLandscape extends Landscape {
	public BalloonsPart balloons;
	public StreetBasePart streetBase;
	public SkylinePart skyline;
	
	/**
	 * Created in doInit and nulled in doDispose; doContentPlay relies on it existing.
	 */
	private DynamicWindModel windModel;
	private StreetLifePart streetLife;
	/**
	 * Set only by setupVideoCapture, and cleared when it fires, when the Moroz exits, or on
	 * dispose.
	 */
	private Timer exitTimer;
	/**
	 * Null when the stage has no sound manager, so each use checks for null.
	 */
	private TownSoundController soundController;
	
	public NewYearLandscape() {
	}

	@Override
	protected void doInit() {
		LandscapeView view = new LandscapeView(this);
		// 2560 / 2400 is about 1.0667; later positions such as car and man x values are multiplied
		// by this scale.
		float vectorScale = 2560f / 2400;
		view.setVectorScale(vectorScale);
		view.setLandParallaxRadiusVector(40, 10);
        view.setParallaxFocalLength(1);
        view.setParallaxDistanceToLand(400);

		setView(view);
		
		ClassicSkyPart sky = new ClassicSkyPart("sky");
		view.addSkyPart(sky);
		
		LandPart ground = new LandPart("land");
		view.addLandPart(ground);
		
        SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
		book.setServerResidenceForNativeLandscape(this, 0);
		ground.add(book);
		
		// Pixels per meter are the vector scale times a fixed factor; at scale 1.0667 that is
		// about 4.23.
		float s = getView().getVectorScale() * 3.967742f;

        getView().setPixelsPerMeter(s);
        
 		windModel = new DynamicWindModel();
 		windModel.setStageModel(getStageModel());
 		// The wind model starts in the landscape's current play state, and doContentPlay keeps it
 		// in step after that.
 		windModel.setPlay(isPlay());
 		
        AirCoveredPart ground2 = new AirCoveredPart("ground", 100, 500);
        ground2.setDistance(5000);
        ground2.snowInWinter = true;
        ground2.setParallaxDistance(400);
        book.add(ground2);
     
        OzerkiPart ozerki = new OzerkiPart("ozerki");
        book.add(ozerki);
        
        book.add (new LightsPart("tv_tower"));
        book.add (new LightsPart("cell_tower"));
        skyline = new SkylinePart();
        skyline.setParallaxDistance(550);
        book.add (skyline);
		
        // Street-level parts are added under streetLife, and the scene setup methods reach
        // streets, cafe and controllers through it.
        streetLife = new StreetLifePart("streetLife");
        streetLife.setParallaxDistance(400);
        book.add(streetLife);

        streetBase = new StreetBasePart();
        // streetBase must exist before CafePart is built, because its cafeSpot is passed to the
        // cafe.
        streetLife.add(streetBase);
        
        StreetSignPart sign = new StreetSignPart();
        streetLife.add(sign);
        
        CafePart cafe = new CafePart("cafe", streetBase.cafeSpot);
        streetLife.add(cafe);
        
        streetLife.add(new MonumentPart("monument"));
        
        streetLife.add(new BoothPart("booth"));
        
        // A LanternsPart casts its parent to WindPart, so it only works when placed under a
        // WindPart.
        streetLife.add(new WindPart());
        
        BirdsPart birds = new BirdsPart(400, "birds", "secondLine");
        birds.setParallaxDistance(Float.NaN);
        birds.birdType = "crow";
        book.add(birds);
    
        birds.setVectorHeight(150);
        
        AirplanesPart airplanes = new AirplanesPart();
        airplanes.yRange = new FloatRange(500, 850);
        float d20 = 500;
        // Airplane distances span 500 to 2500, five times the near bound.
        airplanes.distanceRange = new FloatRange(d20, d20 * 5);
        book.add(airplanes);
        
        streetLife.add(new StreetDecorPart());
        
		NewyearTreePart tree = new NewyearTreePart(269, "newyearTree", "first_line_house_7");
		tree.vectorX = 578;
		tree.vectorY = 1085;
		streetLife.add(tree);
		
		SnowmanPart snowman = new SnowmanPart("snowman", "booth");
		snowman.vectorX = 605;
		snowman.vectorY = 1160;
		snowman.setDistance(206);
		snowman.scale = getView().getVectorScale() * 0.6f;
		streetLife.add(snowman);
		
		balloons = new BalloonsPart("balloons", "secondLine");
		balloons.zRange = new FloatRange(350, 1200);
        // The balloons' ground level is vector y 922 scaled, about 983.5 at scale 1.0667.
        balloons.setGroundLevel(getView().getVectorScale() * 922);
		book.add(balloons);
		
        streetLife.add(new NewYearDecorPart());
        
        if (getStageModel().eggHuntModel.isEnabled())
        	book.add(new EggHuntPart());

		// The sound controller is started at once with the current play state.
		if (getStageModel().soundManager != null) {
			soundController = new TownSoundController(getStageModel(), windModel);
			soundController.setPlay(isPlay());
			soundController.start();
		}
	}
	
    @Override
    protected void doDispose() {
        // Wind and sound are disposed and any pending video timer is stopped before the base class
        // disposes the parts.
        windModel.dispose();
        windModel = null;
        if (soundController != null) {
            soundController.dispose();
            soundController = null;
        }
        if (exitTimer != null) {
        	exitTimer.stop();
        	exitTimer = null;
        }
        streetBase = null;
        skyline = null;
        streetLife = null;
        super.doDispose();
    }
    
    /**
     * Forwards the play flag to the wind model and, when present, the sound controller, so they
     * pause and resume with the content.
     */
    protected void doContentPlay(boolean value) {
        super.doContentPlay(value);
        windModel.setPlay(value);
        if (soundController != null)
        	soundController.setPlay(value);
    }
	
	/**
	 * Clears street life, calls saturate(10) on the men controller, then stages a fixed scene for
	 * id "0" or "1". In DEBUG mode a man from the Moroz controller is placed on the first man
	 * street and held in a pose chosen by id. Traffic is spawned outside DEBUG, or for id "1".
	 */
	public void setupScreenshot(String id) {
        streetLife.clear();
        streetLife.getMenController().saturate(10);
        if (NewYearMonitor.DEBUG) {
	    	Man man = streetLife.getMenController().getMorozClausController().createMan(0);
	        Street street = streetLife.streets.get(streetLife.manStreetIndices.get(0));
	        StreetLocation loc = new StreetLocation();
	        loc.road = street;
	        // Id "0" gives x = 515 scaled and any other id gives 525; at scale 1.0667 these are
	        // about 549.3 and 560.
	        loc.x = (Utils.areEqual(id, "0") ? 515 : 525) * getView().getVectorScale();
	        loc.z = street.z2;
	        man.selectStreetLocation(loc);
	        Animation animation = man.getBody().getCurrentArmature().getAnimation();
	        // The pose comes from stopping the "default" animation and advancing it by 0.4 or 0.8,
	        // according to id.
	        animation.gotoAndStop("default");
	    	animation.advanceTime(Utils.areEqual(id, "0") ? 0.4f : 0.8f);
        }

        if (!NewYearMonitor.DEBUG || Utils.areEqual(id, "1")) {
	        spawnTraffic();
        }
	}

    /**
     * Places fixed vehicles, a cat, a man with a dog and two cafe visitors; DEBUG mode leaves out
     * the bug car, the bus and the man with his dog. Streets are taken by index, so
     * streetLife.streets must hold indices 0, 1, 3 and 4, with 0, 3 and 4 being CarStreets.
     */
    private void spawnTraffic() {
        CarStreet lane = (CarStreet)streetLife.streets.get(0);

        float s = getView().getVectorScale();
    	if (!NewYearMonitor.DEBUG) {
	        StreetLocation loc = new StreetLocation();
	        loc.lane = lane.lanes[1];
	        loc.x = 490 * s;
	        
	        Car car = new WvBug(streetLife);
	        car.setColor(0x7ACADE);
	        car.setStreetLocation(loc);
    	}
        
        StreetLocation loc = new StreetLocation();
        loc.lane = lane.lanes[0];
        loc.x = 840 * s;
        Car car = new Taxi(streetLife);
        car.setStreetLocation(loc);

        loc.x = 220 * s;
        loc.lane = lane.lanes[0];
        Lorry lorry = new Lorry(streetLife);
        lorry.setDecorationAndStyle(Lorry.BREAD, null);
        lorry.randomiseStyle();
        lorry.setStreetLocation(loc);
           
        Street street = streetLife.streets.get(3);
        StreetLocation lhom = new StreetLocation();
        lhom.lane = ((CarStreet)street).lanes[0];
        
        lane = (CarStreet)streetLife.streets.get(4);
        
    	if (!NewYearMonitor.DEBUG) {
	        loc = new StreetLocation();
	        loc.lane = lane.lanes[0];
	        loc.x = 430 * s;
	        car = new Bus(streetLife);
	        car.setStreetLocation(loc);
    	}
    	
        MenController menCont = streetLife.getMenController();
        // The factory result is cast, so the "cat" kind must produce a Cat.
        Cat cat = (Cat)ClassicCreatureFactory.create(streetLife.getCreatureContext(), "cat");
        cat.vectorScale = 0.5f * s;
        cat.setDirection(1);
        street = streetLife.streets.get(1);
        CatBody cb = cat.getCatBody();
        cb.setStyle(CatBody.GRAY);
        cb.selectArmature("Profile");
        cat.setWorldX(350 * s);
        cat.setWorldZ(street.z2 - 10 * s);
        streetLife.addActor(cat);

        if (!NewYearMonitor.DEBUG) {
	        final Man man = menCont.getFactory().createMan("new_man");
	        ManBody mb = man.getManBody();
	        man.profileProjection = true;
	        man.randomise();
	        loc = new StreetLocation();
	        // This man is taken from streetLife.roads rather than streets, and index 2 there must
	        // hold a Street.
	        street = (Street)streetLife.roads.get(2);
	        loc.road = street;
	        loc.x = 530 * s;
	        loc.z = street.z2 - 0 * s;
	        loc.direction = 2;
	        man.selectStreetLocation(loc);
	        
	        Animation animation = mb.getCurrentArmature().getAnimation();
	        animation.gotoAndStop("default");
	    	animation.advanceTime(0.8f);
	
	    	Dog dog = (Dog)ClassicCreatureFactory.create(streetLife.getCreatureContext(), "dog");
	        DogBody db = dog.getDogBody();
	        db.color = 0;
	        dog.randomise();
	        db.selectArmature("Profile");
	        dog.vectorScale = 0.35f * s;
	        // The dog starts 20 scaled units from the man along his horizontal direction and
	        // copies his z, direction and speed, so both move alike.
	        dog.setWorldX(man.getWorldX() + 20 * s * DirectionUtil.getHorizontalFactor(man.getDirection()));
	        dog.setWorldZ(man.getWorldZ());
	        dog.setDirection(man.getDirection());
	        dog.setSpeed(man.getSpeed());
	        streetLife.addActor(dog);
    	}
    	
    	// Each of the two seats in one cafe chair pair gets a man.
    	CafeChairLocation[] chairs = streetLife.getCafe().getChairPair();
        CafeChairLocation loc0 = chairs[0];
        menCont.spawnManInChair(loc0);
        
        CafeChairLocation loc2 = chairs[1];
        menCont.spawnManInChair(loc2);
	}
    
	/**
	 * Stages a video scene. It clears street life and particles, refills men, and sends a Moroz
	 * along the first man street from x 430 scaled. When a 2500 Timer fires, the Moroz launches
	 * gifts, unless he has exited first. Then a taxi, lorry and bus are placed and started, two
	 * cats spawn, and two men take cafe chairs.
	 */
	public void setupVideoCapture(String id) {
		streetLife.clear();
		streetLife.getMenController().saturate(10);
		streetLife.getParticleManager().clean();
		
		MorozClausController controller = streetLife.getMenController().getMorozClausController();
		StreetLocation loc = new StreetLocation();
		Street street = streetLife.streets.get(streetLife.manStreetIndices.get(0));
		loc.road = street;
		float s = getView().getVectorScale();
		loc.x = 430 * s;
		loc.z = street.z2 - 0 * s;
		loc.direction = 2;
		final Moroz moroz = controller.createMan(0);
		float k = 0.07714286f;
		// Speed scales with the Moroz's own vector scale; at vectorScale 1 it is about 0.077.
		float speed = moroz.vectorScale * k;
		moroz.setPreferredSpeed(speed);
		moroz.setSpeed(speed);
		moroz.selectStreetLocation(loc);
		moroz.runScript(new StreetWalkScript(moroz, street));
		// Stored in the field so the exit listener and doDispose can stop it.
		exitTimer = new Timer(2500);
		exitTimer.start();
		exitTimer.getEventDispatcher().add(new EventListener() {
			
			@Override
			public void onEvent(Object event) {
				onGiftTime((Event)event);
			}
			
			private void onGiftTime(Event e) {
				moroz.launchGifts();
				// The listener removes itself and clears the field, so a later exit finds no timer
				// to stop.
				exitTimer.getEventDispatcher().remove(this);
				exitTimer = null;
			}
		});
		
		moroz.onExit.add(new EventListener() {
			
			@Override
			public void onEvent(Object event) {
				onMorozExit((Event)event);
			}

			private void onMorozExit(Event e) {
				// Stopping the timer here cancels the gift launch when the Moroz leaves before it
				// fires.
				moroz.onExit.remove(this);
				if (exitTimer != null) {
					exitTimer.stop();
					exitTimer = null;
				}
			}
		});

        CarStreet lane = (CarStreet)streetLife.streets.get(0);

        float S = getView().getVectorScale();
        
        StreetLocation carLoc = new StreetLocation();
    	carLoc.lane = lane.lanes[0];
    	// At scale 1.0667 the taxi starts at about x 1642.7.
    	carLoc.x =  1540 * S;
    	Car taxi = new Taxi(streetLife);
    	taxi.setStreetLocation(carLoc);
    	taxi.start();

        carLoc.x =  0 * S;
        carLoc.lane = lane.lanes[1];
        Lorry lorry = new Lorry(streetLife);
        lorry.setDecorationAndStyle(Lorry.BREAD, null);
        lorry.randomiseStyle();
        lorry.setStreetLocation(carLoc);
        lorry.start();
        
        lane = (CarStreet)streetLife.streets.get(4);
        carLoc = new StreetLocation();
        carLoc.lane = lane.lanes[0];
        carLoc.x = (float) (430 * S);
        Car bus = new Bus(streetLife);
        bus.setStreetLocation(carLoc);
        bus.start();
        
        // Called twice to add two cats.
        streetLife.getCatController().spawn(false);
        streetLife.getCatController().spawn(false);
        
    	MenController menCont = streetLife.getMenController();
        CafeChairLocation[] chairs = streetLife.getCafe().getChairPair();
        CafeChairLocation loc0 = chairs[0];
        menCont.spawnManInChair(loc0);
        
        CafeChairLocation loc2 = chairs[1];
        menCont.spawnManInChair(loc2);
	}
	
	/**
	 * Null after dispose.
	 */
	public DynamicWindModel getWindModel() {
		return windModel;
	}
	
	/**
	 * Null after dispose.
	 */
	public StreetLife getStreetLife() {
		return streetLife;
	}
}
