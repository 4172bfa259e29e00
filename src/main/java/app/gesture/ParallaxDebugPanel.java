/*
 * Builds and drives a HUD debug panel for tuning the parallax of photo landscapes: a toggle, a
 * quality picker, focus, radius x/y and speed sliders, and a dump button. Values are loaded from
 * DebugOptions.Parallax into the fields, shown in the controls, and pushed live into the current
 * PhotoLandscapeView and its PhotoLand through their debug setters by updatePhotoLandscape. Slider
 * moves update the fields and the landscape at once. Drag ends and button presses store the values
 * back into DebugOptions through tasks posted to the SystemContext task runner. start must run
 * first: refreshPanel creates the controls lazily, and most handlers dereference them.
 */
package app.gesture;

import android.app.AlertDialog;
import android.content.DialogInterface;

import kotlin.Unit;

import java.util.Locale;

import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.view.StageView;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.control.Slider;
import rs.lib.gl.control.layout.HorizontalLayout;
import rs.lib.gl.control.layout.VerticalLayout;
import rs.lib.json.JsonUtil;
import rs.lib.texture.text.TextField;
import rs.lib.util.FloatFormat;

import yo.app.AppCore;
import yo.app.forecast.widget.AbstractHudScreen;
import yo.host.options.DebugOptions;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.ParallaxInfo;
import yo.lib.gl.stage.landscape.photo.PhotoLand;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;
import yo.lib.model.repository.Options;

