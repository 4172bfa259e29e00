/*
 * Builds the app's stage and keeps its egg-hunt settings saved. createStage makes a YoStage from
 * the app's moment model, renderer and sound manager, and stores it in the stage field. It also
 * configures the stage's parallax and decides whether the egg hunt is enabled. attach loads the
 * saved egg-hunt options into the model and then subscribes to its changes. From then on, each
 * change posts a save to the task runner, and detach removes that subscription before the base
 * detach runs.
 */
package app.gesture;

import kotlin.Unit;

import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.Renderer;

import yo.app.AppCore;
import yo.host.options.EggHuntOptions;
import yo.host.options.GeneralOptions;
import yo.host.controller.YoStageController;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.repository.Options;

public class AppStageController extends YoStageController {
    private AppCore app;

    /**
     * Kept in a field so attach and detach add and remove the same listener instance.
     */
    private EventListener eggHuntListener = (event) -> {
        onLandscapeHostEvent((Event) event);
    };

    public AppStageController(AppCore app) {
        super();

        this.app = app;
    }

    @Override
    protected YoStage createStage() {
        // The cast assumes the owner of the view's stage is a Renderer.
        Renderer r = (Renderer)app.getView().getStage().getOwner();
        YoStage stage = new YoStage(app.getModel().getMomentModel(), r, app.getSoundManager());
        stage.name = "YoStage App";
        if(app.getFragmentActivity() != null) {
            stage.activityContext = app.getFragmentActivity().getActivity();
        }

        YoStageModel m = stage.getModel();
        m.name = "YoStage App";
        m.clipDir = "clip";
        stage.getStageModel().appRole = app.getRole();
        // Parallax starts off under emulated layout, and applyFontStyles also leaves it untouched
        // in that case.
        stage.setParallaxEnabled(!DeviceConfig.emulatedLayout);

        setParallaxSource(app.getContentController());

        // Stored so that attach, detach and the change listener can reach the stage model.
        this.stage = stage;

        // The egg hunt is enabled only when isNotableDate(4) and haveFun are both true and the
        // role is neither 3 nor 2.
        m.eggHuntModel.setEnabled (m.momentModel.day.isNotableDate(4) && m.haveFun() && app.getRole() != 3 && app.getRole() != 2);
        return stage;
    }

    @Override
    public void detach() {
        // detach can run before createStage has set the stage.
        if (stage == null) return;

        YoStageModel sm = stage.getModel();
        EggHuntModel m = sm.eggHuntModel;
        // The contains check makes detach harmless when attach never subscribed or when detach
        // runs twice.
        if (m.onChange.contains(eggHuntListener))
        {
            m.onChange.remove(eggHuntListener);
        }

        super.detach();
    }

    @Override
    protected void applyFontStyles() {
        if (DeviceConfig.emulatedLayout) return;

        stage.setParallaxEnabled(GeneralOptions.isParallaxEnabled());
    }

    @Override
    public void attach() {
        super.attach();
        YoStageModel sm = stage.getModel();
        EggHuntModel m = sm.eggHuntModel;
        // Options are loaded before subscribing, so any onChange raised while loading triggers no
        // save from this class.
        EggHuntOptions.load(m);
        m.onChange.add(eggHuntListener);
    }

    /**
     * Writes the model into the options store and applies the write, returning null as the Unit
     * value for the posted lambda.
     */
    private static Unit saveEggHunt(EggHuntModel model) {
        EggHuntOptions.save(model);
        Options.getWrite().apply();
        return null;
    }

    private void onLandscapeHostEvent(Event e) {
        YoStageModel sm = stage.getModel();
        EggHuntModel m = sm.eggHuntModel;

        // The save runs later on the shared task runner, not on the thread that raised the change.
        SystemContext.getInstance().taskRunner.post(() -> saveEggHunt(m));
    }
}
