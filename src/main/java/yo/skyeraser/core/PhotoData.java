/*
 * Describes one photo being edited, together with its landscape metadata, and carries it between
 * Android components as a Parcelable. Bitmaps are transient and never parcelled; they are set
 * directly, shared by the copy constructor and replaced by merge only when the other side has one.
 * writeToParcel and the Parcel constructor must read and write fields in exactly the same order.
 * In debug builds every constructor except the private one, and merge, runs validate(), which
 * throws when there is no landscapeInfo, or when there is no landscape source, no source URI and
 * no local path. photoWidth and photoHeight feed the memory checks that decide whether crop,
 * horizon and sky-eraser edits can run.
 */
package yo.skyeraser.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import rs.lib.util3.DebugFlags;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;

public class PhotoData implements Parcelable {

    public transient Bitmap fullBitmap;

    public int sampleSize;

    public int orientation;

    public int colorMode;

    private boolean saveable;

    private boolean editable;

    private boolean visible;

    private boolean hasLandscapeSource;

    private Uri landscapeUri;

    public transient Bitmap thumbnail;

    public Uri sourceUri;

    public transient Bitmap maskBitmap;

    public boolean modified;

    /**
     * Saved, restored and hasMask have only plain setters; restored is copied by the copy
     * constructor and saved and hasMask travel through the parcel.
     */
    private boolean saved;

    private boolean dirty;

    private boolean restored;

    private boolean hasMask;

    /** Size of the loaded photo in pixels; 0 until it is loaded. */
    public int photoWidth;

    public int photoHeight;

    public LandscapeInfo landscapeInfo;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Goes through the private constructor, so validate() is not run here.
     */
    public static PhotoData fromLandscape(LandscapeInfo landscapeInfo) {
        PhotoData photoData = new PhotoData();
        photoData.landscapeInfo = landscapeInfo;
        photoData.setHasLandscapeSource(true);
        photoData.setLandscapeUri(landscapeInfo.getUri());
        return photoData;
    }

    private PhotoData() {
        this.saveable = true;
        this.editable = true;
        this.visible = true;
    }

    /**
     * Bitmaps, URIs and landscapeInfo are shared by reference, so recycling a bitmap through
     * either object affects both. editable, visible, saved, hasMask and the photo size are not
     * copied and keep their defaults (true, true, false, false, 0).
     */
    public PhotoData(PhotoData source) {
        this.saveable = true;
        this.editable = true;
        this.visible = true;
        if (source == null) {
            throw new IllegalArgumentException("Can't call copy constructor on null reference!");
        }
        this.restored = source.restored;
        this.landscapeUri = source.landscapeUri;
        this.hasLandscapeSource = source.hasLandscapeSource;
        this.sampleSize = source.sampleSize;
        this.orientation = source.orientation;
        this.colorMode = source.colorMode;
        this.fullBitmap = source.fullBitmap;
        this.thumbnail = source.thumbnail;
        this.landscapeInfo = source.landscapeInfo;
        this.maskBitmap = source.maskBitmap;
        this.sourceUri = source.sourceUri;
        this.dirty = source.dirty;
        this.saveable = source.isSaveable();
        this.modified = source.modified;
        validate();
    }

    public PhotoData(LandscapeInfo landscapeInfo, Uri sourceUri) {
        this.saveable = true;
        this.editable = true;
        this.visible = true;
        this.landscapeInfo = landscapeInfo;
        this.sourceUri = sourceUri;
        validate();
    }

