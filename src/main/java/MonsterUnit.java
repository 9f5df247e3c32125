public class MonsterUnit extends BattleUnit {

    // Body actions drawn without the equipment layer (see Animation)
    public static final byte[] bareActions = new byte[]{
        4, 5
    };
    public static final byte[][] layerTableA = {
        {2, 1}
    };
    public static final byte[][] layerTableB = {
        {0, 1}
    };

    public MonsterUnit(byte playerIndex) {
        super(playerIndex, bareActions, layerTableA, layerTableB);
    }

    /**
     * The third member joins later in the story, so it starts inactive. A staff (weapon type 4)
     * gives stance 2: magic missiles and a mana pool of stats[3] * 10.
     */
    public int initStats() {
        active = false;
        level = 1;
        stance = 2;
        stats = GameCore.config.getInts("player2.inParaB");
        computeDerivedStats();
        computeBaseStats();
        hp = maxHp;
        mp = maxMp;
        equips = new Equipment[3];
        equips[0] = new Equipment((byte) 4, 1, false);
        equips[1] = new Equipment((byte) 9, 1, false);
        equips[2] = new Equipment((byte) 6, 1, false);
        applyEquipment();
        skillPoints = 1;
        skillLevels[0] = 1;
        skillLevels[2] = 1;
        return 1;
    }

    public byte getStance() {
        // equips[0] must be set. Weapon types 4 and 5 give stance 2; everything else is melee.
        switch (equips[0].type) {
            case 4:
            case 5:
                stance = 2;
                break;
            default:
                stance = 0;
                break;
        }
        return stance;
    }

    public int[] applyBonus(int[] bonus) {
        // Increase magic attack by 2% per level of skill 1
        bonus[2] += bonus[2] * (skillLevels[1] * 2) / 100;
        return bonus;
    }

    public int applyCombatBonus() {
        // Magic crit gets +2 per level of skill 6, resist +3 per level of skill 9. Every call adds
        // again, so it must follow applyEquipment.
        finalStats[8] += skillLevels[6] * 2;
        finalStats[4] += skillLevels[9] * 3;
        return 1;
    }

    /**
     * Mana keeps coming back during a battle, as it does on the map.
     */
    public void updateBattle() {
        // An inactive member regains no mana.
        if (active) {
            regenMana();
        }
        super.updateBattle();
    }
}
