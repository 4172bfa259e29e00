/*
 * Styles the app's UI controls at one display scale. The constructor reads the stage scale and
 * registers one handler per control class, sometimes with a style name, on the inherited router.
 * It then builds sliced textures from the global atlas and creates six text formats sized for the
 * current device layout. Each handler is an inner class. When it receives a Control it casts it to
 * the expected type and assigns padding, sizes, fonts and new skin objects. The handlers share the
 * instance's scale, textures and text formats with the static colour and alpha values.
 */
package yo.host.controller;

import java.util.Objects;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.stage.text.TextFormat;
import rs.lib.view.StageView;
import rs.lib.gl.control.BalloonArrow;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.EventRouter;
import rs.lib.gl.control.HighlightSkin;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.control.SkinnedContainer;
import rs.lib.gl.control.Tooltip;
import rs.lib.gl.sprite.NineSliceSprite;
import rs.lib.gl.sprite.SlicedSprite;
import rs.lib.gl.sprite.ThreeSliceSprite;
import rs.lib.gl.spritetree.NineSliceTexture;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.gl.spritetree.ThreeSliceTexture;
import rs.lib.calendar.Strings;
import rs.lib.texture.ColorQuad;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TexturedShape;
import rs.lib.texture.text.TextField;
import yo.app.social.SocialLinkWidget;
import yo.app.forecast.widget.ForecastVisibilityController;
import yo.app.forecast.widget.HeaderLocationButton;
import yo.app.forecast.widget.HeaderParent;
import yo.app.forecast.widget.LandscapePanel;
import yo.app.forecast.widget.LocationBar;
import yo.app.forecast.widget.SunView;
import yo.lib.gl.GlobalAssets;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.crumbBar.CrumbBar;
import yo.lib.gl.ui.forecastPanel.DayTile;
import yo.lib.gl.ui.forecastPanel.DayTileSeparator;
import yo.lib.gl.ui.forecastPanel.DayTileSkin;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.lib.gl.ui.timeBar.TemperatureLayer;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.gl.ui.timeBar.TimeBarCursor;
import yo.lib.gl.ui.weather.WeatherStatePanel;
import yo.wallpaper.ui.WallpaperWidget;

/**
 * Each instance holds its own scale, textures and text formats. The colour and alpha values are
 * static and shared by all instances.
 */
public final class WidgetSkins extends EventRouter {
    /**
     * Palette and alpha values, written once in the static block and only read after that, by the
     * helper methods, the handlers and Constants.
     */
    private static String fontFamily;
    private static float panelAlpha;
    private static int secondaryColor;
    private static int primaryColor;
    private static int whiteColor;
    private static int darkGrayColor;
    private static float fullAlpha;
    /**
     * The single Constants instance. Its getters read the static fields when called, so it always
     * returns their current values.
     */
    public static final Constants constants;
    /**
     * Starts at 1.0 and is replaced in the constructor by the stage's scale factor. Every pixel
     * size in this class is a design value multiplied by it, e.g. 33 at scale 2 gives 66.
     */
    private float scale = 1.0f;
    /**
     * Sliced textures built once from atlas regions. Each handler call wraps them in a new sprite,
     * so controls get separate display objects but share the texture data.
     */
    private final ThreeSliceTexture liveButtonUp;
    private final NineSliceTexture roundRect;
    private final NineSliceTexture roundTab;
    private final NineSliceTexture roundTabInverted;
    private final ThreeSliceTexture timeStripeRound;
    /**
     * Raw atlas regions for the time bar cursor, wrapped in new TexturedShape objects each time
     * TimeBarInit runs.
     */
    private final TextureRegion cursor;
    private final TextureRegion cursorShadow;
    private final TextureRegion cursorDot;
    private final TextureRegion cursorGlow;
    /**
     * Created in the constructor through the setters below, so each value is also passed to a
     * numbered slot of the router.
     */
    private TextFormat timeFontStyle;
    private TextFormat mediumFontStyle;
    private TextFormat temperatureFontStyle;
    private TextFormat windFontStyle;
    private TextFormat smallFontStyle;
    private TextFormat dateFontStyle;
    
    static {
        // fontFamily is assigned again two lines below with the same value. Constants is created
        // before the colours are set, which is harmless because its getters read the statics
        // lazily.
        fontFamily = "sans-serif";
        constants = new Constants();
        WidgetSkins.fontFamily = "sans-serif";
        WidgetSkins.panelAlpha = 0.55f;
        WidgetSkins.secondaryColor = 8224125;
        WidgetSkins.primaryColor = 8224125;
        WidgetSkins.whiteColor = 16777215;
        WidgetSkins.darkGrayColor = 2844564;
        WidgetSkins.fullAlpha = 1f;
    }
    
