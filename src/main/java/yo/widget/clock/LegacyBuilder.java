package yo.widget.clock;

/**
 * Builder of the clock widget before API 17 (no TextClock there).
 */
class LegacyBuilder {
}
