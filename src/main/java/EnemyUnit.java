import javax.microedition.lcdui.Graphics;

/**
 * A monster in battle, built from /enemy.txt: `types` lists the type codes, `e<code>.*` holds a
 * type, `map<id>` the types met on a map and `boss<id>` the fixed enemies of a story battle.
 */
public class EnemyUnit extends Actor {

    public static String[] typeCodes;

    // 1-based index into typeCodes
    public int typeIndex;
    // The party member this enemy goes for
    public BattleUnit aimTarget;
    private String key;
    private int[] hate = new int[3];

    public EnemyUnit(byte fieldMap, byte slot) {
        TextFile t = GameCore.enemyData;
        if (typeCodes == null) {
            typeCodes = t.getStringArray("types");
        }
        String code;
        String[] boss = t.getStringArray("boss" + fieldMap);
        // A story battle uses its fixed list when the list has an entry for this slot. Otherwise a
        // random type of the map is used, or of map.default when the map has no list.
        if (!boss[0].equals("-1") && slot < boss.length) {
            code = boss[slot];
        } else {
            String[] list = t.getStringArray("map" + fieldMap);
            if (list[0].equals("-1")) {
                list = t.getStringArray("map.default");
            }
            code = list[GameCore.random(0, list.length - 1)];
        }
        // There is no break, so a code listed twice takes its last index. An unknown code leaves
        // typeIndex at 0.
        for (int i = 0; i < typeCodes.length; i++) {
            if (typeCodes[i].equals(code)) {
                typeIndex = i + 1;
            }
        }
        // key must be set before setStance, which calls loadThrowAssets.
        key = "e" + code;
        name = t.get(key + ".name");
        level = (byte) t.getInt(key + ".level");
        hp = maxHp = (short) t.getInt(key + ".hp");
        maxMp = (short) t.getInt(key + ".mp");
        // An enemy starts with half its mana.
        mp = (short) (maxMp / 2);
        int[] s = t.getInts(key + ".stats");
        baseStats = new short[10];
        finalStats = new short[10];
        // Missing stats stay 0, and numbers past the tenth are ignored.
        for (int i = 0; i < s.length && i < 10; i++) {
            baseStats[i] = finalStats[i] = (short) s[i];
        }
        x = homeX = BattleRes.enemyPositions[slot][0];
        y = homeY = BattleRes.enemyPositions[slot][1];
        setStance((byte) t.getInt(key + ".attack"));
        baseImage = Image2.load(t.get(key + ".png"));
        bodyAnim = new Animation(t.get(key + ".ani"));
        bodyAnim.play(0, x, y);
        // This runs after the body and missile animations are loaded, since pickHitFrames reads
        // them.
        pickHitFrames();
        // Enemies do not all start from an empty gauge
        actionGauge = GameCore.random(0, 3000);
        aimTarget = pickTarget();
    }

    public void loadThrowAssets() {
        String[] strs = GameCore.enemyData.getStringArray(key + ".throw");
        // A throw needs an animation, an image and a speed; fewer entries mean no missile.
        if (strs.length > 2) {
            missileAnim = new Animation(strs[0]);
            missileImg = Image2.load(strs[1]);
            missileSpeed = Integer.parseInt(strs[2]);
        }
    }

    /**
     * The living active party member with the most hate, or a random one when nobody has hurt
     * this enemy yet. Null once the whole party is down.
     */
    private BattleUnit pickTarget() {
        int best = -1;
        int count = 0;
        for (int i = 0; i < GameCore.party.length; i++) {
            if (GameCore.party[i].active && GameCore.party[i].hp > 0) {
                count++;
                // The comparison is strict, so on equal hate the lowest party index is kept.
                if (best == -1 || hate[i] > hate[best]) {
                    best = i;
                }
            }
        }
        if (best == -1) {
            return null;
        }
        if (hate[best] == 0) {
            // Picks the n-th living active member, counting from 1.
            int n = GameCore.random(1, count);
            for (int i = 0; i < GameCore.party.length; i++) {
                if (GameCore.party[i].active && GameCore.party[i].hp > 0 && --n == 0) {
                    best = i;
                    break;
                }
            }
        }
        return GameCore.party[best];
    }

