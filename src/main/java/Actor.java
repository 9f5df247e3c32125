import javax.microedition.lcdui.Graphics;

// Common state of everyone on the battle field: party members and enemies
public abstract class Actor {

    public static Image2 hitImage;
    public static Image2 eyeImage;

    /**
     * Bright and dark colour of the mana/rage bar, one row per playerIndex.
     */
    public static final int[][] barColors = {
        {0xE08000, 0x703000},
        {0x3080F0, 0x184078},
        {0xB040E0, 0x582070}
    };

    public String name;
    public short hp;
    public short maxHp;
    public short hpBase;
    public short mpBase;
    // Mana for casters, rage for fighters; skills are paid from it
    public short mp;
    public short maxMp;
    public byte level = 1;
    public int exp;

    // The five attributes of a party member (from player<i>.inParaB)
    public int[] stats = new int[5];
    /**
     * Combat stats: 0 attack, 1 defence, 2 magic attack, 3 magic defence, 4 resist, 5 speed,
     * 6 dodge, 7 crit, 8 magic crit, 9 parry. baseStats is before equipment, finalStats after.
     */
    public short[] baseStats;
    public short[] finalStats;

    // 0 melee, 1 missile, 2 magic missile
    public byte stance;
    public byte attackType;

    // Turn gauge: the actor acts when it reaches 10000
    public int actionGauge;
    // 0 alive, 1 dying, 2 dead
    public byte deathState;
    public byte lastTarget = -1;

    // A delayed skill and the targets it was aimed at
    public SkillEntry pendingSkill;
    private Actor[] pendingTargets;

    public BuffEffect[] buffs = new BuffEffect[6];
    // Floating numbers: [value, age, kind]
    public short[][] damageRecords;

    public int x, y;
    public int homeX, homeY;
    public Animation bodyAnim;
    public Animation castAnim;
    public Animation missileAnim;
    public Image2 missileImg;
    public int missileX, missileY;
    public int missileStartX, missileStartY;
    public int missileSpeed;
    // Frames of the attack on which the hit lands
    public int[] hitFrames;
    public Image2 baseImage;

    public abstract void loadThrowAssets();

    public abstract void drawBattle(Graphics g);

    public abstract void drawHead(Graphics g, int x, int y);

    /**
     * The body, the casting glow and the buffs at the battle position.
     */
    public void drawFigure(Graphics g) {
        // bodyAnim and baseImage must be set. castAnim is only created in setStance, so setStance
        // has to run before the first draw.
        bodyAnim.draw(g, baseImage.image, x, y);
        if (BattleRes.castingImg != null) {
            castAnim.draw(g, BattleRes.castingImg.image, x, y);
        }
        for (int i = 0; i < buffs.length; i++) {
            if (buffs[i] != null) {
                buffs[i].draw(g);
            }
        }
    }

    /**
     * Called first when a battle is set up: the attack kind follows the stance, and everything
     * left from the last battle is cleared.
     */
    public void setStance(byte stance) {
        this.stance = stance;
        attackType = stance;
        missileAnim = null;
        missileImg = null;
        // This runs after the missile fields are cleared, so a stance without throw assets ends up
        // with no missile at all.
        loadThrowAssets();
        if (castAnim == null) {
            castAnim = new Animation("casting.ani");
        }
        actionGauge = 0;
        // A dead unit keeps its death state; only a living one is set back to alive.
        if (hp > 0) {
            deathState = 0;
        }
        lastTarget = -1;
        pendingSkill = null;
        pendingTargets = null;
        // Fresh arrays drop the buffs and floating numbers of the last battle. Ten records of
        // [value, age, kind] are kept.
        buffs = new BuffEffect[6];
        damageRecords = new short[10][3];
    }

    /**
     * Takes the hit frames from the .ani data: body action 1 (6 for an archer's melee) or the
     * missile's impact action 2.
     */
    public void pickHitFrames() {
        Animation a = bodyAnim;
        int action = this instanceof ArcherUnit ? 6 : 1;
        if (attackType != 0) {
            a = missileAnim;
            action = 2;
        }
        // When the animation has no hit list for the action, the hit lands on frame 1 alone.
        hitFrames = new int[]{1};
        if (a != null && a.hits != null && action < a.hits.length && a.hits[action] != null) {
            hitFrames = a.hits[action];
        }
    }

    public void reloadImages() {
        baseImage = Image2.reload(baseImage);
        missileImg = Image2.reload(missileImg);
    }

    public void releaseResources() {
        for (int i = 0; i < buffs.length; i++) {
            if (buffs[i] != null) {
                buffs[i].expire();
            }
        }
        missileAnim = null;
        missileImg = null;
        pendingSkill = null;
        pendingTargets = null;
        actionGauge = 0;
    }

