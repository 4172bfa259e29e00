/*
 * Reads and writes boolean settings by string key, with a fallback default value.
 */
package yo.skyeraser.ui.base;

public interface BooleanSettingListener {
    boolean get(String key, boolean defaultValue);

    void set(String key, boolean value);
}
