package yo.activity.launch;

/**
 * What Intents.createLauncher() hands to the settings screen when a subscription can be managed;
 * the settings screen only tests it for null.
 */
public class UnitsSettingsSnapshot {
}
