package yo.alarm;

/**
 * The host's alarm clock registry.
 */
public class AlarmManager2 extends AlarmsRegistry {
}
