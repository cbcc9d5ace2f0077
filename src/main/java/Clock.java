/**
 * Splits the current time since the epoch into UTC seconds, minutes and hours of the day.
 * updateClock must run before the getters, which return the values from the last update. For
 * example, 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds.
 */
public final class Clock
{

    public static long seconds = 0L;
    public static long minutes = 0L;
    public static long hours;

    public static final void updateClock() {
       computeTime(System.currentTimeMillis());
    }

    private static void computeTime(final long millis) {
        final long totalSeconds = millis / 1000L;
        Clock.seconds = totalSeconds % 60L;
        final long totalMinutes = totalSeconds / 60L;
        Clock.minutes = totalMinutes % 60L;
        Clock.hours = totalMinutes / 60L % 24L;
    }

    public static final long getSeconds() {
        return Clock.seconds;
    }

    public static final long getMinutes() {
        return Clock.minutes;
    }

    public static final long getHours() {
        return Clock.hours;
    }

    static {
        Clock.hours = 0L;
    }
}
