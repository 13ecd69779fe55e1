/**
 * Shared lookup tables: the four PLAYER arrays are parallel, one entry per index 0 to 3, and
 * several FRAME_TABLE rows share SEQUENCE_A or SEQUENCE_B by reference, so editing one of those
 * arrays changes every row that uses it.
 */
public interface LookupTables {
    int[] PLAYER_FRAME_WIDTHS = new int[]{27, 27, 40, 26};
    int[] PLAYER_FRAME_HEIGHTS = new int[]{38, 38, 40, 48};
    int[] PLAYER_ORIGIN_X = new int[]{13, 13, 20, 12};
    int[] PLAYER_ORIGIN_Y = new int[]{35, 35, 36, 44};
    byte[] SEQUENCE_A = new byte[]{0, 1, 2, 3, 2, 1};
    byte[] SEQUENCE_B = new byte[]{16, 17, 18, 17};
    byte[] SEQUENCE_C = new byte[]{19, 20};
    byte[] DIRECTION_FRAMES = new byte[]{12, 8, 4, 0};
    byte[][] FRAME_TABLE = new byte[][]{LookupTables.SEQUENCE_B, {2}, LookupTables.SEQUENCE_A, {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 2, 3, 4, 5, -1}, {5, 4, 3, 2, 1, 0, 1, 0}, {11}, {12}, LookupTables.SEQUENCE_B, {27, 28}, {25, 24, 25, 26}, {7, 8, 9, 10}, {21, 22, 23}, {12}, {0}, LookupTables.SEQUENCE_A, LookupTables.SEQUENCE_A, {0, 1, 2, 1, 0, 1, 3, 4}, {5, 6}, {13, 14, 13, 14, 13, 14, 15, 16, 17, 18, -1}};
}
