/*
 * Loads everything a photo landscape view needs as one composite task made of child tasks run one
 * after another. For a landscape whose id starts with "http", a file download step goes first.
 * Then come the photo texture load and, when the view manifest declares them, a depth map texture
 * load and a parallax map texture load. When the task finishes, a cancel or error disposes every
 * texture and releases the photo loader's mask bitmap. A success keeps the textures, derives the
 * scale and takes over the mask bitmap, which the getters then expose.
 */
package yo.lib.gl.stage.landscape.photo;

import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.ProxyTask;
import rs.lib.l.task.Task2;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureHolder;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.DepthInfo;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.gl.stage.landscape.ParallaxInfo;

public class PhotoLoadTask extends CompositeTask {
    private PhotoLandscapeView myLandscapeView;
    private Texture myTexture;
    private Texture myDepthTexture;
    private TextureHolder myParallaxTextureLoadTask;
    private Texture myParallaxTexture;
    /**
     * Stays 1 until a successful finish, which sets it to the inverse of the photo texture's
     * sample size.
     */
    public float scale = 1;
    private PhotoTextureLoadTask myPhotoTextureLoadTask;
    private Bitmap myMaskBitmap8;

    /**
     * With no view info, the exception is only logged and the constructor returns without setting
     * the task name.
     */
    public PhotoLoadTask(PhotoLandscapeView landscapeView) {
        myLandscapeView = landscapeView;
        LandscapeViewInfo info = landscapeView.getInfo();
        if (info == null) {
            Crashlytics.logException(new IllegalStateException("info missing"));
            return;
        }
        setName("PhotoLoadTask(), landscape.id=" + info.getLandscapeInfo().getId());
    }

    /**
     * Throws unless the view still has a landscape, a non content URI landscape has a local path,
     * and the landscape id is present.
     */
    @Override protected void doStart() {
        if (myLandscapeView.getLandscape() == null) {
            throw new IllegalStateException("myLandscapeView.landscape is null, v.isDisposed=" + myLandscapeView.isDisposed() + ", v.isAttached=" + myLandscapeView.isAttached() + ", v.name=" + myLandscapeView.name);
        }
        LandscapeInfo landscapeInfo = myLandscapeView.getInfo().getLandscapeInfo();
        if (!landscapeInfo.isContentUri()) {
            if (landscapeInfo.getLocalPath() == null) {
                throw new RuntimeException("myLandscapeInfo.localPath missing, url=" + landscapeInfo.getId()+ ", myLandscapeInfo...\n" + landscapeInfo + ", log...\n" + DebugLog.logBuffer);
            }
        }

        String fileName = landscapeInfo.getId();
        if (fileName == null) {
            throw new RuntimeException("url is null");
        }

        LandscapeViewInfo info = myLandscapeView.getInfo();
        LandscapeViewManifest manifest = info.getManifest();
        DepthInfo depthInfo = manifest.getDepthInfo();
        ParallaxInfo parallaxInfo = manifest.getParallaxInfo();

        // Remote landscape: the files are downloaded before the textures are loaded
        if (fileName.startsWith("http") || fileName.startsWith("https")) {
            // The inner composite is built only when the proxy runs, so it checks again whether
            // this task has already finished or the landscape has gone, and returns an empty
            // composite in either case. The mask and photo are always downloaded, while the depth
            // and parallax maps are downloaded only when the manifest has the matching info.
            Task2 filesDownloadTask = new ProxyTask(SystemContext.getInstance().taskRunner, () -> {
                CompositeTask composite = new CompositeTask();
                if (isFinished()) {
                    return composite;
                }
                PhotoLandscape landscape = (PhotoLandscape)myLandscapeView.getLandscape();
                if (landscape == null) {
                    Crashlytics.logException(new IllegalStateException("landscape is null, view.attached=" + myLandscapeView.isAttached()));
                    return composite;
                }
                composite.add(myLandscapeView.createFileDownloadTask("mask.png"));
                composite.add(myLandscapeView.createFileDownloadTask("photo.jpg"));
                if (depthInfo != null) {
                    composite.add(myLandscapeView.createFileDownloadTask("depth_map.jpg"));
                }
                if (parallaxInfo != null) {
                    // The parallax download is added with the flag set to true, as is the parallax
                    // texture load further down.
                    composite.add(myLandscapeView.createFileDownloadTask("parallax_map.jpg"), true);
                }
                return composite;
            });
            filesDownloadTask.setName("PhotoLoadTask.filesDownloadTask");
            add(filesDownloadTask, false, "successive");
        }

        YoStage stage = myLandscapeView.getYoStage();
        myTexture = new Texture(stage.getRenderer().getTextureManager());
        myTexture.setName("photo, landscape.name=" + landscapeInfo.getManifest().getName());
        PhotoTextureLoadTask.Builder photoBuilder = new PhotoTextureLoadTask.Builder(myTexture, info);
        // The flag is set on the builder before create() so that the created task gets it.
        photoBuilder.cleanAlphaForFirstPixelRow = true;
        myTexture.setLoadTaskBuilder(photoBuilder);
        TextureHolder photoTextureLoadTask = myPhotoTextureLoadTask = (PhotoTextureLoadTask) photoBuilder.create();
        // The mask bitmap flag is needed because doFinish reads getMaskBitmap8() from this task on
        // every path that ends it.
        myPhotoTextureLoadTask.createMaskBitmap8 = true;
        add(photoTextureLoadTask, false, "successive");

        // The file name derives from the view id, for example id "v1" gives "v1_depth_map.jpg",
        // and a null id gives "depth_map.jpg".
        if (depthInfo != null) {
            String path = info.getId();
            if (path == null) {
                path = "depth_map.jpg";
            } else {
                path += "_depth_map.jpg";
            }
            myDepthTexture = new Texture(stage.getRenderer().getTextureManager());
            myDepthTexture.setPixelFormat(6409);
            myDepthTexture.setName("depth, landscape.name=" + landscapeInfo.getManifest().getName());
            myDepthTexture.setLoadTaskBuilder(new DepthTextureLoadTask.Builder(myDepthTexture, landscapeInfo, path));
            add(myDepthTexture.getLoadTaskBuilder().create(), false, "successive");
        }

        if (parallaxInfo != null) {
            String path = info.getId();
            if (path == null) {
                path = "parallax_map.jpg";
            } else {
                path += "_parallax_map.jpg";
            }
            myParallaxTexture = new Texture(stage.getRenderer().getTextureManager());
            myParallaxTexture.setPixelFormat(6409);
            myParallaxTexture.setName("parallax, landscape.name=" + landscapeInfo.getManifest().getName());
            myParallaxTexture.setLoadTaskBuilder(new DepthTextureLoadTask.Builder(myParallaxTexture, landscapeInfo, path));
            // The load task is kept in a field so that doFinish can check this one child's error
            // apart from the whole task.
            myParallaxTextureLoadTask = myParallaxTexture.getLoadTaskBuilder().create();
            add(myParallaxTextureLoadTask, true, "successive");
        }
    }