public class ParallaxDebugPanel {
   private SkinnedButton toggleButton;
   private SkinnedButton qualityButton;
   private Slider focusSlider;
   private Slider radiusXLabel;
   private Slider radiusYLabel;
   private SkinnedButton radiusSignButton;
   private SkinnedButton speedToggleButton;
   private AppCore app;
   private LayoutContainer panel;
   private LayoutContainer speedPanel;
   private Slider speedSlider;
   private boolean parallaxEnabled = true;
   /**
    * -1 stands for the landscape's default quality; the dialog and updateQualityText both treat it
    * that way.
    */
   private int quality = -1;
   /**
    * NaN until refreshPanel loads it from the options; createPanel skips setting the slider while
    * it is still NaN.
    */
   private float focus = Float.NaN;
   /**
    * Mutated in place by loadRadius and saveRadius, and this same instance is handed to
    * PhotoLand.setDebugParallaxRadius.
    */
   private Point2 radiusFactor = new Point2();
   private float speedRps = Float.NaN;
   /**
    * Each anonymous listener below casts the raw event to Event in onEvent and then forwards it to
    * handle.
    */
   private EventListener onOptionsChanged = new EventListener() {
      @Override
      public void onEvent(Object object) {
         this.handle((Event) object);
      }

      public void handle(Event event) {
         // The option change may arrive off the app thread, so the refresh is posted to the thread
         // controller rather than run inline.
         ParallaxDebugPanel.this.app.getThreadController().post(() -> this.run());
      }

      private Unit run() {
         ParallaxDebugPanel.this.refreshPanel();
         return null;
      }
   };
   private EventListener onToggleEnabled = new EventListener() {
      @Override
      public void onEvent(Object object) {
         this.handle((Event) object);
      }

      public void handle(Event event) {
         // The UI updates right away, while the new flag is persisted later on the task runner.
         ParallaxDebugPanel.this.parallaxEnabled = !ParallaxDebugPanel.this.parallaxEnabled;
         ParallaxDebugPanel.this.applyEnabledState();
         SystemContext.getInstance().taskRunner.post(() -> this.run());
      }

      private Unit run() {
         DebugOptions.Parallax.setEnabled(ParallaxDebugPanel.this.parallaxEnabled);
         return null;
      }
   };
   private EventListener<Event> onQualityClick = event -> this.onQualityClicked(event);
   private EventListener<Event> onRadiusSignClick = event -> this.onRadiusSignClicked(event);
   private EventListener onSpeedVisibilityClick = new EventListener() {
      @Override
      public void onEvent(Object object) {
         this.handle((Event) object);
      }

      public void handle(Event event) {
         // The next state is derived from the stored option rather than the panel's visibility,
         // and the panel is shown or hidden at once without waiting for the store.
         boolean visible = !DebugOptions.Parallax.isSpeedVisible();
         SystemContext.getInstance().taskRunner.post(() -> applySpeedVisible(visible));
         ParallaxDebugPanel.this.speedPanel.setVisible(visible);
      }

      private static Unit applySpeedVisible(boolean visible) {
         DebugOptions.Parallax.setSpeedVisible(visible);
         return null;
      }
   };
   private EventListener onDumpClick = new EventListener() {
      @Override
      public void onEvent(Object object) {
         this.handle((Event) object);
      }

      public void handle(Event event) {
         JSONObject o = new JSONObject();
         // Only qualities above 1 are written, so the default (-1) and quality 1 are both left out
         // of the dump.
         if (ParallaxDebugPanel.this.quality > 1) {
            JsonUtil.put(o, "quality", ParallaxDebugPanel.this.quality);
         }

         JsonUtil.put(o, "focus", FloatFormat.formatter.format(ParallaxDebugPanel.this.focus));
         // Equal components collapse to a single number; otherwise an object with x and y is
         // written. For example, radius (0.3, 0.3) yields one radiusFactor value, but (0.3, 0.5)
         // yields a nested object.
         if (ParallaxDebugPanel.this.radiusFactor.getX() == ParallaxDebugPanel.this.radiusFactor.getY()) {
            JsonUtil.put(o, "radiusFactor", FloatFormat.formatter.format(ParallaxDebugPanel.this.radiusFactor.getX()));
         } else {
            JSONObject radiusObject = JsonUtil.getOrCreateObject(o, "radiusFactor", true);
            JsonUtil.put(radiusObject, "x", FloatFormat.formatter.format(ParallaxDebugPanel.this.radiusFactor.getX()));
            JsonUtil.put(radiusObject, "y", FloatFormat.formatter.format(ParallaxDebugPanel.this.radiusFactor.getY()));
         }

         JsonUtil.put(o, "speedRps", FloatFormat.formatter.format(ParallaxDebugPanel.this.speedRps));
         // Wrapped as a "parallaxMap" key with a trailing comma and newline, so the logged text is
         // a JSON member fragment rather than a whole document.
         String text = "\"parallaxMap\": " + JsonUtil.toJsonString(o) + ",\n";
         DebugLog.logDebug("Parallax info...\n" + text);
      }
   };
   private EventListener onFocusChange = new EventListener() {
      @Override
      public void onEvent(Object object) {
         this.handle((Event) object);
      }

      public void handle(Event event) {
         // Applies the focus live on every slider change; persistence happens only when the drag
         // ends, in onFocusSaved.
         ParallaxDebugPanel.this.focus = ParallaxDebugPanel.this.focusSlider.getValue();
         ParallaxDebugPanel.this.updatePhotoLandscape();
      }
   };
   private EventListener onFocusSaved = new EventListener() {
      @Override
      public void onEvent(Object object) {
         this.handle((Event) object);
      }

      public void handle(Event event) {
         SystemContext.getInstance().taskRunner.post(() -> this.run());
      }

      private Unit run() {
         DebugOptions.Parallax.setFocus(ParallaxDebugPanel.this.focus);
         return null;
      }
   };
   private EventListener<Event> onRadiusChange = event -> this.onRadiusChanged(event);
   private EventListener onRadiusSaved = new EventListener() {
      @Override
      public void onEvent(Object object) {
         this.handle((Event) object);
      }

      public void handle(Event event) {
         SystemContext.getInstance().taskRunner.post(() -> this.run());
      }

      private Unit run() {
         DebugOptions.Parallax.saveRadius(ParallaxDebugPanel.this.radiusFactor);
         return null;
      }
   };
   private EventListener onSpeedChange = new EventListener() {
      @Override
      public void onEvent(Object object) {
         this.handle((Event) object);
      }

      public void handle(Event event) {
         ParallaxDebugPanel.this.speedRps = ParallaxDebugPanel.this.speedSlider.getValue();
         ParallaxDebugPanel.this.updatePhotoLandscape();
      }
   };
   private EventListener onSpeedSaved = new EventListener() {
      @Override
      public void onEvent(Object object) {
         this.handle((Event) object);
      }

      public void handle(Event event) {
         SystemContext.getInstance().taskRunner.post(() -> this.run());
      }

      private Unit run() {
         DebugOptions.Parallax.setSpeedRps(ParallaxDebugPanel.this.speedRps);
         return null;
      }
   };
   private EventListener onSpeedReset = new EventListener() {
      @Override
      public void onEvent(Object object) {
         this.handle((Event) object);
      }

      public void handle(Event event) {
         // Resets to the ParallaxInfo.SPEED_RPS constant, moves the slider to match and stores the
         // value.
         ParallaxDebugPanel.this.speedRps = ParallaxInfo.SPEED_RPS;
         ParallaxDebugPanel.this.speedSlider.setValue(ParallaxDebugPanel.this.speedRps);
         SystemContext.getInstance().taskRunner.post(() -> this.run());
      }

      private Unit run() {
         DebugOptions.Parallax.setSpeedRps(ParallaxDebugPanel.this.speedRps);
         return null;
      }
   };
   private EventListener<Event> onLandscapeChange = event -> this.onLandscapeChanged(event);

