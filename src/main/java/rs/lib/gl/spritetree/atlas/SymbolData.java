// FlatBuffers table, written the way flatc (2.0.8) generates it, for this schema:
//   table SymbolData { name:string; children:[NodeData]; }
package rs.lib.gl.spritetree.atlas;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * A named template of a sprite tree: its children in drawing order.
 */
public final class SymbolData extends Table {
	public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
	public SymbolData __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

	public String getName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
	public NodeData getChild(int j) { return getChild(new NodeData(), j); }
	/**
	 * The children field is a vector of 4-byte offsets: j × 4 selects the entry, and __indirect
	 * follows it to the child table, which obj is then pointed at. j must lie in
	 * 0..getChildCount()-1, and when the field is absent null is returned. Passing the same obj on
	 * each call avoids the allocation that the one-argument form makes.
	 */
	public NodeData getChild(NodeData obj, int j) { int o = __offset(6); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
	public int getChildCount() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }

	public static int createSymbolData(FlatBufferBuilder builder, int nameOffset, int childrenOffset) {
		builder.startTable(2);
		builder.addOffset(1, childrenOffset, 0);
		builder.addOffset(0, nameOffset, 0);
		return builder.endTable();
	}

	/**
	 * FlatBuffers builds from the end of the buffer, so the child offsets are added last to first
	 * to keep them in drawing order. The NodeData tables must be finished before the vector is
	 * started.
	 */
	public static int createChildrenVector(FlatBufferBuilder builder, int[] data) {
		builder.startVector(4, data.length, 4);
		for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]);
		return builder.endVector();
	}
}
