/*
 * Control that hands child placement to a LayoutAlgorithm and takes on the size the algorithm
 * reports. Adding or removing a child invalidates the container. Control children are also watched
 * for resize, so a child changing size triggers a new layout. doLayout gathers the children,
 * validates them, runs the algorithm and sets the container's size from its result.
 */
package rs.lib.gl.control;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.layout.LayoutAlgorithm;
import rs.lib.gl.control.layout.LayoutInput;
import rs.lib.gl.control.layout.LayoutResult;

public class LayoutContainer extends Control {
	/**
	 * Resizes fired while doLayout is running are ignored. Validating children there can resize
	 * them, which would otherwise invalidate the container again in the middle of its own layout.
	 */
	private EventListener resizeListener = new EventListener() {
		public void onEvent(Object event) {
			onResize((Event)event);
		}
		public void onResize(Event event) {
			if (inLayout) return;
			invalidate();
		}
	};
	// show only visible children
	public boolean visibleOnly = true;
	private boolean inLayout = false;
	/**
	 * The input and result objects are reused on every layout pass instead of being allocated each
	 * time.
	 */
	private LayoutResult layoutResult = new LayoutResult();
	private LayoutInput layoutInput = new LayoutInput();
	protected LayoutAlgorithm layoutAlgorithm; 
	private ArrayList<DisplayObject> layoutChildren;
	
	public LayoutContainer(LayoutAlgorithm algorithm) {
		super();
		layoutAlgorithm = algorithm;
		layoutChildren = new ArrayList<DisplayObject>();
	}
	
	public void addChild(DisplayObject child) {
		super.addChild(child);
		if (child instanceof Control) ((Control)child).onResize.add(resizeListener);
		invalidate();
	}

	public void addChildAt(DisplayObject child, int index) {
		super.addChildAt(child, index);
		if (child instanceof Control) ((Control)child).onResize.add(resizeListener);
		invalidate();
	}
	
	public void removeChild(DisplayObject child) {
		super.removeChild(child);
		if (child instanceof Control) ((Control)child).onResize.remove(resizeListener);
		invalidate();
	}
	
	@Override
	protected void doLayout() {
		inLayout = true;
		layoutChildren.clear();
		for (int i = 0; i < this.getChildren().size(); i++) {
			DisplayObject child = this.getChildAt(i);
			if (visibleOnly && !child.isVisible()) continue;
			// Children are validated before the algorithm runs so it reads their current sizes.
			if (child instanceof Control) ((Control)child).validate();
			layoutChildren.add(child);
		}
		
		// Explicit sizes, which may be NaN, are passed through unchanged for the algorithm to
		// interpret.
		layoutInput.width = this.explicitWidth;
		layoutInput.height = this.explicitHeight;
		layoutAlgorithm.layout(layoutChildren, layoutInput, layoutResult);
		this.setSizeInternal(layoutResult.width, layoutResult.height, false);
		inLayout = false;
	}

	public void setVisibleOnly(boolean value) {
		if (visibleOnly == value) return;
		visibleOnly = value;
		invalidate();
	}
	
	public LayoutAlgorithm getLayoutAlgorithm() {
		return layoutAlgorithm;
	}

}