   public ParallaxDebugPanel(AppCore app) {
      this.app = app;
   }

   /**
    * Registers for option changes, builds or hides the panel according to the current options,
    * then follows landscape swaps so the debug values are reapplied to a newly loaded landscape.
    */
   public void start() {
      Options.getRead().onChange.add(this.onOptionsChanged);
      this.refreshPanel();
      this.app.getView().hud.stage.onLandscapeChange.add(this.onLandscapeChange);
   }

   /**
    * Detaches only the options listener; the landscape-change listener added in start is not
    * removed here.
    */
   public void stop() {
      Options.getRead().onChange.remove(this.onOptionsChanged);
   }

   /**
    * Runs on start and after every option change. When the panel option is off, it hides an
    * existing panel and calls updatePhotoLandscape, which then passes neutral values because
    * isPanelVisible is false. When the option is on, it reloads every field from the options
    * before createPanel, so the new sliders start from stored values. It then syncs every control.
    */
   private void refreshPanel() {
      AbstractHudScreen hudScreen = this.app.getView().hud;
      if (!DebugOptions.Parallax.isPanelVisible()) {
         if (this.panel != null) {
            this.panel.setVisible(false);
            this.updatePhotoLandscape();
            hudScreen.invalidate();
         }
      } else {
         this.quality = DebugOptions.Parallax.getQuality();
         this.focus = DebugOptions.Parallax.getFocus();
         this.speedRps = DebugOptions.Parallax.getSpeedRps();
         DebugOptions.Parallax.loadRadius(this.radiusFactor);
         // The panel is created once and kept; later refreshes only toggle its visibility and
         // resync it.
         if (this.panel == null) {
            this.panel = this.createPanel();
            hudScreen.getMainView().addChild(this.panel);
         }

         this.panel.setVisible(true);
         this.parallaxEnabled = DebugOptions.Parallax.isEnabled();
         this.applyEnabledState();
         TextField label = this.toggleButton.getOrCreateLabel();
         this.toggleButton.invalidate();
         label.setText(this.stateText());
         this.updateQualityText();
         this.updateFocus();
         this.updateRadius();
         this.updateSpeed();
         this.updatePhotoLandscape();
      }
   }