    /**
     * Handlers are registered before the textures and fonts are built. They only read those fields
     * inside handle(), so running one before construction completes would see nulls.
     */
    public WidgetSkins(final StageView uiManager) {
        super();
        scale = uiManager.getScaleFactor();
        // Kotlin default-argument form: mask 4 leaves the style name unset, so the handler covers every instance of the class
        addHandler(new PanelInit(), rs.lib.gl.control.SkinnedButton.class, null);
        // Handlers with a style name are registered alongside the unnamed PanelInit for the same
        // SkinnedButton class, so the name is what tells the button variants apart.
        addHandler(new GameButtonInit(), rs.lib.gl.control.SkinnedButton.class, "game-button");
        addHandler(new AlarmButtonInit(), rs.lib.gl.control.SkinnedButton.class, "alarm-prompt-button");
        addHandler(new LiveButtonInit(), rs.lib.gl.control.SkinnedButton.class, "yo-live-button");
        addHandler(new TransparentButtonInit(), rs.lib.gl.control.SkinnedButton.class, "yo-transparent-button");
        addHandler(new TvButtonInit(), rs.lib.gl.control.SkinnedButton.class, "tv-button");
        addHandler(new TooltipInit(), Tooltip.class, null);
        // SkinnedContainer with no style name is registered twice in this constructor, here with
        // DefaultAndFocusedSkinInit and later with PlainDefaultSkinInit.
        addHandler(new DefaultAndFocusedSkinInit(), rs.lib.gl.control.SkinnedContainer.class, null);
        addHandler(new DefaultSkinInit(), HeaderLocationButton.class, null);
        addHandler(new ForecastInit(), HeaderParent.class, null);
        addHandler(new EmptyInit(), TimeLabel.class, null);
        addHandler(new TimeIndicatorInit(), TimeIndicator.class, null);
        addHandler(new InspectorFolderInit(), InspectorFolder.class, null);
        addHandler(new TemperatureIndicatorInit(), TemperatureIndicator.class, null);
        addHandler(new PhoneInspectorInit(), PhoneInspector.class, null);
        // PhoneInspector has both an unnamed and a "background" handler. The named one sets the
        // same fonts and adds a skin, and ClassicInspector follows the same pattern.
        addHandler(new PhoneBackgroundInit(), PhoneInspector.class, "background");
        addHandler(new ClassicInspectorInit(), ClassicInspector.class, null);
        addHandler(new ClassicBackgroundInit(), ClassicInspector.class, "background");
        addHandler(new CrumbBarInit(), CrumbBar.class, null);
        addHandler(new WeatherIconInit(), SunView.class, null);
        addHandler(new StyleInit(), SocialLinkWidget.class, null);
        addHandler(new TimeBarInit(), TimeBar.class, null);
        addHandler(new ForecastPanelInit(), ForecastPanel.class, null);
        addHandler(new DayTileInit(), DayTile.class, null);
        addHandler(new DayTileSeparatorInit(), DayTileSeparator.class, null);
        addHandler(new PlainDefaultSkinInit(), rs.lib.gl.control.SkinnedContainer.class, null);
        addHandler(new WeatherStatePanelInit(), WeatherStatePanel.class, null);
        // Two separate PanelDefaultSkinInit instances serve two classes. The handler casts every
        // control it receives to LandscapePanel.
        addHandler(new PanelDefaultSkinInit(), ForecastVisibilityController.class, null);
        addHandler(new PanelDefaultSkinInit(), WallpaperWidget.class, null);
        addHandler(new ToggleInit(), LocationBar.class, null);
        // Only the live-button, round-rect, round-tab and inverted round-tab regions go through
        // requireNonNull, which throws NullPointerException during construction if the atlas lacks
        // them. The other regions are stored as returned.
        final TextureAtlas atlas = GlobalAssets.getInstance().atlas;
        final TextureRegion liveButtonTexture = atlas.getTexture("live-button-up");
        Objects.requireNonNull(liveButtonTexture);
        // The two lengths scale with the display, e.g. scale 2 gives 30 and 4. The mode is passed
        // explicitly here, unlike timeStripeRound below.
        liveButtonUp = new ThreeSliceTexture(liveButtonTexture, 15 * scale, 2 * scale, ThreeSliceTexture.DEFAULT_MODE);
        final TextureRegion roundRectTexture = atlas.getTexture("round-rect");
        // These insets are not floored, so fractional scales give fractional values: at scale 1.25
        // they are 15, 15, 5 and 6.25.
        final Rectangle roundRectInsets = new Rectangle(12 * scale, 12 * scale, 4 * scale, 5 * scale);
        Objects.requireNonNull(roundRectTexture);
        roundRect = new NineSliceTexture(roundRectTexture, roundRectInsets);
        final TextureRegion roundTabTexture = atlas.getTexture("round-tab");
        // The round-tab insets are floored to whole pixels. At scale 1.25 they are 7, 7, 20 and 7,
        // since 6 × 1.25 = 7.5 floors to 7.
        final Rectangle roundTabInsets = new Rectangle((float)Math.floor(6 * scale), (float)Math.floor(6 * scale), (float)Math.floor(16 * scale), (float)Math.floor(6 * scale));
        Objects.requireNonNull(roundTabTexture);
        roundTab = new NineSliceTexture(roundTabTexture, roundTabInsets);
        final TextureRegion roundTabInvertedTexture = atlas.getTexture("round-tab-inverted");
        // Built with the same floored values as roundTab, so the normal and inverted tabs slice
        // identically.
        final Rectangle roundTabInvertedInsets = new Rectangle((float)Math.floor(6 * scale), (float)Math.floor(6 * scale), (float)Math.floor(16 * scale), (float)Math.floor(6 * scale));
        Objects.requireNonNull(roundTabInvertedTexture);
        roundTabInverted = new NineSliceTexture(roundTabInvertedTexture, roundTabInvertedInsets);
        final TextureRegion timeStripeTexture = atlas.getTexture("time-stripe-round");
        timeStripeRound = new ThreeSliceTexture(timeStripeTexture, 14 * scale, 5 * scale);
        cursor = atlas.getTexture("cursor");
        cursorShadow = atlas.getTexture("cursor-shadow");
        cursorDot = atlas.getTexture("cursor-dot");
        cursorGlow = atlas.getTexture("cursor-glow");
        // The text formats must be created after scale is assigned, because every compute method
        // multiplies by it. Each setter also fills the matching router slot.
        this.setTimeFontStyle(new TextFormat(WidgetSkins.fontFamily, this.computeTimeFontSize()));
        this.setMediumFontStyle(new TextFormat(WidgetSkins.fontFamily, this.computeLabelFontSize()));
        // The temperature and date formats use the light family while the others use the shared
        // fontFamily. The wind format names its family directly.
        this.setTemperatureFontStyle(new TextFormat("sans-serif-light", this.computeTemperatureFontSize()));
        this.setWindFontStyle(new TextFormat("sans-serif", this.computeWindFontSize()));
        this.setSmallFontStyle(new TextFormat(WidgetSkins.fontFamily, this.computeDayFontSize()));
        this.setDateFontStyle(new TextFormat("sans-serif-light", this.computeDateFontSize()));
    }
    
    /**
     * Read-only view of three static palette values for code outside this class. The private
     * constructor means only the static block can create it.
     */
    public static final class Constants
    {
        private Constants() {
        }
        
        public final float getPanelAlpha() {
            return WidgetSkins.panelAlpha;
        }
        
        public final int getSecondaryColor() {
            return WidgetSkins.secondaryColor;
        }
        
        public final int getWhiteColor() {
            return WidgetSkins.whiteColor;
        }
    }
    
