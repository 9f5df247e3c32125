/**
 * The lead character (kuafu): a melee fighter in battle, and the unit the player walks on the
 * map. Stepping onto an exit tile changes the map.
 */
public class HeroUnit extends BattleUnit {

    // Body actions drawn without the equipment layer (see Animation)
    public static final byte[] bareActions = new byte[]{
        5
    };
    public static final byte[][] layerTableA = {
        {2, 1}
    };
    public static final byte[][] layerTableB = {
        {0, 1}
    };

    private static final String[] exitNames = {"up", "down", "left", "right"};

    // The tile last checked for an exit; the arrival tile counts as checked.
    private int checkedX = -1, checkedY = -1;

    public HeroUnit(byte playerIndex) {
        super(playerIndex, bareActions, layerTableA, layerTableB);
    }

    /**
     * The starting sword (weapon type 0) gives stance 0: melee with a pool of 100.
     */
    public int initStats() {
        active = true;
        level = 1;
        stance = 0;
        stats = GameCore.config.getInts("player0.inParaB");
        computeDerivedStats();
        computeBaseStats();
        hp = maxHp;
        mp = 0;
        equips = new Equipment[3];
        equips[0] = new Equipment((byte) 0, 1, false);
        equips[1] = new Equipment((byte) 7, 1, false);
        equips[2] = new Equipment((byte) 6, 1, false);
        applyEquipment();
        skillPoints = 1;
        skillLevels[0] = 1;
        return 1;
    }

    public byte getStance() {
        // Both hero weapons (types 0 and 1) fight in melee.
        stance = 0;
        return stance;
    }

    public int[] applyBonus(int[] bonus) {
        // Increase the second stat by 2% per level of skill 11
        bonus[1] += bonus[1] * (skillLevels[11] * 2) / 100;
        return bonus;
    }

    public int applyCombatBonus() {
        // finalStats[0] grows by a percentage, while [7] and [9] get a flat +2 per level. Every
        // call adds again, so it must follow applyEquipment.
        int percent = skillLevels[1] * 2;
        // Example: 200 with skill 1 at level 5 (10%) becomes 220.
        finalStats[0] += finalStats[0] * percent / 100;

        percent = skillLevels[6] * 2;
        finalStats[7] += percent;

        percent = skillLevels[9] * 2;
        finalStats[9] += percent;
        return 1;
    }

    public void setPosition(byte x, byte y, byte direction) {
        super.setPosition(x, y, direction);
        // Marking the arrival tile as checked keeps the hero from leaving at once through an exit
        // tile it was placed on.
        checkedX = x;
        checkedY = y;
    }

    /**
     * Map input: a pressed arrow starts walking that way.
     */
    public void handleInput() {
        readKeyDirection();
    }

    /**
     * Map step: a released arrow stops the hero facing that way; on reaching a new tile its
     * exits are checked.
     */
    public void updateAction() {
        readReleasedDirection();
        // Map pixels to tiles: 16 pixels a tile, so worldX 40 is tile column 2.
        int tx = worldX / 16, ty = worldY / 16;
        // Exits are checked once per tile: only when the hero stands exactly on its target and the
        // tile differs from the last one checked.
        if (worldX != targetX || worldY != targetY || (tx == checkedX && ty == checkedY)) {
            return;
        }
        checkedX = tx;
        checkedY = ty;
        byte map = MapState.mapId;
        if (MapState.exitPoints != null) {
            for (int d = 0; d < 4; d++) {
                if (MapState.exitPoints[d][0] != tx || MapState.exitPoints[d][1] != ty) {
                    continue;
                }
                int[] to = GameCore.plotData.getInts("map" + map + "." + exitNames[d]);
                if (to.length > 1) {
                    // Several targets: the world map, on the tile where this map sits
                    int[] at = GameCore.plotData.getInts("map" + map + ".enter");
                    Game.openScene(7, map, 7, 0, at[0], at[1]);
                    return;
                } else if (to[0] != -1) {
                    // Arrive on the opposite side: up 0 <-> down 1, left 2 <-> right 3
                    Game.openScene(7, map, 7, to[0], d ^ 1);
                    return;
                }
            }
        }
        // On the world map (map 0), stepping on another map's enter tile opens that map at entry
        // 4.
        if (map == 0) {
            // Starts at 1 so the world map never matches itself; maps are bounded by the size of
            // monsterData.
            for (int t = 1; t < MapState.monsterData.length; t++) {
                int[] at = GameCore.plotData.getInts("map" + t + ".enter");
                if (at.length > 1 && at[0] == tx && at[1] == ty) {
                    Game.openScene(7, 0, 7, t, 4);
                    return;
                }
            }
        }
    }

    public void update() {
        // Outside free walking (talks, payment) the hero stops, still facing the same way.
        if (TacticScene.state != TacticScene.NORMAL && direction >= 1 && direction <= 4) {
            direction += 4;
        }
        super.update();
    }
}
