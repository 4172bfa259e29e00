/*
 * Loads a texture atlas made of a png texture and a bin frame table parsed as AtlasData, from a
 * file path or from Android resources. doInit puts the texture and bin tasks in mainTask. When
 * mainTask finishes without error or cancel, a ManualTask holds this composite open until the next
 * GL frame builds the TextureAtlas, which maps frame names to rectangles. notifyWhenReady can
 * build the atlas on the calling thread instead. doDispose releases the atlas, or the unowned
 * texture and unfinished tasks.
 */
package rs.lib.gl.spritetree;

import android.content.Context;
import android.text.TextUtils;

import com.google.flatbuffers.Table;

import kotlin.Unit;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import rs.lib.DebugLog;
import rs.lib.util3.DpiScaleFactor;
import rs.lib.display.Rectangle;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.Task2;
import rs.lib.gl.spritetree.atlas.AtlasData;
import rs.lib.gl.spritetree.atlas.AtlasFrame;
import rs.lib.gl.spritetree.atlas.AtlasResourceTask;
import rs.lib.task.ManualTask;
import rs.lib.texture.Renderer;
import rs.lib.texture.SimpleTextureLoadTask;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureHolder;
import rs.lib.util.Utils;

public class TextureAtlasLoadTask extends CompositeTask {
	private Renderer host;
	private Context context;
	private TextureHolder textureTask;
	private AtlasResourceTask<AtlasData> binTask;
	private String pngPath;
	private String path;
	private CompositeTask mainTask;
	/**
	 * filtering, dpiId and hackScale are applied to the texture in buildAtlas; dpiId also adds a
	 * dpi folder to the path in doInit.
	 */
	public int filtering = 0;
	public int dpiId = -1;
	public float hackScale = 1.0F;
	public int resourceDpi = -1;
	/**
	 * A texture is loaded from a path only when this is "png"; any other value loads just the bin.
	 */
	public String fileExtension = "png";
	public boolean debugMode = false;
	public int atlasIndex = -1;
	private int binResourceId = -1;
	private int pngResourceId = -1;
	private TextureAtlas atlas;
	private boolean useCache;
	private Task2.OnFinishCallback finishListener = new Task2.OnFinishCallback() {
		@Override
		public void onFinish(AsyncTask2 task) {
			// A cancelled mainTask does nothing here. An error is only logged, and the atlas is
			// not built.
			if (!TextureAtlasLoadTask.this.mainTask.isCancelled()) {
				if (TextureAtlasLoadTask.this.mainTask.getError() != null) {
					DebugLog.logDebug("TextureAtlasLoadTask error=" + TextureAtlasLoadTask.this.mainTask.getError() + ", path=" + TextureAtlasLoadTask.this.path);
				} else {
					// This child keeps the composite unfinished until the posted frame callback
					// calls done.
					ManualTask glTask = new ManualTask();
					glTask.setName("TextureAtlasLoadTask, glTask");
					TextureAtlasLoadTask.this.add(glTask);
					// The atlas is built on the GL thread
					TextureAtlasLoadTask.this.host.getThreadController().postNextFrame(() -> onGlTaskReady(glTask));
				}
			}
		}

		private Unit onGlTaskReady(ManualTask glTask) {
			// When cancelled or disposed, the callback returns without completing glTask.
			if (TextureAtlasLoadTask.this.isCancelled()) {
				return null;
			}
			if (TextureAtlasLoadTask.this.getMyIsDisposed()) {
				return null;
			}
			// The atlas may already exist because notifyWhenReady built it first; then only glTask
			// is completed.
			if (TextureAtlasLoadTask.this.atlas != null) {
				glTask.done();
				return null;
			}
			AtlasData mapData = TextureAtlasLoadTask.this.binTask.getResult();
			TextureAtlasLoadTask.this.atlas = TextureAtlasLoadTask.this.buildAtlas(mapData);
			// The bin task is removed and released once its data is used; host is cleared because
			// nothing needs the renderer afterwards.
			TextureAtlasLoadTask.this.mainTask.remove(TextureAtlasLoadTask.this.binTask);
			TextureAtlasLoadTask.this.binTask = null;
			glTask.done();
			TextureAtlasLoadTask.this.host = null;
			return null;
		}
	};

	public TextureAtlasLoadTask(Renderer host, String path) {
		this(host, path, true);
		this.setName("TextureAtlasLoadTask, path=" + path);
	}

	public TextureAtlasLoadTask(Renderer host, String path, boolean useCache) {
		this.host = host;
		this.setPath(path);
		this.useCache = useCache;
	}

	/**
	 * Resource-based variant: path stays null, so doInit takes the resource branch using
	 * resourceDpi.
	 */
	public TextureAtlasLoadTask(Renderer host, Context context, int pngResourceId, int binResourceId) {
		this.host = host;
		this.context = context;
		this.pngResourceId = pngResourceId;
		this.binResourceId = binResourceId;
		this.setName("TextureAtlasLoadTask, pngResourceId=" + pngResourceId);
	}

	@Override
	protected void doDispose() {
		// A built atlas owns the texture, so the atlas is disposed. Otherwise the texture task is
		// cancelled if unfinished and its texture disposed directly.
		if (this.atlas != null) {
			if (this.atlas.getTexture() != null) {
				this.atlas.dispose();
			}

			this.atlas = null;
		} else {
			if (this.textureTask != null) {
				TextureHolder task = this.textureTask;
				if (!task.isFinished()) {
					task.cancel();
				}

				Texture texture = task.getTexture();
				if (texture != null) {
					texture.dispose();
				}

				this.textureTask = null;
			}

		}

		if (this.binTask != null) {
			if (!this.binTask.isFinished()) {
				this.binTask.cancel();
			}

			this.binTask = null;
		}

	}

