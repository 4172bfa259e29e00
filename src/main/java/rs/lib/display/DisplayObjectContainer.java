/*
 * Display-tree node that owns an ordered list of child DisplayObjects and pushes its own changes
 * down to them. Adding a child sets its parent, invalidates its world alpha, clip, transform and
 * visibility, and hands it this container's stage; removing a child clears those links, and
 * setStageRoot and dispose walk the whole subtree. Invalidation calls recurse into the children,
 * while the composite colour transform is rebuilt lazily from the parent's when it is read after
 * invalidateColorTransform. Subclasses hook in through doAfterChildrenAdded and
 * doBeforeChildrenDispose, and addChildAt, removeChild and removeChildren first call the thread
 * controller's checkThread.
 */
package rs.lib.display;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

import rs.lib.util3.Logger;
import rs.lib.color2.ColorTransform;
import rs.lib.event.Event;
import rs.lib.signal.Signal;

public class DisplayObjectContainer extends DisplayObject {
	private boolean myInteractive;
	private boolean isHit;
	private boolean myReported;
	/**
	 * Composite colour transform handed out by getCompositeColorTransform: this object's own array
	 * when there is no parent composite, the parent's very array when this object has none, or the
	 * inherited composite array after concatenation; it is null when neither exists.
	 */
	private float[] myLastColorTransform; 
	/**
	 * Draw order follows list order; addChild appends, and addChildAt inserts at a position.
	 */
	private ArrayList<DisplayObject>  children;
	private Signal<Event> onMotion;
	
	   public DisplayObjectContainer() {
	        this.onMotion = new Signal();
	        this.children = new ArrayList();
	        this.myRenderable = false;
	        this.myColor = -1;
	   }

	   public boolean isInteractive() {
	      return this.myInteractive;
	   }

	   public void setInteractive(boolean interactive) {
	      if(this.myInteractive != interactive) {
	         this.myInteractive = interactive;
	      }

	   }

	   public Stage getStageRoot() {
	      return super.getStageRoot();
	   }

	   /**
	    * Pushes the stage to every child, so one call on a container re-roots its whole subtree;
	    * the size is read once before the loop.
	    */
	   public void setStageRoot(Stage stage) {
	      super.setStageRoot(stage);
	      int size = this.children.size();

	      for(int i = 0; i < size; ++i) {
	         DisplayObject child = this.children.get(i);
	         Intrinsics.checkExpressionValueIsNotNull(child, "children[i]");
	         child.setStageRoot(stage);
	         // the child got disposed: step back the index and the count
	         if(child.isDisposed()) {
	            i = i - 1;
	            size = size - 1;
	         }
	      }

	   // The hook runs only when a stage is attached, after all children have it, so subclasses
	   // see a fully rooted subtree; detaching with null skips it.
	   if(stage != null) {
	      this.doAfterChildrenAdded();
	   }

	   }

	   /**
	    * Lazy: after invalidateColorTransform the first read recomputes, which in turn reads the
	    * parent's composite and may recompute up the chain.
	    */
	   public float[] getCompositeColorTransform() {
		      if(this.myColorTransformInvalid) {
		         this.updateColorTransform();
		      }

		      return this.myLastColorTransform;
	   }

	   /**
	    * Keeps the inherited composite and the returned value as the same array, so
	    * updateColorTransform can concatenate into it in place.
	    */
	   protected void setCompositeColorTransform( float[] transform) {
	      super.setCompositeColorTransform(transform);
	      this.myLastColorTransform = transform;
	   }

	   public final Signal<Event> getOnMotion() {
	      return this.onMotion;
	   }

	   public final void setOnMotion(Signal<Event> onMotion) {
	      Intrinsics.checkParameterIsNotNull(onMotion, "<set-?>");
	      this.onMotion = onMotion;
	   }

	   /**
	    * Returns the live list, not a copy; changing it directly skips the parent, invalidation
	    * and stage updates that addChild and removeChild make.
	    */
	   public final ArrayList<DisplayObject> getChildren() {
	      return this.children;
	   }

	   public final void setChildren(ArrayList<DisplayObject> children) {
	      Intrinsics.checkParameterIsNotNull(children, "<set-?>");
	      this.children = children;
	   }

	   protected final boolean getMyInteractive() {
	      return this.myInteractive;
	   }

	   protected final void setMyInteractive(boolean interactive) {
	      this.myInteractive = interactive;
	   }

	   public final boolean isHit() {
	      return this.isHit;
	   }

	   public final void setHit(boolean hit) {
	      this.isHit = hit;
	   }

	   protected final float[] getMyLastColorTransform() {
	      return this.myLastColorTransform;
	   }

	   protected final void setMyLastColorTransform( float[] transform) {
	      this.myLastColorTransform = transform;
	   }