    /**
     * Tablet or emulated layouts get 21 units and the rest 18, rounded after scaling. At scale 1.5
     * that is 32 (31.5 rounds up) or 27.
     */
    private final int computeLabelFontSize() {
        return DeviceConfig.tabletLayout || DeviceConfig.emulatedLayout ? Math.round(21 * scale) : Math.round(18 * scale);
    }
    
    /**
     * Phone layout gets 15 units and the rest 17, rounded after scaling, e.g. 23 or 26 at scale
     * 1.5.
     */
    private final int computeTimeFontSize() {
        return DeviceConfig.phoneLayout ? Math.round(15 * scale) : Math.round(17 * scale);
    }
    
    /**
     * The emulated flag is tested before the phone flag, so an emulated phone gets 35 units, not
     * 29. Any other non-phone gets 42, e.g. 63 at scale 1.5.
     */
    private final int computeTemperatureFontSize() {
        if (DeviceConfig.emulatedLayout) {
            return Math.round(35 * scale);
        }
        if (!DeviceConfig.phoneLayout) {
            return Math.round(42 * scale);
        }
        return Math.round(29 * scale);
    }
    
    /**
     * Here the phone flag wins over the emulated flag, the reverse of the temperature size. An
     * emulated phone gets 16 units, and only non-phone emulated layouts get 26.
     */
    private final int computeWindFontSize() {
        if (DeviceConfig.phoneLayout) {
            return Math.round(16 * scale);
        }
        if (DeviceConfig.emulatedLayout) {
            return Math.round(26 * scale);
        }
        return Math.round(32 * scale);
    }
    
    /**
     * Backs smallFontStyle: 12 units on phone and 18 elsewhere, e.g. 18 and 27 at scale 1.5.
     */
    private final int computeDayFontSize() {
        return DeviceConfig.phoneLayout ? Math.round(12 * scale) : Math.round(18 * scale);
    }
    
    /**
     * Backs dateFontStyle: 43 units on phone and 50 elsewhere, rounded after scaling.
     */
    private final int computeDateFontSize() {
        return DeviceConfig.phoneLayout ? Math.round(43 * scale) : Math.round(50 * scale);
    }
    
    /**
     * Common button metrics that several handlers apply first and then partly override. The touch
     * minimum of 44 units is larger than the 33-unit visual minimum, so the hit area can extend
     * past the drawn button.
     */
    private final void applyBaseStyle(final SkinnedButton skinnedButton) {
        skinnedButton.setPaddingTop(4 * scale);
        skinnedButton.setPaddingBottom(4 * scale);
        skinnedButton.setPaddingLeft(8 * scale);
        skinnedButton.setPaddingRight(8 * scale);
        skinnedButton.setIconGap(6 * scale);
        skinnedButton.setMinWidth(33 * scale);
        skinnedButton.setMinHeight(33 * scale);
        skinnedButton.minTouchWidth = 44 * scale;
        skinnedButton.minTouchHeight = 44 * scale;
        skinnedButton.textFormat = this.getMediumFontStyle();
        // Points label alpha and colour at named keys instead of fixed values. GameButtonInit
        // clears both to null so its label keeps the colour it sets.
        skinnedButton.setTextAlphaKey("alpha");
        skinnedButton.setTextColorKey("color");
    }
    
    /**
     * Plain quad in primaryColor at panelAlpha. It has no HighlightSkin, so it has no pressed
     * state.
     */
    private final ColorQuad createTintedFill() {
        final ColorQuad fill = new ColorQuad();
        fill.setColor(WidgetSkins.primaryColor);
        fill.setAlpha(WidgetSkins.panelAlpha);
        return fill;
    }
    
    /**
     * A HighlightSkin built with no child. Normal and pressed states both use the dark background
     * keys, and the pressed alpha also gets a fixed override of 0.
     */
    private final HighlightSkin createDarkHighlightSkin() {
        final HighlightSkin highlightSkin = new HighlightSkin();
        highlightSkin.setAlphaKey("darkBackgroundAlpha");
        highlightSkin.setColorKey("darkBackgroundColor");
        highlightSkin.setPressedAlphaOverride(0.0f);
        highlightSkin.setPressedAlphaKey("darkBackgroundAlpha");
        highlightSkin.setPressedColorKey("darkBackgroundColor");
        return highlightSkin;
    }
    
    /**
     * Reverse of createBackgroundSkin: normal state uses the dark background keys and pressed uses
     * the regular ones. It fills a plain quad rather than the rounded rectangle.
     */
    private final DisplayObject createSkinWithBackground() {
        final ColorQuad fill = new ColorQuad();
        final HighlightSkin highlightSkin = new HighlightSkin((DisplayObject)fill);
        highlightSkin.name = "skin";
        highlightSkin.setAlphaKey("darkBackgroundAlpha");
        highlightSkin.setColorKey("darkBackgroundColor");
        highlightSkin.setPressedAlphaKey("backgroundAlpha");
        highlightSkin.setPressedColorKey("backgroundColor");
        return (DisplayObject)highlightSkin;
    }
    
    /**
     * Builds the same quad as createTintedFill but returns it as a DisplayObjectContainer, the
     * type DayTileSeparator's selectedSkin receives here.
     */
    private final DisplayObjectContainer createSeparatorFill() {
        final ColorQuad fill = new ColorQuad();
        fill.setColor(WidgetSkins.primaryColor);
        fill.setAlpha(WidgetSkins.panelAlpha);
        return (DisplayObjectContainer)fill;
    }
    
    /**
     * Fixed alpha of 1 in both normal and pressed states, with colour from the focus key. Every
     * setFocusedSkin call in this class except DayTile's uses it.
     */
    private final HighlightSkin createFocusSkin() {
        final ColorQuad fill = new ColorQuad();
        final HighlightSkin highlightSkin = new HighlightSkin((DisplayObject)fill);
        highlightSkin.name = "skin";
        highlightSkin.setPressedAlphaOverride(1.0f);
        highlightSkin.setColorKey("focusColor");
        highlightSkin.setAlphaOverride(1.0f);
        return highlightSkin;
    }
    