    /**
     * Builds the 10 combat stats from the attributes and the level; equipment and
     * passive skills are added later by applyEquipment and applyCombatBonus.
     */
    public void computeBaseStats() {
        // Worked example: str 10, agi 10 and level 5 give attack 10*14+5*6 = 170 and speed
        // 10*3+15+5/2 = 47. All divisions are integer.
        int str = stats[0], agi = stats[1], vit = stats[2], mind = stats[3], spirit = stats[4];
        baseStats = new short[]{
            (short) (str * 14 + level * 6),
            (short) (vit * 6 + str * 2 + level * 3),
            (short) (mind * 3 + level * 2),
            (short) (spirit / 2 + level / 5),
            (short) (spirit * 3 + level * 2),
            (short) (agi * 3 + 15 + level / 2),
            (short) (agi / 2),
            (short) (agi / 3 + str / 4),
            (short) (mind / 3),
            (short) (str / 3)
        };
        // A separate copy, so bonuses added to finalStats leave baseStats as it was.
        finalStats = new short[baseStats.length];
        System.arraycopy(baseStats, 0, finalStats, 0, baseStats.length);
    }

    public void clampVitals() {
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (hp < 0) {
            hp = 0;
        }
        if (mp > maxMp) {
            mp = maxMp;
        }
        if (mp < 0) {
            mp = 0;
        }
    }

    /**
     * Gauge gained per frame while turns are being counted.
     */
    public int gaugeStep() {
        int speed = finalStats[5];
        // The floor of 5 keeps every actor moving at 75 or more a frame, so any gauge fills within
        // 134 frames. Speed 47 gives 705 a frame and fills it in 15 frames.
        if (speed < 5) {
            speed = 5;
        }
        return speed * 15;
    }

    /**
     * Battle work shared by every actor, once a frame: the gauge fills while the battle counts
     * turns (state 1) and the unit is alive, and the cast, missile and buff animations move on.
     */
    public void updateBattle() {
        if (BattleRes.state == 1 && hp > 0 && deathState == 0 && actionGauge < 10000) {
            actionGauge += gaugeStep();
            // The gauge never passes 10000.
            if (actionGauge > 10000) {
                actionGauge = 10000;
            }
        }
        if (castAnim != null) {
            castAnim.update();
        }
        if (missileAnim != null) {
            missileAnim.update();
        }
        for (int i = 0; i < buffs.length; i++) {
            if (buffs[i] != null) {
                buffs[i].update();
            }
        }
        // After a dodge the unit steps back to its place
        if (this != BattleRes.currentActor && x != homeX) {
            x += x < homeX ? 2 : -2;
            if (Math.abs(x - homeX) < 2) {
                x = homeX;
            }
        }
    }

    /**
     * A dodged hit: the unit jumps away from the attacker and walks back in updateBattle.
     */
    public void beatBack() {
        // Party units jump right and everyone else jumps left, each 10 pixels from home.
        if (this instanceof BattleUnit) {
            x = homeX + 10;
        } else {
            x = homeX - 10;
        }
    }

    /**
     * Queues a skill that fires when the gauge is full again. The delay is in hundredths of a
     * turn, so 50 fires after half a turn.
     */
    public void delaySkill(SkillEntry entry, int delay, Actor[] targets) {
        pendingSkill = entry;
        pendingTargets = targets;
        // Worked example: delay 50 sets the gauge to 5000, so half a turn remains. A delay over
        // 100 is clamped to 0.
        actionGauge = 10000 - delay * 100;
        if (actionGauge < 0) {
            actionGauge = 0;
        }
    }

    public void startPendingSkill() {
        // The targets are handed over and the queue is cleared, so the pending skill starts only
        // once.
        BattleRes.setSelectedSkill(pendingSkill);
        BattleRes.targets = pendingTargets;
        pendingSkill = null;
        pendingTargets = null;
    }

    /**
     * Adds a buff, or renews one of the same type. False when every slot holds a live buff.
     */
    public boolean addBuff(byte type, Actor source, int value, int extra) {
        int slot = -1;
        // A live buff of the same type is ended first. Its stat change is taken back before the
        // new one is added, so the two never stack.
        for (int i = 0; i < buffs.length; i++) {
            if (buffs[i] != null && buffs[i].active && buffs[i].type == type) {
                buffs[i].expire();
                slot = i;
                break;
            }
        }
        // Otherwise the first empty or expired slot is taken; the loop stops as soon as slot is
        // set.
        for (int i = 0; slot == -1 && i < buffs.length; i++) {
            if (buffs[i] == null || !buffs[i].active) {
                slot = i;
            }
        }
        if (slot == -1) {
            return false;
        }
        buffs[slot] = new BuffEffect(this, type, source, value, extra);
        buffs[slot].showEffect();
        return true;
    }
}