   /**
    * Lays out a vertical container with four rows: toggle, quality, focus slider and dump in the
    * top row; the radius x slider, sign button and speed toggle in the second; the radius y slider
    * alone; and the speed panel with its reset button. Sizes and gaps are multiplied by the stage
    * scale factor, so 10 units on a 2.0 scale give a 20-pixel gap.
    */
   private LayoutContainer createPanel() {
      StageView view = this.app.getView().getStage().getResourceManager();
      float scale = view.getScaleFactor();
      VerticalLayout containerLayout = new VerticalLayout();
      containerLayout.setPaddingTop(12.0F * scale);
      float m = 10.0F * scale;
      containerLayout.setGap(m);
      containerLayout.setPaddingBottom(20.0F * scale);
      LayoutContainer container = new LayoutContainer(containerLayout);
      container.name = "Parallax Panel";
      HorizontalLayout flowLayout = new HorizontalLayout();
      flowLayout.setGap(m);
      LayoutContainer topFlow = new LayoutContainer(flowLayout);
      container.addChild(topFlow);
      this.toggleButton = new SkinnedButton();
      this.toggleButton.init();
      this.toggleButton.setLabelAlign(SkinnedButton.CENTER_ALIGN);
      this.toggleButton.pressDispatcher.add(this.onToggleEnabled);
      topFlow.addChild(this.toggleButton);
      this.qualityButton = new SkinnedButton();
      this.qualityButton.init();
      this.qualityButton.setLabelAlign(SkinnedButton.CENTER_ALIGN);
      this.qualityButton.pressDispatcher.add(this.onQualityClick);
      topFlow.addChild(this.qualityButton);
      Slider slider = new Slider();
      slider.setValue(0.0f);
      slider.setWidth(160.0F * scale);
      this.focusSlider = slider;
      slider.setPrefix("Focus ");
      slider.setValueFormatter(new Slider.ValueFormatter() {
         @Override
         public String format(float v) {
            return String.format(Locale.US, "%.2f", v);
         }
      });
      slider.setMinValue(0.0f);
      slider.setMaxValue(1.0f);
      if (!Float.isNaN(this.focus)) {
         slider.setValue(this.focus);
      }

      slider.onValueChange.add(this.onFocusChange);
      slider.onDragEnd.add(this.onFocusSaved);
      topFlow.addChild(slider);
      SkinnedButton dumpButton = new SkinnedButton();
      dumpButton.init();
      dumpButton.textFormat = this.app.getView().hud.stage.smallFontStyle;
      dumpButton.getOrCreateLabel().setText("dump");
      dumpButton.setLabelAlign(SkinnedButton.CENTER_ALIGN);
      dumpButton.pressDispatcher.add(this.onDumpClick);
      topFlow.addChild(dumpButton);
      HorizontalLayout radiusFlowLayout = new HorizontalLayout();
      radiusFlowLayout.setGap(m);
      LayoutContainer radiusFlow = new LayoutContainer(radiusFlowLayout);
      container.addChild(radiusFlow);
      // The radius sliders get no listeners here; updateRadius attaches them after setting their
      // values.
      Slider radiusSlider = this.createSlider();
      float w = 250.0F * scale;
      radiusSlider.setWidth(w);
      radiusSlider.setPrefix("Radius ");
      this.radiusXLabel = radiusSlider;
      if (!Float.isNaN(this.radiusFactor.getX())) {
         radiusSlider.setValue(this.radiusFactor.getX());
      }

      radiusFlow.addChild(radiusSlider);
      radiusSlider = this.createSlider();
      radiusSlider.setWidth(w);
      radiusSlider.setPrefix("Radius.y ");
      this.radiusYLabel = radiusSlider;
      if (!Float.isNaN(this.radiusFactor.getY())) {
         radiusSlider.setValue(this.radiusFactor.getY());
      }

      // The y slider is added straight to the vertical container, not to radiusFlow, so it takes
      // its own row and can be hidden while the radius is locked.
      container.addChild(radiusSlider);
      radiusSlider.setVisible(!DebugOptions.Parallax.isRadiusLocked());
      this.radiusSignButton = new SkinnedButton();
      this.radiusSignButton.init();
      this.radiusSignButton.setLabelAlign(SkinnedButton.CENTER_ALIGN);
      radiusFlow.addChild(this.radiusSignButton);
      this.speedToggleButton = new SkinnedButton();
      this.speedToggleButton.init();
      this.speedToggleButton.setLabelText("s");
      this.speedToggleButton.setLabelAlign(SkinnedButton.CENTER_ALIGN);
      this.speedToggleButton.pressDispatcher.add(this.onSpeedVisibilityClick);
      radiusFlow.addChild(this.speedToggleButton);
      HorizontalLayout speedFlowLayout = new HorizontalLayout();
      speedFlowLayout.setGap(m);
      this.speedPanel = new LayoutContainer(speedFlowLayout);
      container.addChild(this.speedPanel);
      this.speedPanel.setVisible(DebugOptions.Parallax.isSpeedVisible());
      Slider speedSliderLocal = this.createSlider();
      speedSliderLocal.setWidth(w);
      speedSliderLocal.setPrefix("Speed ");
      this.speedSlider = speedSliderLocal;
      // Set without a NaN check, unlike focus and radius.
      speedSliderLocal.setValue(this.speedRps);
      this.speedPanel.addChild(speedSliderLocal);
      this.speedPanel.setVisible(DebugOptions.Parallax.isSpeedVisible());
      speedSliderLocal.onValueChange.add(this.onSpeedChange);
      speedSliderLocal.onDragEnd.add(this.onSpeedSaved);
      SkinnedButton resetButton = new SkinnedButton();
      resetButton.init();
      resetButton.setLabelText("r");
      resetButton.setLabelAlign(SkinnedButton.CENTER_ALIGN);
      resetButton.pressDispatcher.add(this.onSpeedReset);
      this.speedPanel.addChild(resetButton);
      return container;
   }