    /**
     * Reads fields in the order writeToParcel writes them. landscapeInfo is rebuilt only when a
     * manifest string is present and then gets the parcelled local path. Bitmaps come back null.
     */
    public PhotoData(Parcel parcel) {
        boolean isModified = true;
        this.saveable = true;
        this.editable = true;
        this.visible = true;
        this.editable = parcel.readInt() == 1;
        this.visible = parcel.readInt() == 1;
        this.saveable = parcel.readInt() == 1;
        this.sampleSize = parcel.readInt();
        this.orientation = parcel.readInt();
        this.colorMode = parcel.readInt();
        String localPath = parcel.readString();
        String xmlManifestString = parcel.readString();
        if (xmlManifestString != null) {
            this.landscapeInfo = new LandscapeInfo(null);
            LandscapeManifest manifest = new LandscapeManifest();
            manifest.deserialize(xmlManifestString);
            this.landscapeInfo.setManifest(manifest);
            this.landscapeInfo.setLocalPath(localPath);
        }
        this.sourceUri = (Uri) parcel.readParcelable(getClass().getClassLoader());
        this.saved = parcel.readInt() == 1;
        // Net effect: modified is true only when the stored int is 1.
        if (parcel.readInt() != 1) {
            isModified = false;
        }
        this.modified = isModified;
        this.hasLandscapeSource = parcel.readInt() == 1;
        this.landscapeUri = (Uri) parcel.readParcelable(getClass().getClassLoader());
        this.hasMask = parcel.readInt() == 1;
        this.photoWidth = parcel.readInt();
        this.photoHeight = parcel.readInt();
        validate();
    }

    /**
     * Lets Android rebuild instances from a Parcel via the Parcel constructor.
     */
    public static final Parcelable.Creator<PhotoData> CREATOR = new Parcelable.Creator<PhotoData>() {
        @Override
        public PhotoData createFromParcel(Parcel source) {
            return new PhotoData(source);
        }

        @Override
        public PhotoData[] newArray(int size) {
            return new PhotoData[size];
        }
    };

    /**
     * Boolean flags are always taken from data. Numeric fields equal to 0 and null references
     * count as unset and leave this object's values in place. Example: data with sampleSize 0 and
     * orientation 90 keeps the current sampleSize and takes orientation 90.
     */
    public void merge(PhotoData data) {
        this.editable = data.isEditable();
        this.visible = data.isVisible();
        this.saveable = data.isSaveable();
        if (data.sampleSize != 0) {
            this.sampleSize = data.sampleSize;
        }
        if (data.colorMode != 0) {
            this.colorMode = data.colorMode;
        }
        if (data.orientation != 0) {
            this.orientation = data.orientation;
        }
        if (data.landscapeInfo != null) {
            this.landscapeInfo = data.landscapeInfo;
        }
        if (data.thumbnail != null) {
            this.thumbnail = data.thumbnail;
        }
        if (data.fullBitmap != null) {
            this.fullBitmap = data.fullBitmap;
        }
        if (data.maskBitmap != null) {
            this.maskBitmap = data.maskBitmap;
        }
        if (data.sourceUri != null) {
            this.sourceUri = data.sourceUri;
        }
        validate();
    }

    /**
     * Runs only when DebugFlags.isDebug is set. In other builds nothing is checked.
     */
    private void validate() {
        boolean isNew;
        if (DebugFlags.isDebug) {
            if (this.sourceUri != null) {
                isNew = true;
            } else {
                isNew = false;
            }
            boolean hasLandscapeInfo = this.landscapeInfo != null;
            if (!hasLandscapeInfo || (!hasLandscapeSource() && !isNew && this.landscapeInfo.getLocalPath() == null)) {
                LandscapeInfo info = this.landscapeInfo;
                String localPath = info == null ? null : info.getLocalPath();
                throw new RuntimeException("PhotoData instance is invalid: " + String.format("isNew=%b, hasLandscapeInfo=%b, localPath=%s", new Object[]{Boolean.valueOf(isNew), Boolean.valueOf(hasLandscapeInfo), localPath}));
            }
        }
    }

