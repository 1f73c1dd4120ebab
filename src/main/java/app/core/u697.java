package app.core;

/**
 * A field type.
 */
public class u697 {
    private static final u697 YEAR_OF_ERA = new u697();

    /** Year of era. */
    static u697 ᐨ() {
        return YEAR_OF_ERA;
    }

    public static final class if_ extends u697 {
    }
}