   /**
    * Shared slider factory with a 0 to 1 range and two-decimal US-locale labels, so 0.456 shows as
    * "0.46" with a dot on any device locale.
    */
   private Slider createSlider() {
      Slider slider = new Slider();
      slider.setValueFormatter(new Slider.ValueFormatter() {
         @Override
         public String format(float v) {
            return String.format(Locale.US, "%.2f", v);
         }
      });
      slider.setMinValue(0.0f);
      slider.setMaxValue(1.0f);
      return slider;
   }

   private void onQualityClicked(Event event) {
      // The dialog is opened from a task posted to the system task runner rather than directly
      // from the press handler.
      SystemContext.getInstance().taskRunner.post(() -> this.openQualityDialog());
   }

   private Unit openQualityDialog() {
      this.showQualityDialog();
      return null;
   }

   private void onRadiusSignClicked(Event event) {
      // The new lock state is the stored one inverted. It is persisted through the task runner,
      // while saveRadius and updateRadius run immediately and read isRadiusLocked themselves.
      boolean flag = !DebugOptions.Parallax.isRadiusLocked();
      SystemContext.getInstance().taskRunner.post(() -> setRadiusSignPref(flag));
      this.saveRadius();
      this.updateRadius();
      this.updatePhotoLandscape();
   }

   private static Unit setRadiusSignPref(boolean flag) {
      DebugOptions.Parallax.setRadiusLocked(flag);
      return null;
   }

   /**
    * Fires on every radius slider change: it copies the sliders into radiusFactor and applies them
    * live, while storage waits for the drag end in onRadiusSaved.
    */
   private void onRadiusChanged(Event event) {
      this.saveRadius();
      this.updatePhotoLandscape();
   }

   /**
    * When parallax is off, the sliders stop dragging and the quality button stops taking touches.
    * The quality label is then refreshed, because in that state it shows the landscape's own
    * quality.
    */
   private void applyEnabledState() {
      this.focusSlider.setDraggable(this.parallaxEnabled);
      this.qualityButton.setTouchable(this.parallaxEnabled);
      this.radiusXLabel.setDraggable(this.parallaxEnabled);
      this.radiusYLabel.setDraggable(this.parallaxEnabled);
      this.speedSlider.setDraggable(this.parallaxEnabled);
      this.updateQualityText();
   }

   private String stateText() {
      return this.parallaxEnabled ? "on" : "off";
   }

