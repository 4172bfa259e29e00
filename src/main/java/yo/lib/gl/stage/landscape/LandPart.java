/*
 * Gives the land its native size and horizon and places its dob. Each of width, height and horizon
 * is the value set last, or, while that value is -1, the manifest value scaled by the view's
 * vector scale. x, y and scale are pushed to the dob on every change and again in doAttach(),
 * because the dob exists only while the part is attached. The full height is never derived and
 * stays -1 until it is set.
 */
package yo.lib.gl.stage.landscape;

/**
 * The land of a landscape view: everything below the sky. The view places and scales it. Its
 * native size and horizon are in pixels (vector units times the view's vector scale); until
 * set, they come from the view manifest, and -1 means not known yet.
 */
public class LandPart extends LandscapePart {
	private int myWidth = -1;
	private int myHeight = -1;
	private int mySkyHorizonLevel = -1;
	private int myFullHeight = -1;
	private float myX = 0;
	private float myY = 0;
	private float myScale = 1;

	public LandPart(String id) {
		super(id);
	}

	@Override
	protected void doAttach() {
		reflectTransform();
	}

	/**
	 * The view places the land, so the land does not move by parallax itself.
	 */
	@Override
	protected void doReflectParallax() {
	}

	private LandscapeViewManifest getViewManifest() {
		LandscapeView view = getLandscapeView();
		if (view == null || view.getInfo() == null) return null;
		return view.getInfo().getManifest();
	}

	/**
	 * The manifest's -1 (unknown) passes through unscaled. Other values are scaled and then
	 * truncated: 1000 units at vector scale 1.5 give 1500, and 333 give 499.
	 */
	private int fromManifest(int value) {
		if (value == -1) return -1;
		return (int) (value * getVectorScale());
	}

	public int getWidth() {
		// A value set to -1 through setSize() falls back to the manifest again.
		if (myWidth != -1) return myWidth;
		LandscapeViewManifest manifest = getViewManifest();
		return manifest == null ? -1 : fromManifest(manifest.getWidth());
	}

	public int getHeight() {
		// Works like getWidth(): the value set last wins, and otherwise the scaled manifest value
		// is used.
		if (myHeight != -1) return myHeight;
		LandscapeViewManifest manifest = getViewManifest();
		return manifest == null ? -1 : fromManifest(manifest.getHeight());
	}

	public void setSize(int width, int height) {
		myWidth = width;
		myHeight = height;
	}

	public int getSkyHorizonLevel() {
		// Works like getWidth(): the value set last wins, and otherwise the scaled manifest value
		// is used.
		if (mySkyHorizonLevel != -1) return mySkyHorizonLevel;
		LandscapeViewManifest manifest = getViewManifest();
		return manifest == null ? -1 : fromManifest(manifest.getHorizonLevel());
	}

	public void setSkyHorizonLevel(int value) {
		mySkyHorizonLevel = value;
	}

	/**
	 * The height of the land together with the sky above it, in screen pixels.
	 */
	public int getFullHeight() {
		return myFullHeight;
	}

	public void setFullHeight(int value) {
		myFullHeight = value;
	}

	public float getX() {
		return myX;
	}

	public void setX(float value) {
		myX = value;
		reflectTransform();
	}

	public float getY() {
		return myY;
	}

	public void setY(float value) {
		myY = value;
		reflectTransform();
	}

	public float getScale() {
		return myScale;
	}

	public void setScale(float value) {
		myScale = value;
		reflectTransform();
	}

	private void reflectTransform() {
		// Before attach there is no dob, so the values are only kept here; doAttach() applies them
		// later.
		if (myDob == null) return;
		myDob.setX(myX);
		myDob.setY(myY);
		// The land is always scaled the same on both axes.
		myDob.setScaleX(myScale);
		myDob.setScaleY(myScale);
	}
}