	   /**
	    * A second call only logs an error and returns, so dispose does not throw on repeats.
	    */
	   public void dispose() {
	      if(this.isDisposed()) {
	         Logger.error("DisplayObjectContainer() Attempt to dispose for the second time, name=" + this.name);
	      } else {
	         this.doBeforeChildrenDispose();
	         int size = this.children.size();

	         // Reads index 0 on every pass and counts from the size taken before the loop, so it
	         // reaches every child only if disposing a child takes it out of this list.
	         for(int i = 0; i < size; ++i) {
	            DisplayObject child = this.children.get(0);
	            Intrinsics.checkExpressionValueIsNotNull(child, "children[0]");
	            child.dispose();
	         }

	         super.dispose();
	      }
	   }

	   /**
	    * Appends the child as the last child; if it is already a child here, removeChild takes it
	    * out first, so calling this again just moves it to the end.
	    */
	   public void addChild( DisplayObject child) {
	      Intrinsics.checkParameterIsNotNull(child, "child");
	      if(!this.myReported) {
	         this.myReported = true;
	      }

	      if(child.parent != null) {
	         child.parent.removeChild(child);
	      }

	      // The parent is set before the invalidations and colour update, so a container child's
	      // updateColorTransform reads this container's composite transform.
	      child.parent = this;
	      child.invalidateWorldAlpha();
	      child.invalidateWorldClipRect();
	      child.invalidateWorldTransform(true);
	      child.invalidateWorldVisible();
	      child.updateColorTransform();
	      child.setStageRoot(this.getStage());
	      this.children.add(child);
	      child.afterAdded();
	   }

	   /**
	    * Valid indexes run from 0 to the current size inclusive; an index equal to size appends,
	    * anything else throws IndexOutOfBoundsException. With children [a, b, c], addChildAt(a, 2)
	    * removes a, leaving [b, c] of size 2, so a is appended to give [b, c, a].
	    */
	   public void addChildAt( DisplayObject child, int index) {
	      Intrinsics.checkParameterIsNotNull(child, "child");
	      this.getThreadController().checkThread();
	      if(index >= 0 && index <= this.children.size()) {
	         boolean alreadyChild;
	         if(child.parent == this) {
	            alreadyChild = true;
	         } else {
	            alreadyChild = false;
	         }

	         // A child that is already here is only reordered: its parent, world state and stage
	         // stay as they are and afterAdded is not called again.
	         if(alreadyChild) {
	            this.children.remove(child);
	            if(index == this.children.size()) {
	               this.children.add(child);
	            } else {
	               this.children.add(index, child);
	            }

	         } else {
	            if(child.parent != null) {
	               child.parent.removeChild(child);
	            }

	            if(index == this.children.size()) {
	               this.children.add(child);
	            } else {
	               this.children.add(index, child);
	            }

	            child.parent = this;
	            child.invalidateWorldAlpha();
	            child.invalidateWorldClipRect();
	            child.invalidateWorldTransform(true);
	            child.invalidateWorldVisible();
	            child.setStageRoot(this.getStageRoot());
	            child.afterAdded();
	         }
	      } else {
	         throw new IndexOutOfBoundsException();
	      }
	   }

	   public final DisplayObject getChildAt(int index) {
	      DisplayObject child = this.children.get(index);
	      Intrinsics.checkExpressionValueIsNotNull(child, "children[index]");
	      return child;
	   }

	   /**
	    * Returns the first child whose name equals the given one, compared with null-aware
	    * equality, or null when none matches.
	    */
	   public final DisplayObject getChildByName( String name) {
	      Intrinsics.checkParameterIsNotNull(name, "name");
	      int size = this.children.size();

	      for(int i = 0; i < size; ++i) {
	         DisplayObject child = this.children.get(i);
	         Intrinsics.checkExpressionValueIsNotNull(child, "children[i]");
	         if(Intrinsics.areEqual(child.name, name)) {
	            return child;
	         }
	      }

	      return null;
	   }

	   /**
	    * Throws RuntimeException when the child is not in this list. The stage root is cleared
	    * only if one was set, and afterRemoved runs after the child has left the list.
	    */
	   public void removeChild( DisplayObject child) {
	      Intrinsics.checkParameterIsNotNull(child, "child");
	      this.getThreadController().checkThread();
	      int index = this.children.indexOf(child);
	      if(index == -1) {
	         throw new RuntimeException("child not found, child=" + child + ", this=" + DisplayObjectContainer.this);
	      } else {
	         child.parent = null;
	         if(child.getStageRoot() != null) {
	            child.setStageRoot(null);
	         }

	         this.children.remove(index);
	         child.afterRemoved();
	      }
	   }

