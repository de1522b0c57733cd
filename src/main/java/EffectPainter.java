/**
 * Language loading, the town's life on the map (time, money, visitors, events)
 * and the effects drawn over units and structures.
 */
final class EffectPainter extends GameData {

    // ---- language ----

    static void prepare(int language) {
    }

    static void applyChoice(int language) {
    }

    static byte nextChoice() {
        return 0;
    }

    static void draw(int x, int y) {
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
