import java.util.Random;

public final class GameState {
    private int menuIndex;
    private int lastKey = -1;
    private int frameTick;
    private int state;
    private TextLayout form;
    private static Random random = new Random();
    private BitmapFont tempMap;
    private static int bestLevel;
    private String[] itemLabels;
    private String titleText;
    private String footerText;
    private String caption;
    private String hintText;
    private String footerText2;
    private String nameText;
    private String label;
    private String messageText;
    private String bestPrefix;
    private String recordPrefix;
    private String bonusLabel;
    private String failMessage;
    private String helpText;
    public static boolean autoPlay;
    private int animTimer;
    private int cursorRow;
    public static int difficulty;
    public static int levelIndex;
    private static int animFrame;
    private static int[] bestCounts = new int[5];
    private static int[][] counters = new int[5][2];
    private static int[][] bestScores2;
    private int bonusCounter;
    /**
     * Indexed by difficulty, like bestCounts and counters, so difficulty must stay within 0..4.
     */
    private static int[] TRANSITION_CONFIG = { 1966082, -1, -1, -1, -1 };
    private boolean demoMode;
    private static int currentBonus;
    private int bonusScore;
    private int cursorW;
    private BitmapFont commandSet;
    private String footerText3;
    private int animTarget;
    private int bonusCount2;

    // Builds the message or summary for the pending state, then clears it
    private void refreshScreen()
    {
        // One-based level number for display; animFrame 0 shows as "1/".
        int levelLabel = animFrame + 1;

        switch (state) {

            case 0:
                closeMenu();
                break;

            case 1: {

                if (autoPlay) {
                    showMessage(footerText2 + bestLevel);
                } else {
                    // In demo mode the best-score line is omitted.
                    String s = "\\n" + nameText + bestScores2[levelIndex][animFrame];
                    showMessage(label + levelLabel + "/" + levelLayout[levelIndex].length +
                            ((demoMode) ? "" : s) + "\\n" + footerText3);
                }

            } break;

            case 2:

                showMessage(messageText);

                break;

            case 3: {

                if (autoPlay) {

                    String result = bestPrefix + currentBonus;
                    // A tie keeps the existing record and is not saved.
                    if (currentBonus <= bestLevel) {
                        result = recordPrefix + currentBonus + nameText + bestLevel;
                    } else {
                        // new best total
                        bestLevel = currentBonus;
                        saveProgress();
                    }
                    showMessage(bonusLabel + result);
                } else {
                    showMessage(failMessage);
                }

            } break;

            case 4: {

                // The level is reset before the message is built, so bestScores2 is read after
                // initLevel.
                initLevel(true);
                String s = nameText + bestScores2[levelIndex][animFrame];
                showMessage(label + levelLabel + "/" + levelLayout[levelIndex].length +
                        ((demoMode) ? "" : s) + "\\n" + footerText3);

            } break;

            case 5:
                showMessage(helpText);
                break;

            case 6:

                if (!demoMode) {
                    form = new TextLayout();

                    boolean selectedBest = animTarget == TRANSITION_CONFIG[difficulty];

                    // Must equal the number of addItem calls below: 2 in the best branch, 4 plus 2
                    // in the other.
                    int itemcount = selectedBest ? 2 : 6;

                    form.configure(1, itemcount, 3);

                    form.setCommands(commandSet, commandSet, commandSet);

                    form.addTitle(itemLabels[0], null, 3);

                    int order = 0;

                    if (selectedBest) {
                        form.addItem(order++, 1, caption, null, 0);

                        form.addItem(order++, 1, hintText + " " + bestCounts[difficulty], null, 0);

                    } else {
                        form.addItem(order++, 1, DeviceUtil.format(itemLabels[1], new String[]{ "" + bonusScore }), null, 0);
                        form.addItem(order++, 1, DeviceUtil.format(itemLabels[2], new String[]{ "" + cursorW }), null, 0);
                        form.addItem(order++, 1, DeviceUtil.format(itemLabels[3], new String[]{ "" + bonusCounter }), null, 0);
                        form.addItem(order++, 1, itemLabels[5] + Integer.toString(currentBonus), null, 0);

                        // The best-count line appears only when counters[difficulty] matches this
                        // level index and the just-finished frame.
                        if (bestCounts[difficulty] > 0 && counters[difficulty][0] == levelIndex && counters[difficulty][1] == (animFrame - 1)) {
                            form.addItem(order++, 1, hintText + " " + Integer.toString(bestCounts[difficulty]), null, 0);
                            form.addItem(order++, 1, DeviceUtil.format(itemLabels[4], new String[]{"" + bonusCount2}), null, 0);

                        } else {
                            form.addItem(order++, 1, DeviceUtil.format(itemLabels[4], new String[]{"" + bonusCount2}), null, 0);
                        }

                    }

                    int w =  DeviceUtil.getScreenWidth();
                    int h =  DeviceUtil.getScreenHeight();

                    // Sizes the form to 80% of width and 90% of height less 20; for a 240x320
                    // screen that gives 192 by 268.
                    int W = 8 * w / 10;
                    int H = 9 * h / 10;
                    int totalHeight = form.fit(W, H - 20);
                    form.setPosition(W, totalHeight);
                }
                break;

            case 7:
                showMessage(titleText);
                break;

            case 8:
                showMessage(footerText);
                break;

            case 9:

                // No result is shown in demo mode or when the best transition was selected.
                if (!demoMode && animTarget != TRANSITION_CONFIG[difficulty]) {

                    String result = bestPrefix + currentBonus;

                    // animFrame - 1 is the level just completed, so animFrame must be at least 1
                    // here. A score equal to the stored best is not recorded.
                    if (currentBonus > bestScores2[levelIndex][animFrame - 1] && animTarget != TRANSITION_CONFIG[difficulty]) {

                        // new best for this level
                        bestScores2[levelIndex][animFrame - 1] = currentBonus;

                        saveProgress();
                    } else {
                        result = recordPrefix + currentBonus + nameText + bestScores2[levelIndex][animFrame - 1];
                    }

                    showMessage(result);
                }

                break;

            default:
                break;
        }

        // Remembers which state was just handled; setting state to -1 makes the next call fall
        // through to default, so each screen is built only once per state change.
        frameTick = state;
        state = -1;
        clearInput();
    }

}