    /**
     * Rounded rectangle using regular background keys normally and dark ones when pressed. Unlike
     * the handlers' inline copies it does not set the name "skin".
     */
    private final DisplayObject createBackgroundSkin() {
        final NineSliceSprite sprite = new NineSliceSprite(roundRect);
        final HighlightSkin highlightSkin = new HighlightSkin((DisplayObject)sprite);
        highlightSkin.setAlphaKey("backgroundAlpha");
        highlightSkin.setColorKey("backgroundColor");
        highlightSkin.setPressedAlphaKey("darkBackgroundAlpha");
        highlightSkin.setPressedColorKey("darkBackgroundColor");
        return (DisplayObject)highlightSkin;
    }
    
    /**
     * Nothing to clear on reset. All state is built in the constructor and handlers create fresh
     * objects on each call.
     */
    @Override
    protected void onReset() {
    }
    
    /**
     * Default for any SkinnedButton without a style name: base metrics plus a rounded-rectangle
     * skin that reads its colours from keys.
     */
    private final class PanelInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final SkinnedButton skinnedButton = (SkinnedButton)control;
            applyBaseStyle(skinnedButton);
            final NineSliceSprite sprite = new NineSliceSprite(roundRect);
            final HighlightSkin highlightSkin = new HighlightSkin((DisplayObject)sprite);
            highlightSkin.name = "skin";
            highlightSkin.setAlphaKey("backgroundAlpha");
            highlightSkin.setColorKey("backgroundColor");
            highlightSkin.setPressedAlphaKey("darkBackgroundAlpha");
            highlightSkin.setPressedColorKey("darkBackgroundColor");
            skinnedButton.setUpSkin((DisplayObject)highlightSkin);
        }
    }
    
    /**
     * Game buttons use fixed colours instead of keys. The same colour serves both states and only
     * the alpha changes, 0.6 normally and 0.8 pressed.
     */
    private final class GameButtonInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final SkinnedButton skinnedButton = (SkinnedButton)control;
            applyBaseStyle(skinnedButton);
            // Raises only the touch height from the base 44 units to 60. The touch width stays at
            // 44 units.
            skinnedButton.minTouchHeight = 60 * scale;
            skinnedButton.setTextAlphaKey((String)null);
            skinnedButton.setTextColorKey((String)null);
            final TextField label = new TextField(WidgetSkins.this.getMediumFontStyle());
            // The label gets a fixed colour, the same integer as whiteColor, at full alpha,
            // because the text keys were just cleared.
            label.setColor(16777215);
            label.setAlpha(1.0f);
            skinnedButton.setLabel(label);
            final NineSliceSprite sprite = new NineSliceSprite(roundRect);
            final HighlightSkin highlightSkin = new HighlightSkin((DisplayObject)sprite);
            highlightSkin.name = "skin";
            highlightSkin.setPressedAlphaOverride(0.8f);
            highlightSkin.setPressedColorOverride(1130351);
            highlightSkin.setColorOverride(1130351);
            highlightSkin.setAlphaOverride(0.6f);
            skinnedButton.setUpSkin((DisplayObject)highlightSkin);
        }
    }
    
    /**
     * Same base as PanelInit, but with fixed colour overrides and alpha 0.8 normally and 0.4
     * pressed.
     */
    private final class AlarmButtonInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final SkinnedButton skinnedButton = (SkinnedButton)control;
            applyBaseStyle(skinnedButton);
            // The base style already gives 8 units horizontally, so this only raises the top and
            // bottom padding from 4 to 8 units.
            final float horizontalPadding = 8 * scale;
            final float verticalPadding = 8 * scale;
            skinnedButton.setPaddingLeft(horizontalPadding);
            skinnedButton.setPaddingRight(horizontalPadding);
            skinnedButton.setPaddingTop(verticalPadding);
            skinnedButton.setPaddingBottom(verticalPadding);
            final NineSliceSprite sprite = new NineSliceSprite(roundRect);
            final HighlightSkin highlightSkin = new HighlightSkin((DisplayObject)sprite);
            highlightSkin.name = "skin";
            highlightSkin.setPressedAlphaOverride(0.4f);
            highlightSkin.setPressedColorOverride(2236962);
            highlightSkin.setAlphaOverride(0.8f);
            highlightSkin.setColorOverride(2236962);
            skinnedButton.setUpSkin((DisplayObject)highlightSkin);
        }
    }
    
    /**
     * Does not call applyBaseStyle; it sets every metric itself. Under right-to-left strings both
     * skin sprites and the icon are mirrored with scaleX -1.
     */
    private final class LiveButtonInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final SkinnedButton skinnedButton = (SkinnedButton)control;
            skinnedButton.supportsRtl = true;
            final TextureAtlas atlas = GlobalAssets.getInstance().atlas;
            final ThreeSliceSprite up = new ThreeSliceSprite(liveButtonUp);
            if (Strings.rtl) {
                up.setScaleX(-1.0f);
            }
            final HighlightSkin highlightSkin = new HighlightSkin((DisplayObject)up);
            highlightSkin.name = "skin";
            highlightSkin.setAlphaKey("backgroundAlpha");
            highlightSkin.setColorKey("backgroundColor");
            highlightSkin.setPressedAlphaKey("darkBackgroundAlpha");
            highlightSkin.setPressedColorKey("darkBackgroundColor");
            skinnedButton.setTextAlphaKey("alpha");
            skinnedButton.setTextColorKey("color");
            // Replaces the "skin" name assigned a few lines above. The up skin ends up named
            // "liveButton upSkin", while the focused skin keeps "skin".
            highlightSkin.name = "liveButton upSkin";
            skinnedButton.setUpSkin((DisplayObject)highlightSkin);
            final ThreeSliceSprite focused = new ThreeSliceSprite(liveButtonUp);
            if (Strings.rtl) {
                focused.setScaleX(-1.0f);
            }
            final HighlightSkin focusedSkin = new HighlightSkin((DisplayObject)focused);
            focusedSkin.name = "skin";
            focusedSkin.setPressedAlphaOverride(1.0f);
            focusedSkin.setColorKey("focusColor");
            focusedSkin.setAlphaOverride(1.0f);
            skinnedButton.setFocusedSkin((DisplayObject)focusedSkin);
            skinnedButton.setFocusable(true);
            // The int cast truncates, e.g. scale 1.33 gives 15.96, then 15.
            skinnedButton.setIconGap((float)(int)(scale * 12));
            float leftPadding;
            float rightPadding;
            // Phone layout uses no vertical padding and unrounded side padding. Other layouts
            // truncate each value to int, e.g. scale 1.5 gives 15 top and bottom and 30 per side.
            if (DeviceConfig.phoneLayout) {
                skinnedButton.setPaddingTop(0 * scale);
                skinnedButton.setPaddingBottom(0 * scale);
                leftPadding = 5 * scale;
                rightPadding = 8 * scale;
            }
            else {
                skinnedButton.setPaddingTop((int)(scale * 10));
                skinnedButton.setPaddingBottom((int)(10 * scale));
                leftPadding = (int)(scale * 20);
                rightPadding = (int)(20 * scale);
            }
            // In right-to-left mode the left side takes rightPadding. The right side always takes
            // rightPadding. Example: phone at scale 1.5 in left-to-right gives left (int)7.5 = 7
            // and right 12.
            skinnedButton.setPaddingLeft((float)(int)(Strings.rtl ? rightPadding : leftPadding));
            skinnedButton.setPaddingRight((float)(int)rightPadding);
            skinnedButton.setLabel(new TextField(WidgetSkins.this.getMediumFontStyle()));
            skinnedButton.setMinWidth((int)(70 * scale));
            skinnedButton.setMinHeight((int)(35 * scale));
            // The touch minimum is narrower (30 units) than the visual minimum width (70) and much
            // taller (75 against 35).
            skinnedButton.minTouchWidth = 30 * scale;
            skinnedButton.minTouchHeight = 75 * scale;
            final TexturedShape texturedShape = new TexturedShape(atlas.getTexture("live-rewind"), false, 2, null);
            skinnedButton.setIcon(texturedShape);
            // Mirroring flips the icon around its pivot, so the pivot shifts the other way: plus
            // 12 units when mirrored, minus 5 units otherwise.
            if (Strings.rtl) {
                texturedShape.setScaleX(-1.0f);
                texturedShape.setPivotX(texturedShape.getPivotX() + 12 * scale);
            }
            else {
                texturedShape.setPivotX(texturedShape.getPivotX() - 5 * scale);
            }
            skinnedButton.setLabelColor(16777215);
            skinnedButton.setLabelAlign(SkinnedButton.LEFT_ALIGN);
        }
    }
    
    /**
     * Base metrics with a dark-key skin that has no child and a focus skin. It does not make the
     * button focusable.
     */
    private final class TransparentButtonInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final SkinnedButton skinnedButton = (SkinnedButton)control;
            applyBaseStyle(skinnedButton);
            skinnedButton.setUpSkin((DisplayObject)createDarkHighlightSkin());
            skinnedButton.setFocusedSkin((DisplayObject)createFocusSkin());
        }
    }
    
    private final class TvButtonInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final SkinnedButton skinnedButton = (SkinnedButton)control;
            applyBaseStyle(skinnedButton);
            // The local copy shadows the field with the same value, so the sizes below read
            // exactly like the outer ones.
            final float scale = WidgetSkins.this.scale;
            final float padding = 4 * scale;
            skinnedButton.setPaddingTop(padding);
            skinnedButton.setPaddingBottom(padding);
            skinnedButton.setPaddingLeft(padding);
            skinnedButton.setPaddingRight(padding);
            // A square minimum of 53 units replaces the base 33, e.g. 106 at scale 2. Padding
            // drops to 4 on every side.
            final float size = 53 * scale;
            skinnedButton.setMinWidth(size);
            skinnedButton.setMinHeight(size);
            // Repeats the assignment made in applyBaseStyle.
            skinnedButton.textFormat = WidgetSkins.this.getMediumFontStyle();
            skinnedButton.setUpSkin(WidgetSkins.this.createBackgroundSkin());
            skinnedButton.setFocusedSkin((DisplayObject)WidgetSkins.this.createFocusSkin());
            skinnedButton.setFocusable(true);
        }
    }
    
    /**
     * Uses the "tooltip-pointer" region as a balloon arrow and the medium format for the text.
     */
    private final class TooltipInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final Tooltip tooltip = (Tooltip)control;
            final TextureRegion pointerTexture = GlobalAssets.getInstance().atlas.getTexture("tooltip-pointer");
            final TexturedShape texturedShape = new TexturedShape(pointerTexture, false, 2, null);
            // Moving the pivot to half the width makes the arrow's origin its horizontal centre.
            texturedShape.setPivotX(texturedShape.getWidth() / 2.0f);
            tooltip.setArrow(new BalloonArrow(texturedShape));
            tooltip.setTextFactory(WidgetSkins.this.getMediumFontStyle());
            tooltip.setArrowColor(6791472);
        }
    }
    
    /**
     * Registered for any SkinnedContainer without a style name: a flat tinted fill normally and
     * the focus skin when focused.
     */
    private final class DefaultAndFocusedSkinInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final SkinnedContainer skinnedContainer = (SkinnedContainer)control;
            skinnedContainer.setDefaultSkin((DisplayObject)WidgetSkins.this.createTintedFill());
            skinnedContainer.setFocusedSkin((DisplayObject)WidgetSkins.this.createFocusSkin());
        }
    }
    
    /**
     * Registered for HeaderLocationButton but casts to SkinnedContainer, then gives it the
     * childless dark-key skin as its default.
     */
    private final class DefaultSkinInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            ((SkinnedContainer)control).setDefaultSkin((DisplayObject)WidgetSkins.this.createDarkHighlightSkin());
        }
    }
    
    /**
     * Registered for LocationBar. Its default skin is built the same way as PanelInit's up skin,
     * plus the shared focus skin.
     */
    private final class ToggleInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final LocationBar locationBar = (LocationBar)control;
            // The unfocused text reads the same "alpha" and "color" keys that buttons use for
            // their labels.
            locationBar.setUnfocusedAlphaKey("alpha");
            locationBar.setUnfocusedColorKey("color");
            final NineSliceSprite sprite = new NineSliceSprite(roundRect);
            final HighlightSkin highlightSkin = new HighlightSkin((DisplayObject)sprite);
            highlightSkin.name = "skin";
            highlightSkin.setAlphaKey("backgroundAlpha");
            highlightSkin.setColorKey("backgroundColor");
            highlightSkin.setPressedAlphaKey("darkBackgroundAlpha");
            highlightSkin.setPressedColorKey("darkBackgroundColor");
            locationBar.setDefaultSkin((DisplayObject)highlightSkin);
            locationBar.setFocusedSkin((DisplayObject)WidgetSkins.this.createFocusSkin());
        }
    }
    
    /**
     * Registered for HeaderParent: zero top margin, the inverted-highlight skin and the medium
     * text style.
     */
    private final class ForecastInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final HeaderParent headerParent = (HeaderParent)control;
            headerParent.topMargin = 0 * scale;
            headerParent.setSkin(WidgetSkins.this.createSkinWithBackground());
            headerParent.textStyle = WidgetSkins.this.getMediumFontStyle();
        }
    }
    
    /**
     * TimeLabel gets a handler that changes nothing.
     */
    private final class EmptyInit extends Handler
    {
        @Override
        public void handle(final Control control) {
        }
    }
    
    private final class TimeIndicatorInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final TimeIndicator timeIndicator = (TimeIndicator)control;
            timeIndicator.setDefaultSkin(WidgetSkins.this.createBackgroundSkin());
            // The transparent skin is explicitly cleared to null.
            timeIndicator.setTransparentSkin((DisplayObject)null);
        }
    }
    
    /**
     * Second unnamed SkinnedContainer handler. It sets only the default skin, to the rounded
     * background.
     */
    private final class PlainDefaultSkinInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            ((SkinnedContainer)control).setDefaultSkin(WidgetSkins.this.createBackgroundSkin());
        }
    }
    
    /**
     * Both crumb textures come straight from the atlas. A missing region is passed on as returned.
     */
    private final class CrumbBarInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final CrumbBar crumbBar = (CrumbBar)control;
            final TextureAtlas atlas = GlobalAssets.getInstance().atlas;
            crumbBar.setSelectedCrumbTexture(atlas.getTexture("android-crumb-selected"));
            crumbBar.setCrumbTexture(atlas.getTexture("android-crumb"));
        }
    }
    
    /**
     * Registered for SunView. Each call creates new icon shapes from two atlas regions.
     */
    private final class WeatherIconInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final SunView sunView = (SunView)control;
            final TextureAtlas atlas = GlobalAssets.getInstance().atlas;
            sunView.circleIcon = new TexturedShape(atlas.getTexture("ic_circle_container_24dp"), false, 2, null);
            sunView.refreshIcon = new TexturedShape(atlas.getTexture("ic_refresh_white_24dp"), false, 2, null);
        }
    }
    
    /**
     * Only the text format is set, to the small style.
     */
    private final class StyleInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            ((SocialLinkWidget)control).textFormat = WidgetSkins.this.getSmallFontStyle();
        }
    }
    
    /**
     * Same rounded background with key-driven pressed colours as PanelInit, stored in the folder's
     * skin field.
     */
    private final class InspectorFolderInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final InspectorFolder inspectorFolder = (InspectorFolder)control;
            final NineSliceSprite sprite = new NineSliceSprite(roundRect);
            final HighlightSkin highlightSkin = new HighlightSkin((DisplayObject)sprite);
            highlightSkin.name = "skin";
            highlightSkin.setAlphaKey("backgroundAlpha");
            highlightSkin.setColorKey("backgroundColor");
            highlightSkin.setPressedAlphaKey("darkBackgroundAlpha");
            highlightSkin.setPressedColorKey("darkBackgroundColor");
            inspectorFolder.skin = highlightSkin;
        }
    }
    
    /**
     * Phone layout gets 140 by 45 units. Other layouts multiply both by 1.4, e.g. 196 by 63 at
     * scale 1.
     */
    private final class TemperatureIndicatorInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final TemperatureIndicator temperatureIndicator = (TemperatureIndicator)control;
            float width = 140 * scale;
            float height = 45 * scale;
            if (!DeviceConfig.phoneLayout) {
                width *= 1.4f;
                height *= 1.4f;
            }
            temperatureIndicator.setSize(width, height);
            // The touch area extends 40 units beyond the drawn size on each axis, e.g. 236 by 103
            // for a non-phone at scale 1.
            temperatureIndicator.minTouchHeight = height + 40 * scale;
            temperatureIndicator.minTouchWidth = width + 40 * scale;
            temperatureIndicator.fontStyle = WidgetSkins.this.getTemperatureFontStyle();
        }
    }
    
    /**
     * Both fontStyle and smallFontStyle get the small format. The colour is read through
     * Constants, i.e. whiteColor.
     */
    private final class PhoneInspectorInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final PhoneInspector phoneInspector = (PhoneInspector)control;
            phoneInspector.fontStyle = WidgetSkins.this.getSmallFontStyle();
            phoneInspector.smallFontStyle = WidgetSkins.this.getSmallFontStyle();
            phoneInspector.temperatureFontStyle = WidgetSkins.this.getTemperatureFontStyle();
            phoneInspector.windFontStyle = WidgetSkins.this.getWindFontStyle();
            phoneInspector.fontColor = WidgetSkins.constants.getWhiteColor();
        }
    }
    
    /**
     * Same fonts as PhoneInspectorInit, plus a rounded skin that sets only normal-state keys and
     * has no pressed keys.
     */
    private final class PhoneBackgroundInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final PhoneInspector phoneInspector = (PhoneInspector)control;
            phoneInspector.fontStyle = WidgetSkins.this.getSmallFontStyle();
            phoneInspector.smallFontStyle = WidgetSkins.this.getSmallFontStyle();
            phoneInspector.temperatureFontStyle = WidgetSkins.this.getTemperatureFontStyle();
            phoneInspector.windFontStyle = WidgetSkins.this.getWindFontStyle();
            phoneInspector.fontColor = WidgetSkins.constants.getWhiteColor();
            final NineSliceSprite sprite = new NineSliceSprite(roundRect);
            final HighlightSkin highlightSkin = new HighlightSkin((DisplayObject)sprite);
            highlightSkin.setAlphaKey("backgroundAlpha");
            highlightSkin.setColorKey("backgroundColor");
            highlightSkin.name = "skin";
            phoneInspector.skin = (DisplayObjectContainer)highlightSkin;
        }
    }
    
    /**
     * Unlike the phone inspector, the main font is the medium style and no wind font or colour is
     * set.
     */
    private final class ClassicInspectorInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final ClassicInspector classicInspector = (ClassicInspector)control;
            classicInspector.fontStyle = WidgetSkins.this.getMediumFontStyle();
            classicInspector.smallFontStyle = WidgetSkins.this.getSmallFontStyle();
            classicInspector.temperatureFontStyle = WidgetSkins.this.getTemperatureFontStyle();
        }
    }
    
    /**
     * Adds to ClassicInspectorInit the same normal-state-only rounded skin that
     * PhoneBackgroundInit builds.
     */
    private final class ClassicBackgroundInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final ClassicInspector classicInspector = (ClassicInspector)control;
            classicInspector.fontStyle = WidgetSkins.this.getMediumFontStyle();
            classicInspector.smallFontStyle = WidgetSkins.this.getSmallFontStyle();
            classicInspector.temperatureFontStyle = WidgetSkins.this.getTemperatureFontStyle();
            final NineSliceSprite sprite = new NineSliceSprite(roundRect);
            final HighlightSkin highlightSkin = new HighlightSkin((DisplayObject)sprite);
            highlightSkin.setAlphaKey("backgroundAlpha");
            highlightSkin.setColorKey("backgroundColor");
            highlightSkin.name = "skin";
            classicInspector.skin = (DisplayObjectContainer)highlightSkin;
        }
    }
    
    /**
     * Builds fresh skins, cursor parts and layer sizes for each TimeBar. The layer dimensions
     * depend on DeviceConfig.phoneLayout.
     */
    private final class TimeBarInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final TimeBar timeBar = (TimeBar)control;
            final NineSliceSprite todaySprite = new NineSliceSprite(roundRect);
            // Only today's segment has its right-hand corners flattened, and tomorrow's sprite is
            // left fully rounded, so where the two segments meet, only today's side is square.
            todaySprite.flattenTopRight();
            todaySprite.flattenBottomRight();
            todaySprite.flattenRight();
            final HighlightSkin todaySkin = new HighlightSkin((DisplayObject)todaySprite);
            todaySkin.name = "skin";
            todaySkin.setAlphaKey("backgroundAlpha");
            todaySkin.setColorKey("backgroundColor");
            timeBar.setTodaySkin(todaySkin);
            final NineSliceSprite tomorrowSprite = new NineSliceSprite(roundRect);
            final HighlightSkin tomorrowSkin = new HighlightSkin((DisplayObject)tomorrowSprite);
            tomorrowSkin.name = "skin";
            tomorrowSkin.setAlphaKey("backgroundAlpha");
            tomorrowSkin.setColorKey("backgroundColor");
            timeBar.setTomorrowSkin(tomorrowSkin);
            final ColorQuad separatorFill = new ColorQuad();
            final HighlightSkin separatorSkin = new HighlightSkin((DisplayObject)separatorFill);
            separatorSkin.name = "skin";
            separatorSkin.setAlphaKey("darkBackgroundAlpha");
            separatorSkin.setColorKey("darkBackgroundColor");
            timeBar.setSeparatorSkin(separatorSkin);
            // Phone defaults are set first and replaced for other layouts. At scale 1.5, phone
            // gives height 96, margin floor(37.5) = 37 and gap 6. Non-phone gives floor(127.5) =
            // 127, margin 60 and gap 6.
            float height = (float)Math.floor(64 * WidgetSkins.this.scale);
            timeBar.sideMargin = (float)Math.floor(25 * WidgetSkins.this.scale);
            timeBar.gap = (float)Math.floor(4 * WidgetSkins.this.scale);
            if (!DeviceConfig.phoneLayout) {
                height = (float)Math.floor(85 * WidgetSkins.this.scale);
                timeBar.sideMargin = (float)Math.floor(40 * WidgetSkins.this.scale);
                timeBar.gap = (float)Math.floor(4 * WidgetSkins.this.scale);
            }
            timeBar.setHeight(height);
            // The stripe is named so it can be told apart. It reuses the shared time-stripe
            // texture.
            final ThreeSliceSprite timeStripe = new ThreeSliceSprite(timeStripeRound);
            timeStripe.name = "timeStripe";
            timeBar.getTimeLayer().setStripe((SlicedSprite)timeStripe);
            // Non-phone layouts use 24 units and phones 15, e.g. 36 or 22.5 at scale 1.5. These
            // values are not floored.
            final float tallTimeLayerHeight = 24 * WidgetSkins.this.scale;
            float timeLayerHeight;
            if (DeviceConfig.phoneLayout) {
                timeLayerHeight = 15 * WidgetSkins.this.scale;
            }
            else {
                timeLayerHeight = tallTimeLayerHeight;
            }
            timeBar.getTimeLayer().setHeight(timeLayerHeight);
            final TimeBarCursor cursor = timeBar.getCursor();
            // Each TimeBar gets new shapes wrapping the four shared cursor regions. Shadow and dot
            // are cast to DisplayObjectContainer for their setters.
            cursor.setBody(new TexturedShape(WidgetSkins.this.cursor, false, 2, null));
            cursor.setShadow((DisplayObjectContainer)new TexturedShape(WidgetSkins.this.cursorShadow, false, 2, null));
            cursor.setDot((DisplayObjectContainer)new TexturedShape(WidgetSkins.this.cursorDot, false, 2, null));
            cursor.setGlow(new TexturedShape(WidgetSkins.this.cursorGlow, false, 2, null));
            final TemperatureLayer temperatureLayer = timeBar.getTemperatureLayer();
            temperatureLayer.fontStyle = WidgetSkins.this.getMediumFontStyle();
            // Phones use 21.5 units and other layouts 24, e.g. 32.25 or 36 at scale 1.5.
            float temperatureLayerHeight;
            if (DeviceConfig.phoneLayout) {
                temperatureLayerHeight = 21.5f * WidgetSkins.this.scale;
            }
            else {
                temperatureLayerHeight = 24 * WidgetSkins.this.scale;
            }
            temperatureLayer.setHeight(temperatureLayerHeight);
            timeBar.getTimeLayer().fontStyle = WidgetSkins.this.getTimeFontStyle();
        }
    }
    
    /**
     * Copies the secondary colour and panel alpha into plain fields on the panel instead of giving
     * it a skin.
     */
    private final class ForecastPanelInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final ForecastPanel forecastPanel = (ForecastPanel)control;
            forecastPanel.background = WidgetSkins.constants.getSecondaryColor();
            forecastPanel.backgroundAlpha = WidgetSkins.constants.getPanelAlpha();
        }
    }
    
    /**
     * A DayTile gets the inverted-highlight default skin and a two-part selected skin built from
     * round-tab front and inverted back textures.
     */
    private final class DayTileInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final DayTile dayTile = (DayTile)control;
            dayTile.setDefaultSkin(WidgetSkins.this.createSkinWithBackground());
            final NineSliceSprite frontSprite = new NineSliceSprite(roundTab);
            final HighlightSkin frontSkin = new HighlightSkin((DisplayObject)frontSprite);
            frontSkin.name = "front";
            frontSkin.setAlphaKey("backgroundAlpha");
            frontSkin.setColorKey("backgroundColor");
            // Pressed keys repeat the normal ones, so pressing does not change the selected front
            // tab's look. The back tab does the same with the dark keys.
            frontSkin.setPressedAlphaKey("backgroundAlpha");
            frontSkin.setPressedColorKey("backgroundColor");
            final NineSliceSprite backSprite = new NineSliceSprite(roundTabInverted);
            final HighlightSkin backSkin = new HighlightSkin((DisplayObject)backSprite);
            backSkin.name = "back";
            backSkin.setAlphaKey("darkBackgroundAlpha");
            backSkin.setColorKey("darkBackgroundColor");
            backSkin.setPressedAlphaKey("darkBackgroundAlpha");
            backSkin.setPressedColorKey("darkBackgroundColor");
            final DayTileSkin dayTileSkin = new DayTileSkin((DisplayObject)frontSkin, (DisplayObject)backSkin);
            dayTileSkin.name = "skin";
            dayTile.setSelectedSkin((DisplayObject)dayTileSkin);
            // The focused skin and focusedColor are set only when DebugLog.lite is false. In lite
            // mode this handler leaves the tile's focus look unset.
            if (!DebugLog.lite) {
                final NineSliceSprite frontFocusedSprite = new NineSliceSprite(roundTab);
                final HighlightSkin frontFocusedSkin = new HighlightSkin((DisplayObject)frontFocusedSprite);
                frontFocusedSkin.name = "frontFocusedSkin";
                frontFocusedSkin.setPressedAlphaOverride(1.0f);
                frontFocusedSkin.setColorKey("focusColor");
                frontFocusedSkin.setAlphaOverride(1.0f);
                final NineSliceSprite backFocusedSprite = new NineSliceSprite(roundTabInverted);
                final HighlightSkin backFocusedSkin = new HighlightSkin((DisplayObject)backFocusedSprite);
                backFocusedSkin.name = "backFocusedSkin";
                backFocusedSkin.setAlphaKey("darkBackgroundAlpha");
                backFocusedSkin.setColorKey("darkBackgroundColor");
                final DayTileSkin focusedDayTileSkin = new DayTileSkin((DisplayObject)frontFocusedSkin, (DisplayObject)backFocusedSkin);
                focusedDayTileSkin.name = "skin";
                dayTile.setFocusedSkin((DisplayObject)focusedDayTileSkin);
                dayTile.focusedColor = 16777215;
            }
            dayTile.smallFontStyle = WidgetSkins.this.getSmallFontStyle();
            dayTile.mediumFontStyle = WidgetSkins.this.getMediumFontStyle();
        }
    }
    
    /**
     * A separator gets the inverted-highlight default skin and, when selected, the tinted fill in
     * primaryColor at panelAlpha.
     */
    private final class DayTileSeparatorInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            final DayTileSeparator dayTileSeparator = (DayTileSeparator)control;
            dayTileSeparator.setDefaultSkin(WidgetSkins.this.createSkinWithBackground());
            dayTileSeparator.selectedSkin = (DisplayObject)WidgetSkins.this.createSeparatorFill();
        }
    }
    
    private final class WeatherStatePanelInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            ((WeatherStatePanel)control).setDefaultSkin(WidgetSkins.this.createBackgroundSkin());
        }
    }
    
    /**
     * Registered for ForecastVisibilityController and WallpaperWidget, but casts to
     * LandscapePanel, then sets the rounded background.
     */
    private final class PanelDefaultSkinInit extends Handler
    {
        @Override
        public void handle(final Control control) {
            ((LandscapePanel)control).setDefaultSkin(WidgetSkins.this.createBackgroundSkin());
        }
    }

    public TextFormat getTimeFontStyle() {
        return timeFontStyle;
    }

    /**
     * Also passes the value to the inherited setFirstSlot, so the field and the slot are assigned
     * together. Each setter below pairs its style with the next numbered slot in the same way.
     */
    public void setTimeFontStyle(TextFormat value) {
        timeFontStyle = value;
        setFirstSlot(value);
    }

    public TextFormat getMediumFontStyle() {
        return mediumFontStyle;
    }

    public void setMediumFontStyle(TextFormat value) {
        mediumFontStyle = value;
        setSecondSlot(value);
    }

    public TextFormat getTemperatureFontStyle() {
        return temperatureFontStyle;
    }

    public void setTemperatureFontStyle(TextFormat value) {
        temperatureFontStyle = value;
        setThirdSlot(value);
    }

    public TextFormat getWindFontStyle() {
        return windFontStyle;
    }

    public void setWindFontStyle(TextFormat value) {
        windFontStyle = value;
        setFourthSlot(value);
    }

    public TextFormat getSmallFontStyle() {
        return smallFontStyle;
    }

    public void setSmallFontStyle(TextFormat value) {
        smallFontStyle = value;
        setFifthSlot(value);
    }

    /**
     * Sixth slot. The date style has no getter, so this slot is the only place the format is
     * handed on.
     */
    public void setDateFontStyle(TextFormat value) {
        dateFontStyle = value;
        setSixthSlot(value);
    }

    /**
     * Returns the shared sliced texture itself, not a copy, so changes through it affect every
     * live button built afterwards.
     */
    public ThreeSliceTexture getLiveButtonUp() {
        return liveButtonUp;
    }
}
