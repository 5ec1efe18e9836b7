public final class AnimationIds {

    public static int[] idleAnimationIds;
    public static final int[] idleFrameIds;
    public static final int[] jumpFrameIds;
    public static final int[] fallFrameIds;
    public static final int[] hurtFrameIds;
    public static boolean enabled;  

    static {
        byte[] animationStates = {6, 7, 5, 8, -1};
        byte[] tierStatusIds = {9, 11, 10, 14, -1};
        int[] stateImageIds = {-1, -1, -1, -1, -1};
        int[] tierImageIds = {-1, -1, -1, -1, -1};
        // This list holds the six idle ids repeated four times, 24 entries in all.
        idleAnimationIds = new int[]{65602, 65603, 65604, 65605, 65606, 65607, 65602, 65603, 65604, 65605, 65606, 65607,
                65602, 65603, 65604, 65605, 65606, 65607, 65602, 65603, 65604, 65605, 65606, 65607};
        idleFrameIds = new int[]{65602, 65603, 65604, 65605, 65606, 65607};
        jumpFrameIds = new int[]{65608, 65609, 65610, 65611, 65612, 65613};
        fallFrameIds = new int[]{65614, 65615, 65616, 65617, 65618, 65619};
        hurtFrameIds = new int[]{65620, 131072, 131073, 131074, 131075, 131076};
    }

    /**
     * Returns the highest tier whose threshold the value reaches, checking from tier 4 down. This
     * only works if tierThresholds is in ascending order.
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