   /**
    * Index 0 is "Default" and indexes 1 to 5 match quality numbers, so a stored -1 preselects row
    * 0 and quality 3 preselects "3".
    */
   public void showQualityDialog() {
      CharSequence[] items = new CharSequence[]{"Default", "1", "2", "3", "4", "5"};
      AlertDialog.Builder builder = new AlertDialog.Builder(this.app.getContext());
      builder.setTitle("Parallax quality");
      int selection = this.quality != -1 ? this.quality : 0;
      builder.setSingleChoiceItems(items, selection, (dialogInterface, i) -> this.onQualityPicked(dialogInterface, i));
      builder.create().show();
   }

   /**
    * Maps the picked row back to a quality, with row 0 becoming -1. The value is stored directly
    * here, unlike the other settings. The landscape and label update is posted to the thread
    * controller before the dialog is dismissed.
    */
   private void onQualityPicked(DialogInterface dialogInterface, int which) {
      this.quality = which;
      if (which == 0) {
         this.quality = -1;
      }

      DebugOptions.Parallax.setQuality(this.quality);
      this.app.getThreadController().post(() -> this.onQualityApplied());
      dialogInterface.dismiss();
   }

   private Unit onQualityApplied() {
      DebugLog.logDebug("Quality selected, quality=" + this.quality);
      this.updatePhotoLandscape();
      this.updateQualityText();
      return null;
   }

   private void onLandscapeChanged(Event event) {
      this.updatePhotoLandscape();
   }

   /**
    * Shows "Q" followed by the quality, or a bare "Q" for -1. When parallax is off, it shows the
    * landscape manifest's quality instead, or 0 if there is none. For example, an enabled quality
    * of 2 shows "Q2".
    */
   private void updateQualityText() {
      TextField label = this.qualityButton.getOrCreateLabel();
      this.qualityButton.invalidate();
      int quality = this.quality;
      if (!this.parallaxEnabled) {
         if (!this.parallaxEnabled) {
            ParallaxInfo parallaxInfo = this.currentParallaxInfo();
            if (parallaxInfo != null) {
               quality = parallaxInfo.getQuality();
            } else {
               quality = 0;
            }
         } else {
            quality = 0;
         }
      }

      label.setText("Q" + (quality == -1 ? "" : quality));
   }

   /**
    * While parallax is off, the slider shows the manifest focus, falling back to 0 without a
    * manifest. A NaN focus is also shown as 0.
    */
   private void updateFocus() {
      float focus = this.focus;
      if (!this.parallaxEnabled) {
         ParallaxInfo parallaxInfo = this.currentParallaxInfo();
         if (parallaxInfo != null) {
            focus = parallaxInfo.getFocus();
         } else {
            focus = 0.0F;
         }
      }

      if (Float.isNaN(focus)) {
         focus = 0.0F;
      }

      if (!Float.isNaN(focus)) {
         this.focusSlider.setValue(focus);
      }
   }

   /**
    * Listeners are detached before the sliders are set and reattached afterwards. Any change event
    * raised by setValue therefore cannot reach onRadiusChange and copy the displayed values, which
    * may be the manifest's when parallax is off, into radiusFactor. The remove-then-add also keeps
    * each listener registered once across repeated refreshes.
    */
   private void updateRadius() {
      this.radiusXLabel.onValueChange.remove(this.onRadiusChange);
      this.radiusXLabel.onDragEnd.remove(this.onRadiusSaved);
      this.radiusYLabel.onValueChange.remove(this.onRadiusChange);
      this.radiusYLabel.onDragEnd.remove(this.onRadiusSaved);
      this.radiusSignButton.pressDispatcher.remove(this.onRadiusSignClick);
      float x = this.radiusFactor.getX();
      float y = this.radiusFactor.getY();
      if (!this.parallaxEnabled) {
         ParallaxInfo parallaxInfo = this.currentParallaxInfo();
         if (parallaxInfo != null) {
            Point2 rf = parallaxInfo.getRadiusFactor();
            x = rf.getX();
            y = rf.getY();
         } else {
            x = 0.0F;
            y = 0.0F;
         }
      }

      this.radiusXLabel.setValue(x);
      this.radiusYLabel.setValue(y);
      // While locked, the sign button reads "+" and the y slider is hidden, since saveRadius then
      // mirrors x into y.
      boolean locked = DebugOptions.Parallax.isRadiusLocked();
      TextField label = this.radiusSignButton.getOrCreateLabel();
      this.radiusSignButton.invalidate();
      label.setText(this.signText(locked));
      this.radiusYLabel.setVisible(!locked);
      ((LayoutContainer) this.radiusYLabel.parent).invalidate();
      this.radiusXLabel.onValueChange.add(this.onRadiusChange);
      this.radiusXLabel.onDragEnd.add(this.onRadiusSaved);
      this.radiusYLabel.onValueChange.add(this.onRadiusChange);
      this.radiusYLabel.onDragEnd.add(this.onRadiusSaved);
      this.radiusSignButton.pressDispatcher.add(this.onRadiusSignClick);
   }