    @Override
    public void doFinish(AsyncTask2 task) {
        super.doFinish(task);
        if (isCancelled() || getError() != null) {
            if (myTexture != null) {
                myTexture.dispose();
                myTexture = null;
            }
            if (myDepthTexture != null) {
                myDepthTexture.dispose();
                myDepthTexture = null;
            }
            if (myParallaxTexture != null) {
                myParallaxTexture.dispose();
                myParallaxTexture = null;
            }
            if (myPhotoTextureLoadTask == null) {
                DebugLog.reportAssertNoDetail("myPhotoTextureLoadTask is null, log...\n" + DebugLog.logBuffer);
                return;
            }
            // A photo load that is still running is cancelled and its reference kept. A photo load
            // that has stopped has its mask bitmap recycled here, because no caller can reach that
            // bitmap through this task after a failure.
            if (myPhotoTextureLoadTask.isRunning()) {
                myPhotoTextureLoadTask.cancel();
            } else {
                Bitmap maskBitmap = myPhotoTextureLoadTask.getMaskBitmap8();
                if (maskBitmap != null) {
                    maskBitmap.recycle();
                }
                myPhotoTextureLoadTask = null;
            }
        } else {
            // The parallax map is optional, a failed load only drops its texture
            if (myParallaxTextureLoadTask != null && myParallaxTextureLoadTask.getError() != null) {
                // The whole task still counts as a success, so the photo and depth textures stay.
                myParallaxTexture.dispose();
                myParallaxTexture = null;
            }
            // For example, a sample size of 2 gives a scale of 0.5.
            scale = 1 / (float)myTexture.getSampleSize();
            // The mask bitmap now belongs to this task. Dropping the loader reference leaves
            // getMaskBitmap8() as the only way to reach it.
            myMaskBitmap8 = myPhotoTextureLoadTask.getMaskBitmap8();
            myPhotoTextureLoadTask = null;
        }
    }

    /**
     * Null after a cancel or error, because doFinish disposes the texture and clears the field.
     */
    public Texture getTexture() {
        return myTexture;
    }

    /**
     * Null until a successful finish.
     */
    public Bitmap getMaskBitmap8() {
        return myMaskBitmap8;
    }

    /**
     * Null when the manifest has no depth info or the task failed.
     */
    public Texture getDepthTexture() {
        return myDepthTexture;
    }

    /**
     * Null when the manifest has no parallax info, the parallax load failed, or the whole task
     * failed.
     */
    public Texture getParallaxTexture() {
        return myParallaxTexture;
    }
}
