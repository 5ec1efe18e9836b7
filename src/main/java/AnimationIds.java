/**
 * Holds static tables of name ids and a flag, and maps a value to a tier from 0 to 4. The 24-entry
 * level list repeats group A, and groups B to D hold six ids each. getTier compares the value with
 * GameState.tierThresholds from the top index down and may call GameState.applyTier before
 * returning the tier.
 */
public final class AnimationIds {

    public static int[] levelNameIds;
    public static final int[] groupANameIds;
    public static final int[] groupBNameIds;
    public static final int[] groupCNameIds;
    public static final int[] groupDNameIds;
    public static boolean enabled;

    static {
        // This list holds the six level name ids repeated four times, 24 entries in all.
        levelNameIds = new int[]{65602, 65603, 65604, 65605, 65606, 65607, 65602, 65603, 65604, 65605, 65606, 65607,
                65602, 65603, 65604, 65605, 65606, 65607, 65602, 65603, 65604, 65605, 65606, 65607};
        groupANameIds = new int[]{65602, 65603, 65604, 65605, 65606, 65607};
        groupBNameIds = new int[]{65608, 65609, 65610, 65611, 65612, 65613};
        groupCNameIds = new int[]{65614, 65615, 65616, 65617, 65618, 65619};
        groupDNameIds = new int[]{65620, 131072, 131073, 131074, 131075, 131076};
    }

    /**
     * The first threshold the value reaches, checked from index 4 down to 1, picks the tier, and
     * being equal counts as reaching it. Index 0 is never read, and anything below index 1 gives
     * 0. If indexes 1 to 4 held 10, 20, 30 and 40, a value of 25 fails 40 and 30, passes 20 and
     * returns 2. getTier itself never assigns GameState.world.
     */
    public static int getTier(int value) {
        byte result;
        if (value >= GameState.tierThresholds[4]) {
            result = 4;
            // applyTier runs whenever the result differs from GameState.world, so calling this
            // again for the same tier does nothing more.
            if (GameState.world != result) {
                GameState.applyTier();
            }

            return result;
        } else if (value >= GameState.tierThresholds[3]) {
            result = 3;
            if (GameState.world != result) {
                GameState.applyTier();
            }

            return result;
        } else if (value >= GameState.tierThresholds[2]) {
            result = 2;
            if (GameState.world != result) {
                GameState.applyTier();
            }

            return result;
        } else if (value >= GameState.tierThresholds[1]) {
            result = 1;
            if (GameState.world != result) {
                GameState.applyTier();
            }

            return result;
        } else {
            result = 0;
            if (GameState.world != result) {
                GameState.applyTier();
            }

            return result;
        }
    }
}