	   /**
	    * removeChild deletes the found index, so index 0 always holds the next remaining child;
	    * the count taken up front makes the loop run once per child.
	    */
	   public final void removeChildren() {
	      this.getThreadController().checkThread();
	      int size = this.children.size();

	      for(int i = 0; i < size; ++i) {
	         DisplayObject child = this.children.get(0);
	         Intrinsics.checkExpressionValueIsNotNull(child, "children[0]");
	         this.removeChild(child);
	      }

	   }

	   public void updateTransform() {
	      super.updateTransform();
	      int size = this.children.size();

	      for(int i = 0; i < size; ++i) {
	         this.children.get(i).updateTransform();
	      }

	   }

	   /**
	    * Without force, the walk stops at a container already marked invalid; force pushes the
	    * invalidation through every descendant whatever their flags.
	    */
	   public void invalidateWorldTransform(boolean force) {
	      if(force || !this.myWorldTransformInvalid) {
	         super.invalidateWorldTransform(force);
	         int size = this.children.size();

	         for(int i = 0; i < size; ++i) {
	            this.children.get(i).invalidateWorldTransform(force);
	         }
	      }

	   }

	   /**
	    * Skips the whole subtree when this container is already marked, so repeated invalidations
	    * cost a single flag check; the same guard applies to clip rect and visibility below.
	    */
	   public void invalidateWorldAlpha() {
	      if(!this.myWorldAlphaInvalid) {
	         super.invalidateWorldAlpha();
	         int size = this.children.size();

	         for(int i = 0; i < size; ++i) {
	            this.children.get(i).invalidateWorldAlpha();
	         }
	      }

	   }

	   public void invalidateWorldClipRect() {
	      if(!this.myWorldClipRectInvalid) {
	         super.invalidateWorldClipRect();
	         int size = this.children.size();

	         for(int i = 0; i < size; ++i) {
	            this.children.get(i).invalidateWorldClipRect();
	         }
	      }

	   }

	   public void invalidateWorldVisible() {
	      if(!this.myWorldVisibleInvalid) {
	         super.invalidateWorldVisible();
	         int size = this.children.size();

	         for(int i = 0; i < size; ++i) {
	            this.children.get(i).invalidateWorldVisible();
	         }
	      }

	   }

	   /**
	    * Has no guard: it always walks the full subtree, marking descendants before this
	    * container.
	    */
	   public void invalidateColorTransform() {
	      int size = this.children.size();

	      for(int i = 0; i < size; ++i) {
	         DisplayObject child = this.children.get(i);
	         Intrinsics.checkExpressionValueIsNotNull(child, "children[i]");
	         child.invalidateColorTransform();
	      }

	      this.myColorTransformInvalid = true;
	   }

	   /**
	    * Derives the composite from the parent's composite and this object's own transform, then
	    * makes each child apply the new result.
	    */
	   public void updateColorTransform() {
		    float[] parentTransform = (float[])null;
	      if(this.parent != null) {
	         parentTransform = this.parent.getCompositeColorTransform();
	      }

	      // No parent composite: use this object's own transform, which may itself be null.
	      if(parentTransform == null) {
	    	  myLastColorTransform = this.myColorTransform;
	      } else if(this.myColorTransform == null) {
	    	  myLastColorTransform = parentTransform;
	      } else {
	         // The composite array is created once as an identity and reused, so later updates
	         // concatenate into the same array.
	         if(super.getCompositeColorTransform() == null) {
	            this.setCompositeColorTransform(ColorTransform.instance.createIdentity());
	         }

	         ColorTransform.concat(this.myColorTransform, parentTransform, super.getCompositeColorTransform());
	         this.myLastColorTransform = super.getCompositeColorTransform();
	      }

	      // The flag is cleared before the children apply their transforms, so a child reading
	      // this container's composite gets the stored value without recursing back into this
	      // method.
	      this.myColorTransformInvalid = false;
	      int size = this.children.size();

	      for(int i = 0; i < size; ++i) {
	         DisplayObject child = this.children.get(i);
	         Intrinsics.checkExpressionValueIsNotNull(child, "this.children[i]");
	         child.applyColorTransform();
	      }

	   }

	   /**
	    * Children are notified first, then this container itself.
	    */
	   public void dragged() {
	      int size = this.children.size();

	      for(int i = 0; i < size; ++i) {
	         DisplayObject child = this.children.get(i);
	         Intrinsics.checkExpressionValueIsNotNull(child, "this.children[i]");
	         child.dragged();
	      }

	   super.dragged();
	   }

	   /**
	    * Called from setStageRoot after all children have received a non-null stage.
	    */
	   protected void doAfterChildrenAdded() {
	   }

	   /**
	    * Called from dispose while the children are still attached, before any of them is
	    * disposed.
	    */
	   protected void doBeforeChildrenDispose() {
	   }
}
