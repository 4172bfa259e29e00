/*
 * Measures one shared cell size from itemSize and all children, places child i in column i %
 * columns and row i / columns, and sizes the container from the filled columns and rows. An input
 * size only changes the reported size, never the cell positions.
 */
package rs.lib.gl.control.layout;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.gl.util.DisplayUtil;

/**
 * A grid: children fill the columns row by row. All cells have the size of the largest child, but
 * at least itemSize on each side; cells are gap apart, and each child sits in its cell by the
 * align code. With the default single column it is a column of cells.
 */
public class LayoutConfig extends LayoutAlgorithm {
	private int columns = 1;
	private float itemSize = 0;

	public void setColumns(int value) {
		columns = Math.max(1, value);
	}

	public void setItemSize(float value) {
		itemSize = value;
	}

	@Override
	public void layout(ArrayList<DisplayObject> children, LayoutInput input, LayoutResult result) {
		int n = children.size();
		float cellWidth = itemSize;
		float cellHeight = itemSize;
		for (int i = 0; i < n; i++) {
			cellWidth = Math.max(cellWidth, DisplayUtil.INSTANCE.getWidth(children.get(i)));
			cellHeight = Math.max(cellHeight, DisplayUtil.INSTANCE.getHeight(children.get(i)));
		}
		// Only filled columns count toward the width: two children in three columns measure two
		// cells wide. With no children one cell width is still counted, and the height is only the
		// padding.
		int cols = Math.min(columns, Math.max(1, n));
		// Rounds up, so five children in two columns need three rows.
		int rows = n == 0 ? 0 : (n + columns - 1) / columns;
		float contentWidth = cols * cellWidth + Math.max(0, cols - 1) * gap + paddingLeft + paddingRight;
		float contentHeight = rows * cellHeight + Math.max(0, rows - 1) * gap + paddingTop + paddingBottom;
		for (int i = 0; i < n; i++) {
			DisplayObject child = children.get(i);
			int col = i % columns;
			int row = i / columns;
			float x = paddingLeft + col * (cellWidth + gap) + (cellWidth - DisplayUtil.INSTANCE.getWidth(child)) * alignX();
			float y = paddingTop + row * (cellHeight + gap) + (cellHeight - DisplayUtil.INSTANCE.getHeight(child)) * alignY();
			place(child, x, y);
		}
		result.width = wrapContent || Float.isNaN(input.width) ? contentWidth : input.width;
		result.height = wrapContent || Float.isNaN(input.height) ? contentHeight : input.height;
	}
}
