/*
 * Task2 bound to one Texture, fixed at construction; TextureFactory creates such holders, as a
 * Texture's load task builder does.
 */
package rs.lib.texture;

import rs.lib.l.task.Task2;

public abstract class TextureHolder extends Task2 {
    public final Texture myBaseTexture;

    protected TextureHolder(Texture myBaseTexture) {
        this.myBaseTexture = myBaseTexture;
    }

    public Texture getTexture() {
        return this.myBaseTexture;
    }

    public static abstract class TextureFactory {
        public abstract TextureHolder create();
    }
}