    private boolean aimIsValid() {
        return aimTarget != null && aimTarget.hp > 0 && aimTarget.active;
    }

    /**
     * Hate grows with the damage taken; the enemy turns on whoever has hurt it most.
     */
    public void onDamaged(int damage, Actor attacker) {
        // The attacker must be a party member, since its playerIndex indexes hate.
        hate[((BattleUnit) attacker).playerIndex] += damage;
        aimTarget = pickTarget();
    }

    /**
     * The enemy's turn: a skill (`e<code>.skill` = class, slot, level, chance) when the roll and
     * its mana allow, otherwise an attack on its aim. Always sets the next battle state.
     */
    public void think() {
        if (!aimIsValid()) {
            BattleUnit a = pickTarget();
            // With no living member left, the turn ends and the battle goes back to counting
            // turns.
            if (a == null) {
                BattleRes.setState((byte) 1);
                return;
            }
            aimTarget = a;
        }
        BattleRes.targets = new Actor[6];
        int[] sk = GameCore.enemyData.getInts(key + ".skill");
        // sk[3] is the chance in percent. A skill the enemy cannot pay for falls back to a plain
        // attack.
        if (sk.length > 3 && GameCore.random(0, 99) < sk[3]) {
            SkillEntry entry = new SkillEntry(this, (byte) sk[0], sk[1], sk[2]);
            if (mp >= entry.cost) {
                // Target types 5 and 7 take every living active member.
                if (entry.targetType == 5 || entry.targetType == 7) {
                    int n = 0;
                    for (int i = 0; i < GameCore.party.length; i++) {
                        if (GameCore.party[i].active && GameCore.party[i].hp > 0) {
                            BattleRes.targets[n++] = GameCore.party[i];
                        }
                    }
                } else {
                    BattleRes.targets[0] = aimTarget;
                }
                BattleRes.setSelectedSkill(entry);
                // A delayed skill sends the battle back to counting turns and fires when this
                // gauge fills again.
                if (entry.delay > 0) {
                    BattleRes.setState((byte) 1);
                    delaySkill(entry, entry.delay, BattleRes.targets);
                } else {
                    BattleRes.setState((byte) 17);
                }
                return;
            }
        }
        BattleRes.targets[0] = aimTarget;
        BattleRes.setState((byte) 11);
    }

    /**
     * Battle frame: shared work, the body animation, and the next pose once one ends. A dying
     * or dead enemy keeps the corpse pose 5.
     */
    public void tick() {
        updateBattle();
        if (deathState == 0 && hp > 0 && !aimIsValid()) {
            BattleUnit a = pickTarget();
            if (a != null) {
                aimTarget = a;
            }
        }
        bodyAnim.update();
        if (bodyAnim.action == -1) {
            if (deathState > 0) {
                bodyAnim.play(5, x, y);
            } else if (pendingSkill != null || (BattleRes.state == 17 && this == BattleRes.currentActor)) {
                bodyAnim.play(2, x, y);
            } else {
                bodyAnim.play(0, x, y);
            }
        }
    }

    public void drawBattle(Graphics g) {
        if (deathState < 2) {
            GameCore.drawShadow(g, x, y);
        }
        drawFigure(g);
    }

    /**
     * Timeline icon: cell 3 + `e<code>.head` of /battleHead.png. Dead enemies leave the line.
     */
    public void drawHead(Graphics g, int startX, int startY) {
        if (deathState == 2) {
            return;
        }
        if (BattleRes.headImage == null) {
            BattleRes.headImage = Image2.load("/battleHead.png");
        }
        // Cells are 12 pixels wide and laid out in one row.
        int cell = 3 + GameCore.enemyData.getInt(key + ".head");
        g.setClip(startX, startY, 12, 12);
        g.drawImage(BattleRes.headImage.image, startX - cell * 12, startY, 0);
    }

    public void releaseResources() {
        super.releaseResources();
        bodyAnim = null;
        castAnim = null;
        baseImage = Image2.release(baseImage);
    }
}
