// FlatBuffers table, written the way flatc (2.0.8) generates it, for this schema:
//   table AtlasFrame { name:string; x:string; y:string; width:string; height:string; spare_a:string; spare_b:string; }
package rs.lib.gl.spritetree.atlas;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * One named region of an atlas image, in pixels. The numbers are kept as text, as the atlas
 * tool wrote them; spareA and spareB are optional extra numbers of the frame.
 */
public final class AtlasFrame extends Table {
	/**
	 * Points this accessor at a table; the same object can be reassigned to another frame.
	 */
	public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
	public AtlasFrame __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

	/**
	 * Slots go up by 2 from 4, one per field id 0 to 6 in createAtlasFrame. Each getter returns
	 * null when its field is absent and builds a new String on every call.
	 */
	public String getName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
	/**
	 * These are text, not numbers: callers parse them, as SpriteTreeAssetsTask does with
	 * parseIntOrZero.
	 */
	public String getX() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
	public String getY() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
	public String getWidth() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
	public String getHeight() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null; }
	public String getSpareA() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }
	public String getSpareB() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }

	/**
	 * Strings must be created before startTable. An offset of 0 leaves its field out, which is how
	 * the spare values stay optional.
	 */
	public static int createAtlasFrame(FlatBufferBuilder builder, int nameOffset, int xOffset, int yOffset, int widthOffset, int heightOffset, int spareAOffset, int spareBOffset) {
		builder.startTable(7);
		// Fields are added from the highest id down.
		builder.addOffset(6, spareBOffset, 0);
		builder.addOffset(5, spareAOffset, 0);
		builder.addOffset(4, heightOffset, 0);
		builder.addOffset(3, widthOffset, 0);
		builder.addOffset(2, yOffset, 0);
		builder.addOffset(1, xOffset, 0);
		builder.addOffset(0, nameOffset, 0);
		return builder.endTable();
	}
}
