package yo.widget.clock;

/**
 * Layout state of the clock widget before API 17 (no TextClock there).
 */
class LegacyLayout {
}
