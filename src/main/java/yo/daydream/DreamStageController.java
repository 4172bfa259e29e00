/*
 * Gives the YoStageController base the screensaver's stage. createStage builds it from the moment
 * model, renderer and sound manager passed in, names it, and sets the model's clip directory to
 * "clip". The applyFontStyles override turns parallax off.
 */
package yo.daydream;

import rs.lib.sound.SoundManager;
import rs.lib.texture.Renderer;

import yo.host.controller.YoStageController;
import yo.lib.gl.stage.YoStage;
import yo.lib.model.location.moment.MomentModel;

/**
 * The YoStage of the screensaver: the home location's moment, no parallax (the device lies still).
 */
public class DreamStageController extends YoStageController {
    private final MomentModel momentModel;
    private final Renderer renderer;
    private final SoundManager soundManager;

    public DreamStageController(MomentModel momentModel, Renderer renderer, SoundManager soundManager) {
        this.momentModel = momentModel;
        this.renderer = renderer;
        this.soundManager = soundManager;
    }

    @Override
    protected YoStage createStage() {
        YoStage stage = new YoStage(momentModel, renderer, soundManager);
        stage.name = "YoStage Dream";
        stage.getModel().name = "YoStage Dream";
        stage.getModel().clipDir = "clip";
        // Also stored in the inherited stage field, which applyFontStyles reads.
        this.stage = stage;
        return stage;
    }

    @Override
    protected void applyFontStyles() {
        stage.setParallaxEnabled(false);
    }
}
