/*
 * Plays the airport's looping ambient sound through its own sound context and refreshes it
 * whenever the stage model reports a weather, moment or full change. The listener is made in the
 * constructor but only registered by start. dispose unregisters it and drops the context, so a
 * start after dispose returns early.
 */
package yo.lib.gl.airport;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.SignalEvent;
import rs.lib.sound.Sound;
import rs.lib.sound.SoundManager;
import rs.lib.time.Clock;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.sound.UniversalSoundContext;

class AirportSoundController {
    private EventListener<Event> stageModelListener;
    private Sound ambientSound;
    private YoStageModel stageModel;
    private UniversalSoundContext soundContext;

    public AirportSoundController(YoStageModel stageModel) {
        this.stageModelListener = ((event)->{
            this.onStageModelChange(event);
        });
        SoundManager soundManager = stageModel.soundManager;
        this.soundContext = new UniversalSoundContext(soundManager, stageModel);
        // The context gets its own Clock as its timer queue, which updateAmbientVolume advances
        // after each refresh.
        this.soundContext.timerQueue = new Clock();
        this.stageModel = stageModel;
        Sound sound = new Sound(soundManager, "yolib/airport_ambient_loop_1");
        sound.setLooping(true);
        this.ambientSound = sound;
        this.soundContext.add(this.ambientSound);
    }

    public void dispose() {
        this.soundContext.dispose();
        this.soundContext = null;
        this.stageModel.onChange.remove(this.stageModelListener);
    }

    public void start() {
        if (this.soundContext == null) {
            return;
        }
        this.stageModel.onChange.add(this.stageModelListener);
        this.updateAmbientVolume();
    }

    private void onStageModelChange(Event e) {
        SignalEvent se = (SignalEvent)e;
        YoStageModelDelta delta = (YoStageModelDelta)se.data;
        // A full change, a weather change or a moment change in the nested delta all lead to the
        // same refresh; other deltas are ignored.
        if (delta.all || delta.weather) {
            this.updateAmbientVolume();
        }
        else if (delta.momentModelDelta != null && delta.momentModelDelta.moment) {
            this.updateAmbientVolume();
        }

    }

    private void updateAmbientVolume() {
        Sound sound = this.ambientSound;
        boolean play = !Float.isNaN(1.0F);
        sound.setPlay(play);
        if (play) {
            sound.setVolume(1.6F);
        }

        this.soundContext.timerQueue.update();
    }

    public void setPlay(boolean value) {
        // Play state lives on the context, so it covers every sound added to it, which here is
        // just the ambient loop.
        this.soundContext.setPlay(value);
    }

}