   /**
    * While parallax is off, the slider shows the manifest speed or 0. A NaN speed leaves the
    * slider where it was.
    */
   private void updateSpeed() {
      float speed = this.speedRps;
      if (!this.parallaxEnabled) {
         speed = 0.0F;
         ParallaxInfo parallaxInfo = this.currentParallaxInfo();
         if (parallaxInfo != null) {
            speed = parallaxInfo.getSpeedRps();
         }
      }

      if (!Float.isNaN(speed)) {
         this.speedSlider.setValue(speed);
      }
   }

   private String signText(boolean locked) {
      return locked ? "+" : "-";
   }

   /**
    * Reads the sliders into radiusFactor; when locked, y copies x, so an x of 0.4 gives (0.4, 0.4)
    * whatever the y slider shows.
    */
   private void saveRadius() {
      this.radiusFactor.setX(this.radiusXLabel.getValue());
      if (DebugOptions.Parallax.isRadiusLocked()) {
         this.radiusFactor.setY(this.radiusFactor.getX());
      } else {
         this.radiusFactor.setY(this.radiusYLabel.getValue());
      }
   }

   /**
    * Only acts when the stage holds a PhotoLandscape whose view is a PhotoLandscapeView. The
    * panel's values are applied only when the panel option is on and parallax is enabled;
    * otherwise NaN, -1 and null are passed in their place.
    */
   private void updatePhotoLandscape() {
      Landscape landscape = this.app.getView().hud.stage.getLandscape();
      if (landscape instanceof PhotoLandscape) {
         boolean enabled = DebugOptions.Parallax.isPanelVisible() && this.parallaxEnabled;
         PhotoLandscape photoLandscape = (PhotoLandscape)landscape;
         if (photoLandscape.getView() instanceof PhotoLandscapeView) {
            PhotoLandscapeView photoLandscapeView = (PhotoLandscapeView)photoLandscape.getView();
            PhotoLand land = photoLandscapeView.getPhotoLand();
            photoLandscapeView.setDebugParallaxAnimation(enabled);
            photoLandscapeView.setDebugParallaxSpeed(enabled ? this.speedRps : Float.NaN);
            land.setDebugParallaxQuality(enabled ? this.quality : -1);
            land.setDebugParallaxFocus(enabled ? this.focus : Float.NaN);
            land.setDebugParallaxRadius(enabled ? this.radiusFactor : null);
         }
      }
   }

   /**
    * Returns null when there is no landscape or no landscape info; otherwise it returns whatever
    * the default view's manifest reports. Callers treat null as "use zero".
    */
   private ParallaxInfo currentParallaxInfo() {
      Landscape landscape = this.app.getView().hud.stage.getLandscape();
      if (landscape == null) {
         return null;
      } else {
         LandscapeInfo landscapeInfo = landscape.info;
         if (landscapeInfo == null) {
            return null;
         } else {
            return landscapeInfo.getDefaultView().getManifest().getParallaxInfo();
         }
      }
   }

   /**
    * Stays null until a refresh runs with the panel option on.
    */
   public LayoutContainer getPanel() {
      return this.panel;
   }
}
