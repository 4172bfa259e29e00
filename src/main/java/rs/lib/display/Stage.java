/*
 * Root of the display tree: it keeps the viewport size and orientation, view, projection and model
 * matrices that start as the identity, an RGB background colour, and resize, frame and tick
 * signals. The constructor builds a renderer holder, canvas, resource manager and render state
 * through overridable create methods, then starts a timer whose listener fires onTickSignal.
 * Children added or removed through the stage have their stage root set to it or cleared.
 * doDispose releases the helpers in turn, then detaches and stops the timer.
 */
package rs.lib.display;

import kotlin.jvm.internal.Intrinsics;
import rs.lib.util3.Logger;
import rs.lib.color2.ColorTransform;
import rs.lib.stage.text.Canvas2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import rs.lib.component.StageComponent;
import rs.lib.view.StageView;
import rs.lib.core.time.Timer;
import rs.lib.texture.Renderer;

public class Stage extends DisplayObjectContainer {
   /**
    * Both sizes stay 0 until setSize is called with a different size.
    */
   private int width;
   private int height;
   /**
    * Derived in setSize; a square size counts as portrait.
    */
   private boolean portrait;
   private Renderer owner;
   /**
    * Kept in a final field because doDispose has to pass the same instance to remove() that the
    * constructor passed to add().
    */
   private final EventListener stageListener;
   /**
    * Each matrix starts as ColorTransform.instance.createIdentity(); the getters return these
    * arrays themselves, so writing through them changes the stage's own matrices.
    */
   private float[] viewMatrix;
   private float[] projectionMatrix;
   private float[] modelMatrix;
   private Signal<Event> onResizeSignal;
   private Signal<Event> onFrameSignal;
   private Signal<Event> onTickSignal;
   /**
    * Red, green and blue in 0..1; starts black and is overwritten in place by setBackgroundColor,
    * so holders of the getter's array see the change.
    */
   private final float[] backgroundColor;

   /**
    * The renderer, canvas and render state are set to null by doDispose, so their getters return
    * null afterwards; the resource manager is final and is only disposed.
    */
   private StageHolder renderer;

   private Canvas2 canvas;

   private final StageView resourceManager;

   private StageComponent renderState;

   private Timer timer;

   public final Renderer getOwner() {
      return this.owner;
   }

   /**
    * Autoboxes the primitive field, so it never returns null here.
    */
   public final Boolean getPortrait() {
      return this.portrait;
   }

   public final float[] getViewMatrix() {
      return this.viewMatrix;
   }

   public final float[] getProjectionMatrix() {
      return this.projectionMatrix;
   }

   public final float[] getModelMatrix() {
      return this.modelMatrix;
   }

   public final Signal<Event> getOnResizeSignal() {
      return this.onResizeSignal;
   }

   public final Signal<Event> getOnFrameSignal() {
      return this.onFrameSignal;
   }

   public final Signal<Event> getOnTickSignal() {
      return this.onTickSignal;
   }

   /**
    * A translucent status bar, which the stage can draw under, exists from Android 4.4 (KitKat) on.
    */
   public boolean canDrawUnderStatusBar() {
      return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
   }

   public final float[] getBackgroundColor() {
      return this.backgroundColor;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height;
   }

   public final StageHolder getRenderer() {
      return this.renderer;
   }

   public final Canvas2 getCanvas() {
      return this.canvas;
   }

   public final StageView getResourceManager() {
      return this.resourceManager;
   }

   public final StageComponent getRenderState() {
      return this.renderState;
   }

   /**
    * These four factories are called from the constructor, so an override runs before the
    * subclass's own field initialisers and sees them unset.
    */
   public StageHolder createRenderer() {
      return new StageHolder(this);
   }

   public StageComponent createRenderState() {
      return new StageComponent(this);
   }

   public Canvas2 createCanvas() {
      return new Canvas2();
   }

   public StageView createResourceManager() {
      return new StageView(this);
   }

