/**
 * Holds the setup for one party unit. It supplies fixed battle animation tables and a start that
 * reads stats from config and equips three set items. It takes its stance from the type in
 * equipment slot 0 and adds skill-based boosts to equipment bonuses and combat stats.
 */
public class ArcherUnit extends BattleUnit {

    public static final byte[] bareActions = new byte[]{
        1, 5, 6, 7, 25
    };
    public static final byte[][] layerTableA = {
        {2, 1}
    };
    public static final byte[][] layerTableB = {
        {0, 1}
    };

    public ArcherUnit(byte playerIndex) {
        super(playerIndex, bareActions, layerTableA, layerTableB);
        this.playerIndex = 1;
    }

    public int initStats() {
        active = true;
        level = 1;
        stance = 1;
        stats = GameCore.config.getInts("player1.inParaB");
        // Derived stats use the level and stance set just above, and hp and mp start full before
        // equipment is added.
        computeDerivedStats();
        computeBaseStats();
        hp = maxHp;
        mp = maxMp;
        equips = new Equipment[3];
        equips[0] = new Equipment((byte) 3, 1, false);
        equips[1] = new Equipment((byte) 8, 1, false);
        equips[2] = new Equipment((byte) 6, 1, false);
        applyEquipment();
        skillPoints = 1;
        skillLevels[2] = 1;
        return 1;
    }

    public byte getStance() {
        switch (equips[0].type) {
            case 3:
                stance = 1;
                break;
            default:
                stance = 0;
                break;
        }
        return stance;
    }

    public int[] applyBonus(int[] bonus) {
        // Increase the first stat by 2% per level of skill 11
        bonus[0] += bonus[0] * (skillLevels[11] * 2) / 100;
        return bonus;
    }

    public int applyCombatBonus() {
        int percent = skillLevels[1] * 2;
        // Skill 1 scales stat 5 by 2% per level, so level 3 turns 50 into 50 + 50*6/100 = 53.
        // Skills 6 and 9 add a flat 2 points per level.
        finalStats[5] += finalStats[5] * percent / 100;

        percent = skillLevels[6] * 2;
        finalStats[7] += percent;

        percent = skillLevels[9] * 2;
        finalStats[6] += percent;
        return 1;
    }
}
