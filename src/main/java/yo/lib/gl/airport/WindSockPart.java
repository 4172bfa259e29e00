/*
 * Animates the airport wind sock and tints its pole, pole light and grass to match the scene
 * light. doAttach builds the sock shape and the WindSock. Weather or full model changes feed the
 * 2D wind speed into it and then redo the tint, while light-only changes redo just the tint. If no
 * sock shape is built, windSock stays null and the play and wind updates do nothing.
 */
package yo.lib.gl.airport;

import rs.lib.color2.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.texture.TexturedShape;
import rs.lib.gl.TextureUtil;

import yo.lib.gl.effects.windSock.WindSock;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

class WindSockPart extends LandscapePart {
    private WindSock windSock;

    public WindSockPart() {
        super("windSock_mc");
    }

    @Override
    protected void doAttach() {
        float vectorScale = this.getVectorScale();
        TexturedShape dob = (TexturedShape)this.buildDobForKey("Sock");
        if (dob == null) {
            return;
        }
        // The name matters: updateVisibility finds the sock by looking up sock_mc in the content
        // container.
        dob.name = "sock_mc";
        float pivotX = 0.0F * vectorScale;
        dob.setPivotX(pivotX);
        // Offsets scale with the vector scale; at a scale of 2, the pivot y is 12 and the shape
        // sits at y -224.
        dob.setPivotY(6.0F * vectorScale);
        dob.setX(pivotX);
        dob.setY(-112.0F * vectorScale);
        DisplayObjectContainer contentContainer = this.getContentContainer();
        this.windSock = new WindSock(contentContainer, dob);
        boolean play = this.isPlay();
        this.windSock.setPlay(play);
        this.updateWind();
    }

    @Override
    protected void doDetach() {
        if (this.windSock != null) {
            this.windSock.dispose();
        }

    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        // Full and weather changes go through updateWind, which also retints, so the light check
        // only runs for other deltas.
        if (!delta.all && !delta.weather) {
            if (delta.light) {
                this.updateVisibility();
            }
        }
        else {
            this.updateWind();
        }

    }

    @Override
    protected void doPlay(boolean value) {
        if (this.windSock == null) {
            return;
        }
        this.windSock.setPlay(value);
    }

    private void updateWind() {
        if (this.windSock == null) {
            return;
        }
        float windSpeed = stageModel.getWindSpeed2d();
        this.windSock.setWindSpeed(windSpeed);
        this.updateVisibility();
    }

    private void updateVisibility() {
        DisplayObjectContainer container = this.getContentContainer();
        DisplayObject sock = container.getChildByName("sock_mc");
        DisplayObject pole = container.getChildByName("pole_mc");
        DisplayObject poleLight = container.getChildByName("poleLight_mc");
        DisplayObject grass = container.getChildByName("grass_mc");
        // In the dark, the pole light is shown, and the sock and pole take the light-tinted
        // transform: a multiply colour concatenated with the model's light transform. The grass
        // always keeps the plain transform.
        boolean dark = stageModel.light.isDarkForHuman();
        poleLight.setVisible(dark);
        float[] cf = ColorTransform.instance.createIdentity();
        stageModel.findColorTransform(cf, 100.0F);
        float[] cf2;
        if (dark) {
            float[] cfd = ColorTransform.instance.createIdentity();
            ColorTransform.setMultiplyColor(cfd, 0xeeffbb);
            float[] cfl = ColorTransform.instance.createIdentity();
            stageModel.findColorTransform(cfl, 100.0F, "light");
            cfd = ColorTransform.concat(cfd, cfl);
            TextureUtil.applyColorTransform(poleLight, cfd);
            cf2 = cfd;
        }
        else {
            cf2 = cf;
        }

        TextureUtil.applyColorTransform(sock, cf2);
        TextureUtil.applyColorTransform(pole, cf2);
        // Grass is optional in the content and is skipped when absent.
        if (grass != null) {
            TextureUtil.applyColorTransform(grass, cf);
        }

    }
}