   @Override
   protected void doDispose() {
      Logger.debug("Stage.doDispose()");
      this.owner = null;
      // Intrinsics.throwNpe throws a NullPointerException, so disposing again fails here once the
      // canvas has been cleared.
      Canvas2 canvas = this.canvas;
      if(canvas == null) {
         Intrinsics.throwNpe();
      }

      canvas.dispose();
      this.canvas = null;
      this.resourceManager.dispose();
      StageComponent renderState = this.renderState;
      if(renderState == null) {
         Intrinsics.throwNpe();
      }

      // The render state gets one update() call before it is dropped.
      renderState.update();
      this.renderState = null;
      this.renderer = null;
      if(this.timer != null) {
         Timer timer = this.timer;
         if(timer == null) {
            Intrinsics.throwNpe();
         }

         // The listener is detached first so the timer's dispatcher no longer reaches this stage's
         // onTickSignal; the timer is then stopped and released.
         timer.getEventDispatcher().remove(this.stageListener);
         timer = this.timer;
         if(timer == null) {
            Intrinsics.throwNpe();
         }

         timer.stop();
         this.timer = null;
      }

   }

   // Unpacks an 0xRRGGBB color into 0..1 float components.
   public final void setBackgroundColor(int color) {
      // Example: 0x336699 gives 0x33=51 → 0.2, 0x66=102 → 0.4, 0x99=153 → 0.6; the & 255 masks
      // drop any bits above the low 24.
      this.backgroundColor[0] = (float)(color >> 16 & 255) / 255.0F;
      this.backgroundColor[1] = (float)(color >> 8 & 255) / 255.0F;
      this.backgroundColor[2] = (float)(color & 255) / 255.0F;
   }

   @Override
   public void updateTransform() {
      // Only the children are updated, not the stage's own transform; the child count is read once
      // before the loop.
      int i = 0;

      for(int size = this.getChildren().size(); i < size; ++i) {
         this.getChildren().get(i).updateTransform();
      }

   }

   public final void setSize(int width, int height) {
      // Repeating the current size does nothing, so listeners hear only real changes. Example:
      // 1280x720 sets portrait to false, 720x1280 or 800x800 set it to true. The signal carries a
      // null event.
      if(this.width != width || this.height != height) {
         this.width = width;
         this.height = height;
         this.portrait = width <= height;
         this.onResizeSignal.dispatch(null);
      }

   }

   @Override
   public void addChild(DisplayObject child) {
      Intrinsics.checkParameterIsNotNull(child, "child");
      // The base container adds the child first, then the child's stage root is pointed at this
      // stage; removeChild clears it to null after removal.
      super.addChild(child);
      child.setStageRoot(this);
   }

   @Override
   public void addChildAt(DisplayObject child, int index) {
      Intrinsics.checkParameterIsNotNull(child, "child");
      super.addChildAt(child, index);
      child.setStageRoot(this);
   }

   @Override
   public void removeChild(DisplayObject child) {
      Intrinsics.checkParameterIsNotNull(child, "child");
      super.removeChild(child);
      child.setStageRoot(null);
   }

   public Stage(Renderer owner) {
      this.owner = owner;
      // The listener ignores the timer event's contents and fires onTickSignal with a null
      // payload.
      this.stageListener = (EventListener)(new EventListener() {
         @Override
         public void onEvent(Object value) {
            this.handleEvent((Event)value);
         }

         public void handleEvent(Event event) {
            Stage.this.getOnTickSignal().dispatch(null);
         }
      });
      ColorTransform transform = ColorTransform.instance;
      this.viewMatrix = transform.createIdentity();
      transform = ColorTransform.instance;
      this.projectionMatrix = transform.createIdentity();
      transform = ColorTransform.instance;
      this.modelMatrix = transform.createIdentity();
      this.onResizeSignal = new Signal<>();
      this.onFrameSignal = new Signal<>();
      this.onTickSignal = new Signal<>();
      this.backgroundColor = new float[]{0.0F, 0.0F, 0.0F};
      this.setMyInteractive(true);
      // Created in order renderer, canvas, resource manager, render state; a factory that receives
      // this sees a stage whose later helpers are still null.
      this.renderer = this.createRenderer();
      this.canvas = this.createCanvas();
      this.resourceManager = this.createResourceManager();
      this.renderState = this.createRenderState();
      // 12-hour timer that drives onTickSignal
      this.timer = new Timer(43200000L);
      Timer timer = this.timer;
      if(timer == null) {
         Intrinsics.throwNpe();
      }

      timer.getEventDispatcher().add(this.stageListener);
      timer = this.timer;
      if(timer == null) {
         Intrinsics.throwNpe();
      }

      timer.start();
   }
}
