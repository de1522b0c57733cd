/**
 * Language loading, the town's life on the map (time, money, visitors, events)
 * and the effects drawn over units and structures.
 */
final class EffectPainter extends GameData {

    // ---- language ----

    // Loads the texts of a language and the UI string arrays. All languages share one
    // text set in the archive, so languageOffset stays 0.
    static void prepare(int language) {
        languageOffset = 0;
        menuLabels = readStringArray(900);
        labels = readStringArray(901);
        if (Nory.gmgUrl == null) {
            // without a "more games" address the entry is left out and Exit moves up
            String[] shown = new String[labels.length - 1];
            System.arraycopy(labels, 0, shown, 0, 5);
            System.arraycopy(labels, 6, shown, 5, labels.length - 6);
            labels = shown;
        }
        fontSize = labels.length;
        textLinesA = readStringArray(902);
        textLinesB = readStringArray(903);
        textLinesC = readStringArray(904);
        commandLabelsA = readStringArray(905);
        commandLabelsB = readStringArray(906);
        commandLabelsC = readStringArray(907);
        commandLabelsD = readStringArray(908);
        commandLabelsE = readStringArray(909);
        commandLabelsF = readStringArray(910);
        commandLabelsG = readStringArray(911);
        textTableA = readStringArray(912);
        textTableB = readStringArray(913);
        textTableC = readStringArray(914);
        textTableD = readStringArray(915);
        hintStrings = readStringArray(916);
        bossNames = readStringArray(917);
        threatLabels = readStringArray(918);
        rankTitles = readStringArray(919);
        soundNames = readStringArray(920);
        stringArrayA = readStringArray(921);
    }

    // The language picked on the language list.
    static void applyChoice(int language) {
        selectedCharacter = language;
        prepare(language);
    }

    static byte nextChoice() {
        return 0;
    }

    // The town picture of the loaded map set (map 0 from start-up on): its 49 pieces, 7 to a row,
    // with the picture's top-left corner at x, y. The help page of the characters shows, through
    // its clip, the middle of the 350 pixel wide town behind them.
    static void draw(int x, int y) {
        int left = x;
        for (int i = 0; i < spriteImages.length; i++) {
            if (i > 0 && i % 7 == 0) {
                x = left;
                y += spriteImages[i - 7].getHeight();
            }
            drawImage(spriteImages[i], x, y);
            x += spriteImages[i].getWidth();
        }
    }

    // ---- the town on the map ----

    static void resetGame() {
    }

    static void updateTiles() {
    }

    static void drawEffectLayer(int layer) {
    }

    static void drawWeather(byte level) {
    }

    static void tickEffects() {
    }

    // ---- units and structures ----

    static void setUnitState(byte unit, byte state) {
    }

    static void setBuildingState(byte building, byte state) {
    }

    static void unitEffect(byte unit, byte kind) {
    }

    static void buildingEffect(byte building, byte kind) {
    }

    static void applyCellEffect(byte cell) {
    }

    static void applyPlainEffect(byte unit) {
    }

    static void applyMeterEffect(byte unit) {
    }

    static void applyTimedEffect(byte unit) {
    }

    static void applyPulseEffect(byte unit) {
    }

    static void applyHeatEffect(byte unit) {
    }

    static void applyStageEffect(byte unit, byte kind) {
    }

    static void applyStructureStageEffect(byte building, byte kind) {
    }

    static void showAt(byte row, byte col, byte type) {
    }

    static void spawnEffectAt(int col, int row, byte kind, byte count, byte delay) {
    }

    static void drawStatusCost(byte item) {
    }

    static boolean isAvailable(int price) {
        return true;
    }
}
