/*
 * Runs as a ResultTask: doRun opens one source, reads it whole into memory, hands the bytes to the
 * given parser and stores the parsed root table as the result. The source depends on the
 * constructor that built the task: a path, either in the assets or a file, or an Android raw
 * resource.
 */
package rs.lib.gl.spritetree.atlas;

import android.content.Context;

import com.google.flatbuffers.Table;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import rs.lib.SystemContext;
import rs.lib.task.ResultTask;

/**
 * Reads a FlatBuffers file in the background - from the assets, from a file path or from a raw
 * resource - and parses it into its root table.
 */
public class AtlasResourceTask<T extends Table> extends ResultTask<T> {
	private final String path;
	private final boolean isAssetsPath;
	private final Context context;
	private final int resourceId;
	private final Parser parser;

	public interface Parser {
		Table parse(ByteBuffer buffer);
	}

	public AtlasResourceTask(String path, boolean isAssetsPath, Parser parser) {
		this.path = path;
		this.isAssetsPath = isAssetsPath;
		this.context = null;
		// Path tasks leave context null and resourceId -1; open() tells the two kinds apart by
		// path alone.
		this.resourceId = -1;
		this.parser = parser;
		this.setName("AtlasResourceTask, path=" + path);
	}

	public AtlasResourceTask(Context context, int resourceId, Parser parser) {
		this.path = null;
		this.isAssetsPath = false;
		this.context = context;
		this.resourceId = resourceId;
		this.parser = parser;
		this.setName("AtlasResourceTask, resourceId=" + resourceId);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doRun() {
		byte[] bytes;
		try (InputStream in = open()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads in 16 KiB chunks until the end of the stream, so the size need not be known in
			// advance.
			byte[] chunk = new byte[16384];
			int n;
			while ((n = in.read(chunk)) != -1) {
				out.write(chunk, 0, n);
			}
			bytes = out.toByteArray();
		} catch (IOException e) {
			// Read failures become unchecked exceptions that name the path or the resource id; the
			// stream is closed either way.
			throw new RuntimeException("Can't read " + (this.path != null ? this.path : "resource " + this.resourceId), e);
		}
		// The parser must return a T, because the cast is unchecked. ByteBuffer.wrap starts at
		// position 0, so the parser reads the root offset from the first byte.
		this.setResult((T) this.parser.parse(ByteBuffer.wrap(bytes)));
	}

	private InputStream open() throws IOException {
		if (this.path == null) {
			return this.context.getResources().openRawResource(this.resourceId);
		}
		if (this.isAssetsPath) {
			return SystemContext.getInstance().getAssets().open(this.path);
		}
		return new FileInputStream(this.path);
	}
}
