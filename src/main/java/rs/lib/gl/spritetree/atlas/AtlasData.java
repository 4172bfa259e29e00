// FlatBuffers table, written the way flatc (2.0.8) generates it, for this schema:
//   table AtlasData { frames:[AtlasFrame]; symbols:[SymbolData]; root:string; }
//   root_type AtlasData;
package rs.lib.gl.spritetree.atlas;

import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Content of the .bin beside an atlas .png: the frames of the image and, for a sprite tree, the
 * symbols built from them and the name of the symbol that is the tree's root.
 */
public final class AtlasData extends Table {
	/**
	 * Calling it fails with a linkage error when the FlatBuffers runtime lacks the matching
	 * Constants method.
	 */
	public static void ValidateVersion() { Constants.FLATBUFFERS_2_0_8(); }

	public static AtlasData parse(ByteBuffer _bb) { return parse(_bb, new AtlasData()); }
	/**
	 * Forces little-endian, the FlatBuffers byte order. The int at the buffer's position is the
	 * root table's offset from that position, e.g. 12 at position 0 puts the table at 12.
	 */
	public static AtlasData parse(ByteBuffer _bb, AtlasData obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
	public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
	public AtlasData __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

	/**
	 * Each call allocates a new accessor, while the two-argument form can reuse one across a loop;
	 * j is not range-checked.
	 */
	public AtlasFrame getFrame(int j) { return getFrame(new AtlasFrame(), j); }
	/**
	 * Vtable slot 4 is field 0. Vector elements are 4-byte offsets to tables, hence j * 4, and
	 * __indirect follows one. Returns null when the data has no frames.
	 */
	public AtlasFrame getFrame(AtlasFrame obj, int j) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
	/**
	 * Returns 0 when the field is absent, so loops over the frames simply do nothing.
	 */
	public int getFrameCount() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }
	public SymbolData getSymbol(int j) { return getSymbol(new SymbolData(), j); }
	public SymbolData getSymbol(SymbolData obj, int j) { int o = __offset(6); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
	public int getSymbolCount() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
	/**
	 * Null when no root was written; SpriteTree then has no root.
	 */
	public String getRoot() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }

	public static int createAtlasData(FlatBufferBuilder builder, int framesOffset, int symbolsOffset, int rootOffset) {
		// Children must be built before startTable. Fields go in highest id first, and an offset
		// of 0 equals the default and is left out.
		builder.startTable(3);
		builder.addOffset(2, rootOffset, 0);
		builder.addOffset(1, symbolsOffset, 0);
		builder.addOffset(0, framesOffset, 0);
		return builder.endTable();
	}

	public static int createFramesVector(FlatBufferBuilder builder, int[] data) {
		// Elements are 4-byte offsets aligned to 4. They are added last to first because the
		// builder writes back to front, which leaves data[0] first.
		builder.startVector(4, data.length, 4);
		for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]);
		return builder.endVector();
	}

	public static int createSymbolsVector(FlatBufferBuilder builder, int[] data) {
		builder.startVector(4, data.length, 4);
		for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]);
		return builder.endVector();
	}

	/**
	 * Writes the root offset that parse() reads.
	 */
	public static void finishAtlasDataBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }
}
