/*
 * Builds the airport scene: a landscape view with a sky, a land part and a skyline, then a season
 * book on the land that holds every scene layer at its own parallax distance. When the stage model
 * has a sound manager, it also runs an ambient sound controller. That controller follows the play
 * state through doContentPlay and is torn down in doDispose before the base class. The airport
 * part is kept in a field so the screenshot and video capture hooks can reach its takeoff area.
 */
package yo.lib.gl.airport;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.DisplayObject;
import rs.lib.display.Point2;
import rs.lib.gl.sprite.Sprite;

import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.landscapes.airport.extra.ExtraPart;
import yo.lib.gl.landscapes.airport.extra2.ExtraPart2;
import yo.lib.gl.landscapes.airport.planes.AirportPart;
import yo.lib.gl.airport2.PlanePart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.SkyLine;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.sky.ClassicSkyPart;

public class AirportLandscape extends Landscape {
    private AirportPart airportPart;
    private AirportSoundController soundController;

    @Override
    protected void doInit() {
        LandscapeView view = new LandscapeView(this);
        view.setParallaxDistanceToLand(200f);
        this.setView(view);
        ClassicSkyPart skyPart = new ClassicSkyPart("sky");
        view.addSkyPart(skyPart);
        LandPart landPart = new LandPart("land");
        view.addLandPart(landPart);
        // Twenty points whose x runs from 0 to 960 without going back; a repeated x, such as 150
        // then 150 with y going from 680 to 760, makes a vertical step in the line.
        Point2[] skyPoints = new Point2[]{new Point2(0.0F, 680.0F), new Point2(150.0F, 680.0F), new Point2(150.0F, 760.0F), new Point2(225.0F, 760.0F), new Point2(225.0F, 620.0F), new Point2(328.0F, 620.0F), new Point2(328.0F, 730.0F), new Point2(390.0F, 730.0F), new Point2(460.0F, 740.0F), new Point2(460.0F, 780.0F), new Point2(520.0F, 780.0F), new Point2(520.0F, 700.0F), new Point2(640.0F, 700.0F), new Point2(640.0F, 770.0F), new Point2(690.0F, 770.0F), new Point2(690.0F, 670.0F), new Point2(757.0F, 670.0F), new Point2(757.0F, 800.0F), new Point2(757.0F, 810.0F), new Point2(960.0F, 810.0F)};
        SkyLine skyLine = new SkyLine(skyPoints);
        view.setSkyLine(skyLine);
        SpriteTreeSeasonBook treeBook = new SpriteTreeSeasonBook("seasonBook");
        treeBook.setServerResidenceForNativeLandscape(this, 0);
        landPart.add(treeBook);
        // Parallax distances in this method are 200 for ground, signs, foreground and wind sock,
        // 250 for vehicles, terminal and airport, 280 for the second extra part and 400 for trees
        // and birds; the first extra part keeps its default.
        AirCoveredPart grassPart = new AirCoveredPart("ground_mc", 10.0F, 250.0F);
        grassPart.snowInWinter = true;
        treeBook.add(grassPart);
        grassPart.setParallaxDistance(200.0F);

        LandscapePart treesPart = new StaticObjectPart("trees_mc", 400.0F);
        treesPart.setParallaxDistance(400.0F);
        treeBook.add(treesPart);
        SignsPart signs = new SignsPart();
        signs.setParallaxDistance(200.0F);
        treeBook.add(signs);
        ForegroundPart foregroundPart = new ForegroundPart();
        foregroundPart.setParallaxDistance(200.0F);
        treeBook.add(foregroundPart);
        VehiclesPart vehiclesPart = new VehiclesPart();
        vehiclesPart.setParallaxDistance(250.0F);
        treeBook.add(vehiclesPart);
        TerminalPart terminalPart = new TerminalPart();
        terminalPart.setParallaxDistance(250.0F);
        treeBook.add(terminalPart);
        WindSockPart windSockPart = new WindSockPart();
        windSockPart.setParallaxDistance(200.0F);
        treeBook.add(windSockPart);

        ExtraPart extraPart = new ExtraPart();
        treeBook.add(extraPart);

        ExtraPart2 extraPart2 = new ExtraPart2();
        extraPart2.setParallaxDistance(280.0F);
        treeBook.add(extraPart2);

        this.airportPart = new AirportPart();
        this.airportPart.setParallaxDistance(250.0F);
        treeBook.add(airportPart);
        BirdsPart birds = new BirdsPart(400.0F, "birds", "ground_mc");
        birds.setParallaxDistance(400.0F);
        treeBook.add(birds);
        birds.setVectorHeight(1000.0F);
        HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(200.0F);
        pumpkin.x = 310.0F;
        pumpkin.y = 940.0F;
        pumpkin.scaleRadiusPercent = 0.1F;
        pumpkin.identityScale = 1.0F;
        treeBook.add(pumpkin);
        // Egg hunt objects are added only when that model is enabled at init time; enabling it
        // later adds nothing here.
        if (this.getStageModel().eggHuntModel.isEnabled()) {
            treeBook.add(new EggHuntPart());
        }

        if (this.getStageModel().soundManager != null) {
            // setPlay comes before start, so the sound context already holds the landscape's play
            // flag when start registers for model changes and sets up the ambient loop.
            this.soundController = new AirportSoundController(this.getStageModel());
            this.soundController.setPlay(this.isPlay());
            this.soundController.start();
        }

    }

    @Override
    protected void doDispose() {
        // Null when there was no sound manager at init, or after an earlier dispose.
        if (this.soundController != null) {
            this.soundController.dispose();
            this.soundController = null;
        }

        super.doDispose();
    }

    @Override
    protected void doContentPlay(boolean value) {
        super.doContentPlay(value);
        // This check covers landscapes built without a sound manager.
        if (this.soundController != null) {
            this.soundController.setPlay(value);
        }

    }

    @Override
    public void setupScreenshot(String key) {
        LandPart land = this.getView().getLand();
        LandscapePart planesPart = this.airportPart.getPart().getTakeoffPart();
        PlanePart part = new PlanePart("Aerobus1");
        planesPart.add(part);
        Sprite sprite = part.getSprite();
        sprite.name = "screenshot-plane";
        float scale = this.getView().getVectorScale();
        // Places the plane relative to the centre of the land in vector-scaled units; for example,
        // with a land width of 960 and a scale of 2, x is 480 + 100 = 580 and y is -400.
        float x = land.getWidth() / 2 + 50.0F * scale;
        float y = -200.0F * scale;
        sprite.setWorldX(x);
        sprite.setWorldY(y);
        // -0.17453292 radians is minus ten degrees; together with a scaleX of -1, the plane is
        // mirrored and tilted.
        sprite.setRotation(-0.17453292F);
        sprite.setScaleX(-1.0F);
        // The cast assumes the sprite content is a container with a child named topLight_mc; that
        // light is shown at half alpha in the still image.
        DisplayObject topLight = ((DisplayObjectContainer) sprite.getContent()).getChildByName("topLight_mc");
        topLight.setVisible(true);
        topLight.setAlpha(0.5F);
    }

    @Override
    public void setupVideoCapture(String key) {
        // Starts a takeoff on the airport part at once; the key argument is not used.
        this.airportPart.getPart().launchTakeoff();
    }

}
