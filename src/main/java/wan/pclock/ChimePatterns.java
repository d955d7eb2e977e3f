/*
 * Holds fourteen fixed long sequences in chimeDurations and a fourteen-entry chimeFlags array, and
 * the two are matched by index. Rows 0-3, 4-7 and 8-11 form three groups whose rows grow one, two,
 * three and five base units long. Rows 12 and 13 are two short extra rows. The flag is 0 for the
 * last row of each group (indices 3, 7 and 11) and -1 for every other row.
 */
package wan.pclock;

public class ChimePatterns {
    static long[][] chimeDurations;

    static {
        ChimePatterns.chimeDurations = new long[][]{{400L, 200L, 200L, 200L, 200L, 200L}, {400L, 200L, 200L, 200L, 200L, 200L, 400L, 200L, 200L, 200L, 200L, 200L}, {400L, 200L, 200L, 200L, 200L, 200L, 400L, 200L, 200L, 200L, 200L, 200L, 400L, 200L, 200L, 200L, 200L, 200L}, {400L, 200L, 200L, 200L, 200L, 200L, 400L, 200L, 200L, 200L, 200L, 200L, 400L, 200L, 200L, 200L, 200L, 200L, 400L, 200L, 200L, 200L, 200L, 200L, 400L, 200L, 200L, 200L, 200L, 200L}, {400L, 600L}, {400L, 600L, 200L, 600L}, {400L, 600L, 200L, 600L, 200L, 600L}, {400L, 600L, 200L, 600L, 200L, 600L, 200L, 600L, 200L, 600L}, {400L, 200L, 200L, 600L}, {400L, 200L, 200L, 600L, 400L, 200L, 200L, 600L}, {400L, 200L, 200L, 600L, 400L, 200L, 200L, 600L, 400L, 200L, 200L, 600L}, {400L, 200L, 200L, 600L, 400L, 200L, 200L, 600L, 400L, 200L, 200L, 600L, 400L, 200L, 200L, 600L, 400L, 200L, 200L, 600L}, {400L, 200L, 200L, 200L}, {400L, 200L}};
    }
    static int[] chimeFlags = {-1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, 0, -1, -1};
}