	public void setPath(String value) {
		this.path = value;
		this.setName("TextureAtlasLoadTask, path=" + value);
	}

	@Override
	protected void doInit() {
		this.pngPath = null;
		// With neither a path nor a context and png resource id, no child tasks are added.
		if (this.path == null && (this.context == null || this.pngResourceId == -1)) {
			return;
		}

		if (this.host.isDisposed()) {
			this.cancel();
		} else {
			this.mainTask = new CompositeTask();
			this.mainTask.setName("TextureAtlasLoadTask.myMainTask");
			String path = this.path;
			// For path "packs/forest", the result is "packs/" + ids[dpiId] + "/forest"; a path
			// without "/" becomes ids[dpiId] + "/forest".
			if (this.dpiId != -1 && path != null) {
				String packPath = null;
				int packDivIndex = path.lastIndexOf("/");
				if (packDivIndex != -1) {
					packPath = path.substring(0, packDivIndex);
					path = path.substring(packDivIndex + 1);
				}

				path = DpiScaleFactor.Companion.getIds()[this.dpiId] + "/" + path;
				if (packPath != null) {
					path = packPath + "/" + path;
				}
			}

			if (path != null) {
				if ("png".equals(this.fileExtension)) {
					this.pngPath = path + ".png";
				}

				if (this.pngPath != null) {
					this.textureTask = new SimpleTextureLoadTask(this.host, this.pngPath, this.useCache);
					this.mainTask.add(this.textureTask);
				}

				// The bin is loaded for every path, even when no png task was created.
				String binPath = path + ".bin";
				this.binTask = new AtlasResourceTask<>(binPath, this.useCache, (buffer) -> parseAtlasBuffer(buffer));
				this.mainTask.add(this.binTask);
			} else if (this.context != null && this.pngResourceId != -1) {
				this.textureTask = new SimpleTextureLoadTask(this.host, this.context, this.pngResourceId, this.resourceDpi);
				this.mainTask.add(this.textureTask);
				this.binTask = new AtlasResourceTask<>(this.context, this.binResourceId, (buffer) -> parseAtlasResource(buffer));
				this.mainTask.add(this.binTask);
			}

			this.mainTask.onFinishCallback = this.finishListener;
			this.add(this.mainTask);
		}
	}

	private static Table parseAtlasBuffer(ByteBuffer buffer) {
		return AtlasData.parse(buffer);
	}

	private static Table parseAtlasResource(ByteBuffer buffer) {
		return AtlasData.parse(buffer);
	}

	@Override
	protected void doFinish(AsyncTask2 task) {
		super.doFinish(task);
		if (DebugLog.verboseMode) {
			DebugLog.logDebug("TextureAtlasLoadTask.doFinish(), path=" + this.path + ", name=" + this.getName());
		}

	}

	/**
	 * Reports an existing atlas, or null when the bin or texture load failed. Otherwise it builds
	 * the atlas on the calling thread and drops both loader tasks.
	 */
	private void notifyWhenReady(TextureAtlasLoadTask.AtlasReadyListener listener) {
		if (this.atlas != null) {
			listener.onReady(this.atlas);
		} else if (!this.binTask.isSuccess()) {
			listener.onReady(null);
		} else if (this.textureTask != null && !this.textureTask.isSuccess()) {
			listener.onReady(null);
		} else {
			AtlasData mapData = this.binTask.getResult();
			this.atlas = this.buildAtlas(mapData);
			this.remove(this.binTask);
			this.binTask = null;
			this.textureTask = null;
			listener.onReady(this.atlas);
		}
	}

	private TextureAtlas buildAtlas(AtlasData mapData) {
		// Takes the texture from textureTask and clears it, so the atlas becomes the texture's
		// owner. A null texture is logged, and the atlas is still built around it.
		Texture texture = this.textureTask != null ? this.textureTask.getTexture() : null;
		this.textureTask = null;
		if (texture == null) {
			DebugLog.logSevere("baseTexture is null");
		} else {
			texture.setFiltering(this.filtering);
			texture.setDpiId(this.dpiId);
			texture.setHackScale(this.hackScale);
			texture.setName(this.path);
		}
		HashMap<String, Rectangle> map = new HashMap<>();
		this.fillFrameMap(mapData, map);
		return new TextureAtlas(texture, map);
	}

	private void fillFrameMap(AtlasData mapData, Map<String, Rectangle> map) {
		int n = mapData.getFrameCount();

		for (int i = 0; i < n; ++i) {
			AtlasFrame frame = mapData.getFrame(i);
			String name = frame.getName();
			// Missing or unparsable coordinates become 0 through parseIntOrZero.
			Rectangle box = new Rectangle(Utils.parseIntOrZero(frame.getX()), Utils.parseIntOrZero(frame.getY()), Utils.parseIntOrZero(frame.getWidth()), Utils.parseIntOrZero(frame.getHeight()));
			String spareA = TextUtils.isEmpty(frame.getSpareA()) ? null : frame.getSpareA();
			String spareB = TextUtils.isEmpty(frame.getSpareB()) ? null : frame.getSpareB();
			// Spare values are set only when both are non-empty. A frame whose name repeats
			// replaces the earlier one in the map.
			if (spareA != null && spareB != null) {
				box.setSpareA(Utils.parseIntOrZero(spareA));
				box.setSpareB(Utils.parseIntOrZero(spareB));
			}

			map.put(name, box);
		}

	}

	/**
	 * Forwards to notifyWhenReady, so the listener gets the atlas or null.
	 */
	public void handleChildError(AtlasReadyListener listener) {
		this.notifyWhenReady(listener);
	}

	public TextureAtlas getAtlas() {
		return this.atlas;
	}

	public interface AtlasReadyListener {
		void onReady(TextureAtlas atlas);
	}
}
