// FlatBuffers table, written the way flatc (2.0.8) generates it, for this schema:
//   table NodeData { name:string; symbol:string; frame:string; x:float; y:float;
//                    scale_x:float = 1; scale_y:float = 1; rotation:float; alpha:float = 1; }
package rs.lib.gl.spritetree.atlas;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * A child inside a symbol: an instance of another symbol or an image (a frame of the atlas),
 * with its instance name and its transform relative to the symbol. Rotation is in radians.
 */
public final class NodeData extends Table {
	/**
	 * Points this accessor at the table at offset _i of _bb. Every getter below reads the buffer
	 * at bb_pos when it is called, so one instance can serve several tables in turn.
	 */
	public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
	public NodeData __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

	/**
	 * Each field's vtable slot is 4 + 2 × its schema index, so name (index 0) is slot 4 and alpha
	 * (index 8) is slot 20. __offset gives 0 for a field that was never written, and the getter
	 * then returns the schema default.
	 */
	public String getName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
	public String getSymbol() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
	public String getFrame() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
	public float getX() { int o = __offset(10); return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f; }
	public float getY() { int o = __offset(12); return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f; }
	public float getScaleX() { int o = __offset(14); return o != 0 ? bb.getFloat(o + bb_pos) : 1.0f; }
	public float getScaleY() { int o = __offset(16); return o != 0 ? bb.getFloat(o + bb_pos) : 1.0f; }
	public float getRotation() { int o = __offset(18); return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f; }
	public float getAlpha() { int o = __offset(20); return o != 0 ? bb.getFloat(o + bb_pos) : 1.0f; }

	/**
	 * The name, symbol and frame strings must already be built in the same builder, since
	 * FlatBuffers allows no other object to be built between startTable and endTable. A float
	 * equal to its default is left out of the buffer and reads back as that default, so a scaleX
	 * of 1 costs nothing. A 0 offset leaves its string absent, and its getter then returns null.
	 */
	public static int createNodeData(FlatBufferBuilder builder, int nameOffset, int symbolOffset, int frameOffset, float x, float y, float scaleX, float scaleY, float rotation, float alpha) {
		builder.startTable(9);
		builder.addFloat(8, alpha, 1.0f);
		builder.addFloat(7, rotation, 0.0f);
		builder.addFloat(6, scaleY, 1.0f);
		builder.addFloat(5, scaleX, 1.0f);
		builder.addFloat(4, y, 0.0f);
		builder.addFloat(3, x, 0.0f);
		builder.addOffset(2, frameOffset, 0);
		builder.addOffset(1, symbolOffset, 0);
		builder.addOffset(0, nameOffset, 0);
		return builder.endTable();
	}
}