    @Override
    public String toString() {
        // Needs landscapeInfo with a default view and manifest, or it throws NullPointerException.
        boolean wantSky = this.landscapeInfo.getDefaultView().getManifest().wantSky();
        return String.format(Locale.US, "%s: [sourcePhotoUri=%s, orientation=%d, landscapeInfo=%s, sampleSize=%d, isNew=%b, wantSky=%b]", new Object[]{super.toString(), this.sourceUri, Integer.valueOf(0), this.landscapeInfo, Integer.valueOf(this.sampleSize), Boolean.valueOf(isNew()), Boolean.valueOf(wantSky)});
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Needs a non-null landscapeInfo with a manifest; the parcel stores the local path and the
        // serialized manifest rather than the object.
        int modifiedValue = 1;
        dest.writeInt(this.editable ? 1 : 0);
        dest.writeInt(this.visible ? 1 : 0);
        dest.writeInt(this.saveable ? 1 : 0);
        dest.writeInt(this.sampleSize);
        dest.writeInt(this.orientation);
        dest.writeInt(this.colorMode);
        // This requires a non-null landscapeInfo and manifest. restored and dirty are not written
        // and are lost across a parcel.
        dest.writeString(this.landscapeInfo.getLocalPath());
        dest.writeString(this.landscapeInfo.getManifest().serializeToString());
        dest.writeParcelable(this.sourceUri, 0);
        dest.writeInt(this.saved ? 1 : 0);
        if (!this.modified) {
            modifiedValue = 0;
        }
        dest.writeInt(modifiedValue);
        dest.writeInt(this.hasLandscapeSource ? 1 : 0);
        dest.writeParcelable(this.landscapeUri, 0);
        dest.writeInt(this.hasMask ? 1 : 0);
        dest.writeInt(this.photoWidth);
        dest.writeInt(this.photoHeight);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return this.editable;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setHasLandscapeSource(boolean hasLandscapeSource) {
        this.hasLandscapeSource = hasLandscapeSource;
    }

    public boolean hasLandscapeSource() {
        return this.hasLandscapeSource;
    }

    public boolean isNew() {
        return this.sourceUri != null;
    }

    public void setRestored(boolean restored) {
        this.restored = restored;
    }

    public boolean isRestored() {
        return this.restored;
    }

    /**
     * True when both bitmaps are null or either present bitmap is recycled. Example: no full
     * bitmap and a live thumbnail gives false.
     */
    public boolean isBitmapsRecycled() {
        if (this.fullBitmap == null && this.thumbnail == null) {
            return true;
        }
        if (this.fullBitmap != null && this.fullBitmap.isRecycled()) {
            return true;
        }
        if (this.thumbnail == null || !this.thumbnail.isRecycled()) {
            return false;
        }
        return true;
    }

    /**
     * Fields are nulled after recycling, so a repeated call does nothing.
     */
    public void recycleBitmaps() {
        recycleThumbnail();
        recycleFullBitmap();
    }

    public void recycleThumbnail() {
        if (this.thumbnail != null) {
            this.thumbnail.recycle();
            this.thumbnail = null;
        }
    }

    public void recycleFullBitmap() {
        if (this.fullBitmap != null) {
            this.fullBitmap.recycle();
            this.fullBitmap = null;
        }
    }

    public boolean isSaved() {
        return this.saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public void setSaveable(boolean saveable) {
        this.saveable = saveable;
    }

    public boolean isSaveable() {
        return this.saveable;
    }

    public Uri getLandscapeUri() {
        return this.landscapeUri;
    }

    public void setLandscapeUri(Uri uri) {
        this.landscapeUri = uri;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean hasMask() {
        return hasMask;
    }

    public void setHasMask(boolean hasMask) {
        this.hasMask = hasMask;
    }

    /**
     * Needs room for two more photo-sized ARGB bitmaps.
     */
    public boolean canCrop() {
        return hasMemoryFor(2);
    }

    public boolean canEditHorizon() {
        return hasMemoryFor(2);
    }

    /** The sky eraser keeps about six ARGB buffers of the photo's size (photo, mask, caches, undo). */
    public boolean canEraseSky() {
        return hasMemoryFor(6);
    }

    /**
     * Compares photo size x 4 bytes x bitmapCount with heap still obtainable (max minus used).
     * Example: 4000x3000 with 6 bitmaps needs 288,000,000 bytes. With the size still 0 the product
     * is 0, so the check passes whenever available is not negative.
     */
    private boolean hasMemoryFor(int bitmapCount) {
        Runtime runtime = Runtime.getRuntime();
        long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        // Casting the first factor makes the whole product long, so large photos cannot overflow
        // int.
        return (long) photoWidth * photoHeight * 4 * bitmapCount <= available;
    }
}
