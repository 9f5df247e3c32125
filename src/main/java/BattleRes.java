/*
 * Runs one turn-based battle as a static state machine keyed on the byte state. init loads sounds,
 * animations and the background, prepares the party and creates enemies; update, handleInput and
 * paint then serve each frame, and release frees the battle's resources. setState stores a state
 * and runs its entry work, while some paths assign state directly to skip that work.
 * updateTurnOrder gives the turn to the first unit whose actionGauge reached 10000, party first;
 * attacks run approach, attack, return and follow-up buffs, skills run casting, shot, effect and
 * buffs, and both end back in state 1. update breaks in for deaths, victory and a wiped party.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static; the only instance work is the constructor recording itself in
 * instance, which init does once per battle.
 */
public class BattleRes {

    public static BattleRes instance;

    /**
     * Current phase of the battle. update, handleInput, paint and paintUi each switch on it.
     * setState runs the entry hook for the new value, but several paths write it directly (back to
     * a menu, into states 18, 21, 22 or 13 from the flight) so that no entry hook runs.
     */
    public static byte state;

    /**
     * Step inside the revive dialog: 0 shows the offer and waits for a key, 1 hands painting and
     * input to the payment handler. startRevive resets it to 0.
     */
    private static byte menuState;

    /**
     * Cursor of the command menu, kept in 0..3 by wrapping in inputCommand. Later steps read it
     * again to decide what confirming a target does and which menu the back key returns to.
     */
    private static byte commandType;  // 攻击/技能/道具/逃跑

    /**
     * Cursor for target selection. For target ranges 6 and 7 it indexes GameCore.party, for every
     * other range it indexes enemies; selectTargets builds the targets list around it.
     */
    public static byte targetIndex;

    /**
     * Index into skillIds of the highlighted skill; skillScroll is the cursor's row inside the
     * three visible rows, so skillIndex - skillScroll is the first listed skill.
     */
    private static byte skillIndex;

    private static byte skillScroll;

    /**
     * Index into GameCore.inventory of the highlighted item; itemScroll is the cursor's row inside
     * the visible list, so itemIndex - itemScroll is the first slot drawn.
     */
    private static byte itemIndex;

    private static byte itemScroll;

    /**
     * Written by paintItemMenu on every paint, so inputItemMenu uses the row count of the last
     * painted frame.
     */
    private static int itemVisibleRows;

    /**
     * Recomputed by paintPartyPanel each paint as one text line plus 24 pixels.
     */
    public static byte panelHeight;

    /**
     * x,y pixel pairs, one per party slot.
     */
    public static final int[][] partyPositions = new int[][] {
            {210, 80}, {210, 160}, {210, 240}
    };

    /**
     * Six x,y pairs. selectTargets treats index ±1 as a neighbour inside the same group of three
     * (0-2 or 3-5) and index ±3 as the matching entry of the other group.
     */
    public static final int[][] enemyPositions = new int[][] {
            {24, 72}, {24, 152}, {24, 232},
            {68, 80}, {68, 160}, {68, 240}
    };

    /**
     * Width used to centre each member's status bar in its third of the bottom panel.
     */
    public static byte barWidth = 37;

    /**
     * Map id captured at init before loadBackground runs. It sets fixed enemy counts, blocks
     * fleeing and picks the event id on leaving for maps 4, 19 and 27, and is passed back to the
     * field scene.
     */
    private static byte fieldMap;

    /**
     * Filled by createEnemies with 1 to 5 units; indices follow enemyPositions and the ±1/±3
     * neighbour rules of selectTargets.
     */
    public static EnemyUnit[] enemies;

    public static Image2 headImage;

    public static Image2 costIcon;

    /**
     * Unit whose turn is running. updateTurnOrder sets it; release clears it. Most update, init
     * and input steps dereference it without a null check, so they rely on a turn having started.
     */
    public static Actor currentActor;

    /**
     * Up to six units hit by the current action. Slot 0 is the unit under the cursor; effectAnims
     * slot i belongs to targets[i] in the per-target effect layouts.
     */
    public static Actor[] targets;

    /**
     * Point where a melee attacker stands next to its target, set by initApproach; updateApproach
     * walks to it and updateReturn walks back from it.
     */
    private static int targetX, targetY;

    private static Animation bloodLargeAnim;

    private static Image2 bloodLargeImg;

    private static Animation bloodSmallAnim;

    private static Image2 bloodSmallImg;

    /**
     * Position where the blood animations play and are drawn, 16 pixels above the last unit hit.
     */
    private static int hitX, hitY;

    private static Image2 damageSmallImg;

    private static Image2 damageBigImg;

    /**
     * Field position handed back to the field scene by leaveBattle and by fleeing.
     */
    private static int spawnX, spawnY;

    /**
     * Width of the skill menu: nine wide characters.
     */
    private static final int panelWidth = ScreenConfig.chineseCharWidth * 9;

    /**
     * skillIds, skillNames, skillCosts and skillTimes are parallel arrays rebuilt by
     * initSkillMenu; all are indexed by skillIndex.
     */
    private static byte[] skillIds;

    private static String[] skillNames;

    private static short[] skillCosts;

    private static short[] skillTimes;

    /**
     * Six slots matching targets. initSkillEffect refills it for each skill; empty slots stay null
     * and are skipped by update and paint.
     */
    private static Animation[] effectAnims = new Animation[6];

    private static Image2 skillEffectImg;

    /**
     * Experience earned per party slot in this battle: filled by initWin, added to the members by
     * initLoot and shown by paintWin.
     */
    private static short[] expGains;

    /**
     * Item generated by initLoot and shown by paintLoot; lootSlot is the inventory slot it went
     * to, or -1 when no slot was found.
     */
    private static Equipment lootItem;

    private static int lootSlot;

    /**
     * Skill being used this turn. inputSkillMenu sets it through setSelectedSkill; casting, shot,
     * effect and buff steps all read its parameters.
     */
    public static SkillEntry selectedSkill;

    public static Image2 castingImg;

    public static Animation starAnim;

    public static Image2 starImg;

    /**
     * Whether enemy aim lines are drawn; key 0 flips it in handleInput outside the revive dialog.
     */
    private static boolean showOverlay = true;

    /**
     * Left edge of a 30-pixel band that paintLink redraws in bright red; updateScroll moves it 6
     * pixels per update and wraps it.
     */
    private static int scrollX = 0;

    // 当前处于死亡处理中的角色
    private static Actor pendingActor;

    /**
     * Rows are chosen by the target's finalStats[4] / 50, clamped to 5. Each row holds five rising
     * thresholds for a roll of 0..99: up to the first gives full resist, then 75, 50, 25, and
     * above the fourth no resist. applySkillDamage interpolates between two neighbouring rows.
     */
    private static final byte[][] hitTable = {
            {0, 0, 0, 0, 100},
            {0, 2, 13, 46, 100},
            {1, 7, 31, 80, 100},
            {1, 19, 67, 93, 100},
            {11, 45, 85, 99, 100},
            {25, 80, 96, 99, 100}
    };

    /**
     * Set by resolveAttack; updateReturn passes it to initBuffing so skills can trigger on how the
     * last hit landed.
     */
    private static byte lastHitType;  // 最后一次攻击的命中类型

    private static byte pendingParam;

    /**
     * updateBuffing waits until no buff on these units has a running animation.
     */
    public static Actor[] buffTargets;  // 被buff生效的目标合集

    public static MidiPlayer battleStartBgm;

    public static MidiPlayer battleWinBgm;

    public static MidiPlayer warriorAtkSfx;

    public static MidiPlayer wizardAtkSfx;

    /**
     * Next slot of currentActor.buffs that applyTurnBuffs will examine; reset to 0 when a turn
     * starts.
     */
    private static int buffIndex;

    /**
     * Turn-start buff whose effect animation updateBuffTick waits on before looking at the next
     * slot.
     */
    private static BuffEffect currentBuff;

    /**
     * When set, a finished casting star leads through startShot; otherwise straight to the skill
     * effect.
     */
    private static boolean useShotAnim = true;

    private static Animation shotAnim;

    private static Image2 shotImg;

    /**
     * Shape of the selection for selectTargets: 0 and 1 one enemy, 2 the enemy plus ±1 and ±3
     * neighbours, 3 the enemy plus ±3, 4 the enemy plus ±1, 5 all enemies with the chosen one
     * first, 6 one party member, 7 all active members with the chosen one first.
     */
    public static byte targetRange;

    public BattleRes() {
        instance = this;
    }

    /**
     * Order matters: music and effect resources first, then the background, party and enemies,
     * then state 0 so the start prompt waits for a key, and last the fresh targets and expGains
     * arrays so nothing from an earlier battle carries over.
     */
    public static void init(int spawnX, int spawnY) {
        BattleRes.instance = new BattleRes();
        fieldMap = MapState.mapId;
        BattleRes.spawnX = spawnX;
        BattleRes.spawnY = spawnY;
        // Enemy data is loaded once and kept for later battles; startShot reads it for enemy shot
        // animations.
        if (GameCore.enemyData == null) {
            GameCore.enemyData = new TextFile("/enemy.txt");
        }
        // Players exist only when sound is on, so every play and close elsewhere sits behind the
        // same soundEnabled check.
        if (GameCore.soundEnabled) {
            battleStartBgm = new MidiPlayer("/battleStart.mid", "audio/midi", true, false);
            battleStartBgm.play();
            battleWinBgm = new MidiPlayer("/battleWin.mid", "audio/midi", true, false);
            warriorAtkSfx = new MidiPlayer("/warriorAtk.wav", "audio/x-wav", true, false);
            wizardAtkSfx = new MidiPlayer("/wizzardAtk.wav", "audio/x-wav", true, false);
        }
        bloodLargeAnim = new Animation("bloodLarge.ani");
        bloodLargeImg = Image2.load("/bloodLarge.png");
        bloodSmallAnim = new Animation("bloodSmall.ani");
        bloodSmallImg = Image2.load("/bloodSmall.png");
        castingImg = Image2.load("/casting.png");
        starAnim = new Animation("star.ani");
        starImg = Image2.load("/star.png");
        BattleRes.loadBackground();
        Game.flush();
        GameCore.frameCounter = 0;
        BattleRes.resetParty();
        Game.flush();
        BattleRes.createEnemies();
        Game.flush();
        // State 0 has no entry hook; inputStart leaves it on the confirm key.
        BattleRes.setState((byte) 0);
        Game.flush();
        BattleRes.targets = new Actor[6];
        BattleRes.expGains = new short[3];
        Game.flush();
        // party[0] starts each battle with empty mp and party[1] with full mp; party[2] keeps what
        // it had.
        GameCore.party[0].mp = 0;
        GameCore.party[1].mp = GameCore.party[1].maxMp;
    }

    /**
     * Undoes init: images, sound players, enemies and loot are dropped, and each party member
     * frees its battle resources.
     */
    public static void release() {
        BattleRes.headImage = Image2.release(BattleRes.headImage);
        BattleRes.bloodLargeImg = Image2.release(BattleRes.bloodLargeImg);
        BattleRes.bloodSmallImg = Image2.release(BattleRes.bloodSmallImg);
        BattleRes.castingImg = Image2.release(BattleRes.castingImg);
        BattleRes.damageBigImg = Image2.release(BattleRes.damageBigImg);
        BattleRes.damageSmallImg = Image2.release(BattleRes.damageSmallImg);
        BattleRes.starImg = Image2.release(BattleRes.starImg);

        // Same condition as in init, because the players are only created when sound is on.
        if (GameCore.soundEnabled) {
            BattleRes.battleStartBgm.close();
            BattleRes.battleWinBgm.close();
            BattleRes.warriorAtkSfx.close();
            BattleRes.wizardAtkSfx.close();

            BattleRes.battleStartBgm = null;
            BattleRes.battleWinBgm = null;
            BattleRes.warriorAtkSfx = null;
            BattleRes.wizardAtkSfx = null;
        }

        // enemies must have been created by init; a null array would throw here.
        for (int i = 0; i < BattleRes.enemies.length; i++) {
            BattleRes.enemies[i].releaseResources();
            BattleRes.enemies[i] = null;
        }

        BattleRes.enemies = null;

        BattleRes.lootItem = null;

        // Members with no hp left are set to 1 hp and deathState 0 so they leave the battle alive.
        // The loop assumes three party members.
        for (int i = 0; i < 3; i++) {
            GameCore.party[i].releaseResources();
            if (GameCore.party[i].hp <= 0) {
                GameCore.party[i].hp = 1;
                GameCore.party[i].deathState = 0;
            }
        }
        BattleRes.currentActor = null;
    }

    /**
     * Stores the state, then runs entry work for the states listed; states without a case only
     * store the value.
     */
    public static void setState(byte newState) {
        BattleRes.state = newState;
        switch (BattleRes.state) {
            case 1:
                // Entering state 1 ends the current actor's turn: its gauge restarts at 0 so it
                // must fill to 10000 again before updateTurnOrder picks it. currentActor is still
                // null when the first turn starts.
                if (BattleRes.currentActor != null) {
                    BattleRes.currentActor.actionGauge = 0;
                }
                break;

            case 2:
                initWin();
                break;

            case 3:
                initLoot();
                break;

            case 7:
                initAttack();
                break;

            // Command-menu entry: the cursor returns to the first command. The rage gain below
            // only happens through setState, so returning to the menu with a direct state = 8 adds
            // none.
            case 8:
                BattleRes.commandType = 0;
                // 每回合增加怒气值
                if (BattleRes.currentActor instanceof HeroUnit) {
                    // HeroUnit gains 5 and ArcherUnit 20 on each entry to the command menu, capped
                    // at maxMp. currentActor must not be null here.
                    BattleRes.currentActor.mp += 5;
                }
                else if (BattleRes.currentActor instanceof ArcherUnit) {
                    BattleRes.currentActor.mp += 20;
                }
                if (BattleRes.currentActor.mp > BattleRes.currentActor.maxMp) {
                    BattleRes.currentActor.mp = BattleRes.currentActor.maxMp;
                }
                break;

            case 9:
                initSkillMenu();
                break;

            case 10:
                initItemMenu();
                break;

            case 11:
                initApproach();
                break;

            case 13:
                initSkillEffect();
                break;

            case 14:
                initSelectEnemy();
                break;

            case 15:
                initSelectAlly();
                break;

            case 16:
                initEffectFlight();
                break;

            case 17:
                initCasting();
                break;

            case 19:
                initDying();
                break;
            default:
                break;
        }
    }

    /**
     * Puts the item cursor on inventory slot 0 at the top row.
     */
    private static void initItemMenu() {
        BattleRes.itemIndex = 0;
        BattleRes.itemScroll = 0;
    }

    /**
     * Adds each slot's expGains and allows one level per call. Example: level 3 with expPlus 100
     * needs 300; exp 290 plus 40 becomes 330, so exp drops to 30, level becomes 4, and 5 attribute
     * points and 1 skill point are added. Exp above twice the threshold still gives a single level
     * here.
     */
    private static void initLoot() {
        for (int i = 0; i < 3; i++) {
            GameCore.party[i].exp += BattleRes.expGains[i];
            if (GameCore.party[i].exp >= GameCore.party[i].level * GameCore.config.getInt("expPlus")) {
                GameCore.party[i].exp -= GameCore.party[i].level * GameCore.config.getInt("expPlus");
                GameCore.party[i].level++;
                GameCore.party[i].attrPoints += 5;
                GameCore.party[i].skillPoints++;
            }
        }
        int dropChance;
        // Stages 33 to 35 drop every time; elsewhere the percent chance is the config value times
        // the number of enemies. Example: drop 10 with three enemies gives 30, so a roll of 0..29
        // drops; values of 100 or more make the drop certain.
        switch (TacticScene.stageId) {
            case 33:
            case 34:
            case 35:
                dropChance = 100;
                break;
            default:
                dropChance = GameCore.config.getInt("drop") * enemies.length;
                break;
        }
        if (GameCore.random(0, 99) < dropChance) {
            byte lootType;
            int lootAmount;
            // One specific roll yields type 13 with amount 1. Otherwise the type is 0..12 and the
            // amount is mapLevel-1..mapLevel+1, clamped to 1..50.
            if (GameCore.random(1, 1000) == 267) {
                lootType = 13;
                lootAmount = 1;
            }
            else {
                lootType = (byte) GameCore.random(0, 12);
                byte mapLevel = TacticScene.mapLevel;
                lootAmount = GameCore.random(mapLevel - 1, mapLevel + 1);
                if (lootAmount < 1) {
                    lootAmount = 1;
                }
                else if (lootAmount > 50) {
                    lootAmount = 50;
                }
            }
            // lootSlot表示可放入的格子
            lootSlot = -1;
            // Types 10 and 11 stack: first look for a stack of the same type whose level matches
            // (amount - 1) / 10 + 1 with fewer than 10 items. Example: amount 14 gives level 2.
            if (lootType == 10 || lootType == 11) {
                for (int i = 0; i < GameCore.inventory.length; i++) {
                    if (GameCore.inventory[i] != null &&
                            GameCore.inventory[i].type == lootType &&
                            GameCore.inventory[i].level == (byte) ((lootAmount - 1) / 10 + 1) &&
                            GameCore.inventory[i].count < 10) {
                        lootSlot = i;
                        break;
                    }
                }
            }
            // No stack found: take the first null slot or the first slot whose count is 0 or less.
            if (lootSlot == -1) {
                for (int i = 0; i < GameCore.inventory.length; i++) {
                    if (GameCore.inventory[i] == null) {
                        lootSlot = i;
                        break;
                    }
                    else if (GameCore.inventory[i].count <= 0) {
                        lootSlot = i;
                        break;
                    }
                }
            }

            // Type 12 also gets a variant of 1..10 in its Equipment constructor.
            if (lootType == 12) {
                int variant = GameCore.random(1, 10);
                lootItem = new Equipment(lootType, variant, lootAmount, false);
            }
            else {
                lootItem = new Equipment(lootType, lootAmount, false);
            }
            // If the chosen slot holds a type 10 or 11 item, its count rises by one and refresh
            // runs instead of storing lootItem; paintLoot still shows lootItem. When lootSlot
            // stays -1 nothing is stored and paintLoot shows the full-inventory text.
            if (lootSlot != -1) {
                boolean merged = false;
                if (GameCore.inventory[lootSlot] != null &&
                        (GameCore.inventory[lootSlot].type == 10 ||
                                GameCore.inventory[lootSlot].type == 11)) {
                    GameCore.inventory[lootSlot].count++;
                    GameCore.inventory[lootSlot].refresh(false);
                    merged = true;
                }
                if (!merged) {
                    GameCore.inventory[lootSlot] = lootItem;
                }
            }
        }
        else {
            // No drop: the battle ends at once without showing the loot box.
            leaveBattle();
        }
    }

    /**
     * Party units read the shot entry from the config under their playerIndex, enemies from the
     * enemy data under the type code at typeIndex - 1. Two or more entries mean animation file
     * then image; the shot plays at the screen centre and state 21 is written directly, so
     * updateShot runs it. Fewer entries go straight to the skill effect.
     */
    private static void startShot() {
        String[] ss;
        if (BattleRes.currentActor instanceof BattleUnit) {
            ss = GameCore.config.getStringArray("player" +
                    ((BattleUnit) BattleRes.currentActor).playerIndex +
                    ".shot");
        }
        else {
            ss = GameCore.enemyData.getStringArray(
                    "e" + EnemyUnit.typeCodes[((EnemyUnit) BattleRes.currentActor).typeIndex - 1] +
                            ".shot");
        }
        if (ss.length > 1) {
            BattleRes.shotAnim = new Animation(ss[0]);
            BattleRes.shotImg = Image2.load(ss[1]);
            BattleRes.shotAnim.play(0, ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight / 2);
            BattleRes.state = 21;
        }
        else {
            BattleRes.setState((byte) 13);
        }
    }

    /**
     * Starts the win music, then each party slot with hp above 0 gains 10 per enemy level.
     * Example: enemies of level 2 and 3 give each surviving slot 50.
     */
    private static void initWin() {
        if (GameCore.soundEnabled) {
            BattleRes.battleWinBgm.play();
        }

        for (int i = 0; i < GameCore.party.length; i++) {
            if (GameCore.party[i].hp > 0) {
                for (int j = 0; j < BattleRes.enemies.length; j++) {
                    expGains[i] += BattleRes.enemies[j].level * 10;
                }
            }
        }
    }

    /**
     * Starts death action 4 on pendingActor and sets deathState 1 (dying); updateDying moves it to
     * 2 when the action finishes. A full gauge is capped at 9990 so the dying unit does not count
     * as ready, and any queued skill is dropped.
     */
    private static void initDying() {
        pendingActor.bodyAnim.setAction(4);
        pendingActor.deathState = 1;
        if (pendingActor.actionGauge >= 10000) {
            pendingActor.actionGauge = 9990;
        }
        pendingActor.pendingSkill = null;
    }

    /**
     * Decides follow-up buffs: actionType 12 after a plain attack, 13 after a skill, 15 after
     * using an item. Chosen targets go into buffTargets and get addBuff. Afterwards state 18 waits
     * for the buff animations, or state 1 ends the turn when nothing was applied.
     */
    private static void initBuffing(byte actionType, byte param) {
        boolean applyFlag = false;
        byte buffType = 0;
        BattleRes.buffTargets = new Actor[6];
        int targetCount = 0;
        int buffChance = 0;
        int buffValue = 0;
        int buffExtra = 0;

        switch (actionType) {

            case 12: {
                // Used as a list: keys are 0..candidateCount-1 in the order candidates were found.
                Hashtable candidates = new Hashtable();  // Integer -> BuffCandidate
                int candidateCount = 0;

                class BuffCandidate {
                    public SkillEntry skill;
                    public int slot;
                    public int weight;

                    public BuffCandidate(SkillEntry skill, int slot, int weight) {
                        this.skill = skill;
                        this.slot = slot;
                        this.weight = weight;
                    }
                }

                // 从每一个角色的可用技能中，按权重值筛选符合当前执行buff条件的可生效技能
                for (int k = 0; k < GameCore.party.length; k++) {
                    // Every skill of an active member with a level above 0 is checked. triggers[0]
                    // says whose skill counts: 0 means it belongs to the attacker, 1 means it
                    // belongs to the primary target; the rest of triggers lists the hit kinds that
                    // fire it.
                    for (int s = 0; s < GameCore.party[k].skillLevels.length; s++) {
                        if (GameCore.party[k].active && GameCore.party[k].skillLevels[s] > 0) {
                            SkillEntry entry = new SkillEntry(GameCore.party[k], GameCore.party[k].playerIndex, s, GameCore.party[k].skillLevels[s]);
                            if (entry.triggers.length > 1) {
                                boolean owner = false;
                                if (entry.triggers[0] == 0 &&
                                        BattleRes.currentActor == GameCore.party[k]) {
                                    owner = true;
                                }
                                else if (entry.triggers[0] == 1 &&
                                        BattleRes.targets[0] == GameCore.party[k]) {
                                    owner = true;
                                }

                                if (owner) {
                                    boolean matched = false;
                                    for (int t = 1; t < entry.triggers.length; t++) {
                                        // For actionType 12, param is lastHitType from
                                        // resolveAttack: 1 beat back, 2 parry, 3 critical, 4
                                        // normal hit, 9 absorbed by a shield buff.
                                        if (param == entry.triggers[t]) {
                                            matched = true;
                                            break;
                                        }
                                    }
                                    if (matched) {
                                        // buffParams[0] is the buff type and buffParams[2] the
                                        // weight, given as a number or as eff0/eff1.
                                        BuffCandidate cand = new BuffCandidate(entry, Integer.parseInt(entry.buffParams[0]),
                                                parseEffectValue(entry, entry.buffParams[2]));
                                        candidates.put(new Integer(candidateCount), cand);
                                        candidateCount++;
                                    }
                                }
                            }
                        }
                    }
                }

                int hitChance;

                // One extra slot at the end stands for no buff at all.
                int[] chanceTable = new int[candidates.size() + 1];
                int[] dataTable = new int[candidates.size()];
                SkillEntry[] skillTable = new SkillEntry[candidates.size()];

                int sum = 0;

                for (int i = 0; i < candidates.size(); i++) {
                    BuffCandidate cand = (BuffCandidate) candidates.get(new Integer(i));
                    chanceTable[i] = cand.weight;
                    dataTable[i] = cand.slot;
                    skillTable[i] = cand.skill;
                    sum += chanceTable[i];
                }

                // When weights sum below 100, the rest becomes the no-buff share. Example: weights
                // 30 and 20 leave 50; a roll of 1..30 picks the first skill, 31..50 the second,
                // 51..100 none. With a sum of 100 or more the last slot stays 0, so a skill is
                // picked. With no candidates the table is just [100] and index 0 means no buff.
                if (sum < 100) {
                    chanceTable[chanceTable.length - 1] = 100 - sum;
                    sum = 100;
                }
                hitChance = GameCore.random(1, sum);
                int dataIndex = 0;
                int count = 0;

                for (int i = 0; i < chanceTable.length; i++) {
                    count += chanceTable[i];
                    if (hitChance <= count) {
                        dataIndex = i;
                        break;
                    }
                }

                if (dataIndex == candidates.size()) {
                    // 未命中
                    applyFlag = false;
                    break;
                }
                else {
                    // 对应技能命中
                    applyFlag = true;
                    buffType = (byte) dataTable[dataIndex];

                    // buffParams[1] of 0 buffs the attacker, anything else the primary target;
                    // buffParams[3] gives the extra value and an optional buffParams[4] the main
                    // value.
                    if (parseEffectValue(skillTable[dataIndex], skillTable[dataIndex].buffParams[1]) == 0) {
                        BattleRes.buffTargets[targetCount++] = BattleRes.currentActor;
                    }
                    else {
                        BattleRes.buffTargets[targetCount++] = BattleRes.targets[0];
                    }
                    buffExtra = parseEffectValue(skillTable[dataIndex], skillTable[dataIndex].buffParams[3]);
                    if (skillTable[dataIndex].buffParams.length > 4) {
                        buffValue = parseEffectValue(skillTable[dataIndex], skillTable[dataIndex].buffParams[4]);
                    }
                    System.out.println("Buff Decide: " + skillTable[dataIndex].name);
                }

                break;
            }

            // Skill buffs use buffParams[2] as the percent chance. A buffParams[1] of "0" makes
            // one roll for the caster; otherwise each present target rolls separately, so several
            // targets can be buffed.
            case 13:
                if (BattleRes.selectedSkill.buffParams.length > 1) {
                    String s = BattleRes.selectedSkill.buffParams[2];
                    if (s.equals("eff0")) {
                        buffChance = BattleRes.selectedSkill.effect0;
                    }
                    else if (s.equals("eff1")) {
                        buffChance = BattleRes.selectedSkill.effect1;
                    }
                    else {
                        buffChance = Integer.parseInt(s);
                    }
                }
                // targetType
                if (BattleRes.selectedSkill.buffParams[1].equals("0")) {
                    if (GameCore.random(0, 99) < buffChance) {
                        applyFlag = true;
                        BattleRes.buffTargets[targetCount++] = BattleRes.currentActor;
                    }
                }
                else {
                    for (int i = 0; i < BattleRes.targets.length; i++) {
                        if (BattleRes.targets[i] != null &&
                                GameCore.random(0, 99) < buffChance) {
                            applyFlag = true;
                            BattleRes.buffTargets[targetCount++] = BattleRes.targets[i];
                        }
                    }
                }
                if (applyFlag) {
                    buffType = Byte.parseByte(BattleRes.selectedSkill.buffParams[0]);
                    buffExtra = parseEffectValue(BattleRes.selectedSkill, BattleRes.selectedSkill.buffParams[3]);
                    if (BattleRes.selectedSkill.buffParams.length > 4) {
                        buffValue = parseEffectValue(BattleRes.selectedSkill, BattleRes.selectedSkill.buffParams[4]);
                    }
                }
                break;

            // An item applies with no roll to party[targetIndex]: type 10 gives buff 10, type 11
            // gives buff 9, and the item's effectValue is the amount.
            case 15:
                applyFlag = true;
                BattleRes.buffTargets[0] = GameCore.party[BattleRes.targetIndex];
                switch (GameCore.inventory[BattleRes.itemIndex].type) {
                    case 10:
                        buffType = 10;
                        break;
                    case 11:
                        buffType = 9;
                        break;
                    default:
                        break;
                }
                buffValue = GameCore.inventory[BattleRes.itemIndex].effectValue;
                buffExtra = 0;
                break;
            default:
                break;
        }

        // applied keeps only the result of the last target's addBuff, and that result chooses
        // between state 18 and state 1.
        if (applyFlag) {
            boolean applied = false;
            for (int i = 0; i < BattleRes.buffTargets.length; i++) {
                if (BattleRes.buffTargets[i] != null) {
                    System.out.println("BattleRes.initStateBuffing()->" +
                            BattleRes.buffTargets[i].name +
                            " got Buff" +
                            buffType);

                    applied = BattleRes.buffTargets[i].addBuff(buffType, BattleRes.currentActor, buffValue, buffExtra);
                }
            }
            if (applied) {
                BattleRes.state = 18;
            }
            else {
                setState((byte) 1);
            }
        }
        else {
            setState((byte) 1);
        }
    }

    /**
     * "eff0" and "eff1" stand for the skill's effect0 and effect1; anything else must be a decimal
     * integer, or Integer.parseInt throws NumberFormatException.
     */
    private static int parseEffectValue(SkillEntry entry, String s) {
        int value;
        if (s.equals("eff0")) {
            value = entry.effect0;
        }
        else if (s.equals("eff1")) {
            value = entry.effect1;
        }
        else {
            value = Integer.parseInt(s);
        }
        return value;
    }

    /**
     * The star plays 30 pixels above the caster; updateCasting waits for it to end.
     */
    private static void initCasting() {
        BattleRes.starAnim.play(0, BattleRes.currentActor.x, BattleRes.currentActor.y - 30);
    }

    /**
     * The flight animations are already placed by initSkillEffect before it switches to state 16.
     */
    private static void initEffectFlight() {}

    /**
     * Melee (type 0) plays body action 1, or 6 for ArcherUnit; updateAttack ends the strike when
     * that action is no longer current. Ranged types 1 and 2 play body action 1 and missile action
     * 1 (flight).
     */
    private static void initAttack() {
        switch (BattleRes.currentActor.attackType) {
            case 0:
                if (BattleRes.currentActor instanceof ArcherUnit) {
                    BattleRes.currentActor.bodyAnim.play(6, BattleRes.currentActor.x, BattleRes.currentActor.y);
                }
                else {
                    BattleRes.currentActor.bodyAnim.play(1, BattleRes.currentActor.x, BattleRes.currentActor.y);
                }
                break;
            case 1:
            case 2:
                BattleRes.currentActor.bodyAnim.play(1, BattleRes.currentActor.x, BattleRes.currentActor.y);
                BattleRes.currentActor.missileAnim.play(1, BattleRes.currentActor.missileX,
                        BattleRes.currentActor.missileY);
                break;
            default:
                break;
        }
    }

    /**
     * Melee stops 30 pixels beside the target: to the right for party units, to the left for
     * enemies. Example: a party attacker facing a target at x 24 stands at x 54. Ranged types aim
     * 20 pixels above the target and launch the missile (action 0) from an offset: type 1 12 left
     * and 15 up, type 2 25 up.
     */
    private static void initApproach() {
        BattleRes.targetX = BattleRes.targets[0].x;
        BattleRes.targetY = BattleRes.targets[0].y;
        switch (BattleRes.currentActor.attackType) {
            case 0:
                if (BattleRes.currentActor instanceof BattleUnit) {
                    targetX += 30;
                }
                else {
                    targetX -= 30;
                }
                break;
            case 1:
                BattleRes.targetY -= 20;
                BattleRes.currentActor.bodyAnim.play(1, BattleRes.currentActor.x, BattleRes.currentActor.y);
                BattleRes.currentActor.missileStartX = (BattleRes.currentActor.missileX = BattleRes.currentActor.x - 12);
                BattleRes.currentActor.missileStartY = BattleRes.currentActor.missileY = BattleRes.currentActor.y -
                        15;

                BattleRes.currentActor.missileAnim.play(0, BattleRes.currentActor.missileX,
                        BattleRes.currentActor.missileY);
                break;
            case 2:
                BattleRes.targetY -= 20;

                BattleRes.currentActor.bodyAnim.play(1, BattleRes.currentActor.x, BattleRes.currentActor.y);
                BattleRes.currentActor.missileStartX = (BattleRes.currentActor.missileX = BattleRes.currentActor.x);
                BattleRes.currentActor.missileStartY = BattleRes.currentActor.missileY = BattleRes.currentActor.y -
                        25;

                BattleRes.currentActor.missileAnim.play(0, BattleRes.currentActor.missileX,
                        BattleRes.currentActor.missileY);
                break;
            default:
                break;
        }
    }

    /**
     * A skill takes its range from the skill table under class prefix plus skill id. Items use
     * range 6, one ally; a type 11 item starts the cursor on slot 2, where inputSelectAlly also
     * keeps it.
     */
    private static void initSelectAlly() {
        BattleRes.targetIndex = 0;

        switch (BattleRes.commandType) {
            case 1: {
                byte skillId = BattleRes.skillIds[BattleRes.skillIndex];
                String s = Strings.classPrefixes[((BattleUnit) BattleRes.currentActor).playerIndex] +
                        skillId;
                BattleRes.targetRange = (byte) GameCore.skillTable.getInt(s + ".range");
                break;
            }
            case 2:
                BattleRes.targetRange = 6;
                if (BattleRes.commandType == 2 && GameCore.inventory[BattleRes.itemIndex].type == 11) {
                    BattleRes.targetIndex = 2;
                }
                break;
            default:
                break;
        }
        System.out.println(BattleRes.currentActor.name + ".iLastSelectTarget=" + BattleRes.currentActor.lastTarget);
        selectTargets();
    }

    /**
     * Plain attacks use range 0 for party[0] and 1 for others; both select one enemy, but
     * inputSelectEnemy limits the range-0 cursor to indices 3 and up while any of those enemies
     * lives. Skills read their range from the skill table.
     */
    private static void initSelectEnemy() {
        if (BattleRes.commandType == 0) {
            if (BattleRes.currentActor == GameCore.party[0]) {
                BattleRes.targetRange = 0;
            }
            else {
                BattleRes.targetRange = 1;
            }
        }
        else if (BattleRes.commandType == 1) {
            byte skillId = BattleRes.skillIds[BattleRes.skillIndex];
            String s = Strings.classPrefixes[((BattleUnit) BattleRes.currentActor).playerIndex] +
                    skillId;
            BattleRes.targetRange = (byte) GameCore.skillTable.getInt(s + ".range");
        }

        // 沿用上次选中的目标
        System.out.println(BattleRes.currentActor.name + ".iLastSelectTarget=" + BattleRes.currentActor.lastTarget);
        // lastTarget -1 means no earlier choice: party[0] starts on the last enemy, others on
        // enemy 0. A remembered index past the current enemy count is clamped to the last enemy.
        if (BattleRes.currentActor.lastTarget == -1) {
            if (BattleRes.currentActor == GameCore.party[0]) {
                BattleRes.targetIndex = (byte) (BattleRes.enemies.length - 1);
                BattleRes.currentActor.lastTarget = BattleRes.targetIndex;
            }
            else {
                BattleRes.targetIndex = 0;
                BattleRes.currentActor.lastTarget = BattleRes.targetIndex;
            }
        }
        else {
            BattleRes.targetIndex = BattleRes.currentActor.lastTarget;
            if (BattleRes.targetIndex >= BattleRes.enemies.length) {
                BattleRes.targetIndex = (byte) (BattleRes.enemies.length - 1);
            }
        }

        selectTargets();
    }

    /**
     * Walks currentActor.buffs from buffIndex. The first active buff of type 1 or 7 shows its
     * effect, applies and sets state 20; updateBuffTick calls back here when its animation and
     * damage numbers finish. Other slots are skipped by recursion, at most one level per slot.
     * After the last slot a party unit gets the command menu and an enemy runs think.
     */
    private static void applyTurnBuffs() {
        // 回合开始时生效的buff
        if (BattleRes.buffIndex < BattleRes.currentActor.buffs.length) {
            boolean apply = false;
            {
                if (BattleRes.currentActor.buffs[BattleRes.buffIndex] != null) {
                    if (BattleRes.currentActor.buffs[BattleRes.buffIndex].active) {
                        switch (BattleRes.currentActor.buffs[BattleRes.buffIndex].type) {
                            case 1:
                            case 7:
                                apply = true;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            if (apply) {
                BattleRes.state = 20;
                BattleRes.currentBuff = BattleRes.currentActor.buffs[BattleRes.buffIndex];
                BattleRes.currentBuff.showEffect();
                BattleRes.currentBuff.apply();
                BattleRes.buffIndex++;
            }
            else {
                BattleRes.buffIndex++;
                applyTurnBuffs();
            }
        }
        else {
            if (BattleRes.currentActor instanceof BattleUnit) {
                // setState's case 8 resets the command cursor and adds this turn's rage.
                BattleRes.setState((byte) 8);
            }
            else {
                ((EnemyUnit) BattleRes.currentActor).think();
            }
        }
    }

    /**
     * Opens the revive dialog with a new payment handler; state 22 is written directly, and state
     * 22 stops update from starting this again.
     */
    private static void startRevive() {
        GameCore.payment = new PaymentHandler();
        BattleRes.state = 22;
        menuState = 0;
    }

    /**
     * Rebuilds targets from targetIndex and targetRange; for ranges 0 to 7 slot 0 is the unit
     * under the cursor. Dead units are not filtered here; later steps check hp. Example: range 2,
     * cursor 1, six enemies gives 1, 0, 2 and 4 (1-3 is below 0).
     */
    public static void selectTargets() {
        BattleRes.targets = new Actor[6];
        int n = 0;
        switch (BattleRes.targetRange) {
            case 0:
            case 1:
                BattleRes.targets[n] = BattleRes.enemies[BattleRes.targetIndex];
                break;
            case 2:
                BattleRes.targets[n] = BattleRes.enemies[BattleRes.targetIndex];
                n++;
                // The checks against 2 and 3 keep ±1 from crossing between the two groups, so
                // index 2 and index 3 are never neighbours.
                if (BattleRes.targetIndex - 1 >= 0 &&
                        BattleRes.targetIndex - 1 < BattleRes.enemies.length &&
                        BattleRes.targetIndex - 1 != 2) {
                    BattleRes.targets[n] = BattleRes.enemies[BattleRes.targetIndex - 1];
                    n++;
                }
                if (BattleRes.targetIndex + 1 >= 0 &&
                        BattleRes.targetIndex + 1 < BattleRes.enemies.length &&
                        BattleRes.targetIndex + 1 != 3) {
                    BattleRes.targets[n] = BattleRes.enemies[BattleRes.targetIndex + 1];
                    n++;
                }
                if (BattleRes.targetIndex - 3 >= 0 &&
                        BattleRes.targetIndex - 3 < BattleRes.enemies.length) {
                    BattleRes.targets[n] = BattleRes.enemies[BattleRes.targetIndex - 3];
                    n++;
                }
                if (BattleRes.targetIndex + 3 >= 0 &&
                        BattleRes.targetIndex + 3 < BattleRes.enemies.length) {
                    BattleRes.targets[n] =
                            BattleRes.enemies[BattleRes.targetIndex + 3];
                    n++;
                }
                break;

            case 3:
                BattleRes.targets[n] = BattleRes.enemies[BattleRes.targetIndex];
                n++;
                if (BattleRes.targetIndex - 3 >= 0 &&
                        BattleRes.targetIndex - 3 < BattleRes.enemies.length) {
                    BattleRes.targets[n] = BattleRes.enemies[BattleRes.targetIndex - 3];
                    n++;
                }
                if (BattleRes.targetIndex + 3 >= 0 &&
                        BattleRes.targetIndex + 3 < BattleRes.enemies.length) {
                    BattleRes.targets[n] =
                            BattleRes.enemies[BattleRes.targetIndex + 3];
                    n++;
                }
                break;

            case 4:
                BattleRes.targets[n] = BattleRes.enemies[BattleRes.targetIndex];
                n++;
                if (BattleRes.targetIndex - 1 >= 0 &&
                        BattleRes.targetIndex - 1 < BattleRes.enemies.length &&
                        BattleRes.targetIndex - 1 != 2) {
                    BattleRes.targets[n] = BattleRes.enemies[BattleRes.targetIndex - 1];
                    n++;
                }
                if (BattleRes.targetIndex + 1 >= 0 &&
                        BattleRes.targetIndex + 1 < BattleRes.enemies.length &&
                        BattleRes.targetIndex + 1 != 3) {
                    BattleRes.targets[n] = BattleRes.enemies[BattleRes.targetIndex + 1];
                    n++;
                }
                break;

            case 5:
                BattleRes.targets[n] = BattleRes.enemies[BattleRes.targetIndex];
                n++;
                // All enemies with the chosen one first, then the rest in index order.
                for (int i = 0; i < BattleRes.enemies.length; i++) {
                    if (i != BattleRes.targetIndex) {
                        BattleRes.targets[n] = BattleRes.enemies[i];
                        n++;
                    }
                }
                break;

            case 6:
                BattleRes.targets[n] = GameCore.party[BattleRes.targetIndex];
                break;

            case 7:
                BattleRes.targets[n] = GameCore.party[BattleRes.targetIndex];
                n++;
                // All active members; the chosen slot is added even if inactive.
                for (int i = 0; i < GameCore.party.length; i++) {
                    if (i != BattleRes.targetIndex && GameCore.party[i].active) {
                        BattleRes.targets[n] = GameCore.party[i];
                        n++;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lists skills that have a name in the skill table and a level above 0. The 20-entry buffer caps the
     * list.
     */
    private static void initSkillMenu() {
        BattleRes.skillIndex = 0;
        BattleRes.skillScroll = 0;
        int count = 0;
        byte[] found = new byte[20];
        int foundCount = 0;
        // Skill numbers from 0 to skillLevels.length - 1 are tried; table keys are the class
        // prefix of playerIndex followed by the number.
        for (byte b = 0; b < ((BattleUnit) BattleRes.currentActor).skillLevels.length; b++) {
            String s = Strings.classPrefixes[((BattleUnit) BattleRes.currentActor).playerIndex] + b;
            if (GameCore.skillTable.get(s + ".name") != null &&
                    ((BattleUnit) BattleRes.currentActor).skillLevels[(b)] > 0) {
                count++;
                found[foundCount] = b;
                foundCount++;
            }
        }

        BattleRes.skillIds = new byte[count];
        System.arraycopy(found, 0, BattleRes.skillIds, 0, BattleRes.skillIds.length);
        BattleRes.skillNames = new String[BattleRes.skillIds.length];
        BattleRes.skillCosts = new short[BattleRes.skillIds.length];
        BattleRes.skillTimes = new short[BattleRes.skillIds.length];
        for (int i = 0; i < BattleRes.skillIds.length; i++) {
            String s = Strings.classPrefixes[((BattleUnit) BattleRes.currentActor).playerIndex] +
                    BattleRes.skillIds[i];

            BattleRes.skillNames[i] = GameCore.skillTable.get(s + ".name");
            int[] cost = GameCore.skillTable.getInts(s + ".cost");
            // Cost is a base plus a per-level amount. Example: cost entries 10 and 5 at level 3
            // give 25.
            BattleRes.skillCosts[i] = (short) (cost[0] + cost[1] * ((BattleUnit) BattleRes.currentActor).skillLevels[BattleRes.skillIds[i]]);
            int time = GameCore.skillTable.getInt(s + ".time");
            // A MonsterUnit cuts time by 5% per level of its skill 11, in integer steps. Example:
            // time 200 at level 2 loses 20 and shows 180.
            if (BattleRes.currentActor instanceof MonsterUnit) {
                time -= time * ((BattleUnit) BattleRes.currentActor).skillLevels[11] * 5 / 100;
            }
            // A time of -1 in the table is shown as 0.
            if (time == -1) {
                time = 0;
            }
            BattleRes.skillTimes[i] = (short) time;
        }
    }

    /**
     * A first effect parameter longer than one character names an image and animation pair, with
     * effectParams[1] as the action and effectParams[2] as the layout: 0 one animation on the
     * caster, 1 one per living target, 2 one at the targets' average position. Otherwise a
     * HeroUnit builds flying copies of party[0]'s body and other casters reuse a party member's
     * body animation. Every path ends by charging the skill's cost and playing body action 2.
     */
    private static void initSkillEffect() {
        BattleRes.effectAnims = new Animation[6];
        if (BattleRes.selectedSkill.effectParams[0].length() > 1) {
            BattleRes.skillEffectImg =
                    Image2.load("/" + BattleRes.selectedSkill.effectParams[0] + ".png");
            int parseInt = Integer.parseInt(BattleRes.selectedSkill.effectParams[1]);
            switch (Integer.parseInt(BattleRes.selectedSkill.effectParams[2])) {
                case 0:
                    BattleRes.effectAnims[0] =
                            new Animation("/" + BattleRes.selectedSkill.effectParams[0] + ".ani");
                    BattleRes.effectAnims[0].setPosition(BattleRes.currentActor.x,
                            BattleRes.currentActor.y);
                    break;
                case 1:
                    for (int i = 0; i < BattleRes.targets.length; i++) {
                        if (BattleRes.targets[i] != null && BattleRes.targets[i].hp > 0) {
                            BattleRes.effectAnims[i] = new Animation(
                                    "/" + BattleRes.selectedSkill.effectParams[0] + ".ani");
                            BattleRes.effectAnims[i].setPosition(BattleRes.targets[i].x,
                                    BattleRes.targets[i].y);
                        }
                    }
                    break;
                case 2: {
                    // 计算目标坐标平均值
                    int sumX = 0;
                    int sumY = 0;
                    int hits = 0;
                    for (int i = 0; i < BattleRes.targets.length; i++) {
                        if (BattleRes.targets[i] != null) {
                            sumX += BattleRes.targets[i].x;
                            sumY += BattleRes.targets[i].y;
                            hits++;
                        }
                    }

                    // selectTargets fills slot 0 for ranges 0 to 7, so hits is at least one there.
                    // Example: targets at x 24 and 68 put the effect at x 46.
                    int avgX = sumX / hits;
                    int avgY = sumY / hits;
                    BattleRes.effectAnims[0] =
                            new Animation("/" + BattleRes.selectedSkill.effectParams[0] + ".ani");
                    BattleRes.effectAnims[0].setPosition(avgX, avgY);
                    break;
                }
                default:
                    break;
            }
            for (int i = 0; i < BattleRes.effectAnims.length; i++) {
                if (BattleRes.effectAnims[i] != null) {
                    BattleRes.effectAnims[i].setAction(parseInt);
                }
            }
        }
        else if (BattleRes.currentActor instanceof HeroUnit) {
            for (int i = 0; i < BattleRes.targets.length; i++) {
                if (BattleRes.targets[i] != null && BattleRes.targets[i].hp > 0) {
                    byte resId;
                    byte resType;
                    // Weapon types 0, 2 and 4 pass the weapon's level as resId; other types pass
                    // it as resType; the unused one is -1.
                    switch (GameCore.party[0].equips[0].type) {
                        case 0:
                        case 2:
                        case 4:
                            resId = GameCore.party[0].equips[0].level;
                            resType = -1;
                            break;
                        default:
                            resId = -1;
                            resType = GameCore.party[0].equips[0].level;
                            break;
                    }
                    BattleRes.effectAnims[i] =
                            new Animation(BattleRes.currentActor.bodyAnim.source.data, GameCore.party[0].battleImage.image,
                                    GameCore.party[0].bareActions, GameCore.party[0].layerTableA, resId,
                                    GameCore.party[0].layerTableB,
                                    resType);
                    BattleRes.effectAnims[i].setPosition(BattleRes.currentActor.x,
                            BattleRes.currentActor.y);
                    BattleRes.effectAnims[i].setAction(0);
                }
            }
            // State 16 makes updateEffectFlight move these copies to their targets; setState
            // returns here, so the cost below is still charged.
            setState((byte) 16);
        }
        else {
            int parseInt = Integer.parseInt(BattleRes.selectedSkill.effectParams[1]);
            int parseInt2 = Integer.parseInt(BattleRes.selectedSkill.effectParams[2]);
            Actor laj = null;
            // The skill's ownerIndex picks the party member whose body animation data is reused.
            // paint picks the same member's base image.
            switch (BattleRes.selectedSkill.ownerIndex) {
                case 0:
                    laj = GameCore.party[0];
                    break;
                case 1:
                    laj = GameCore.party[1];
                    break;
                case 2:
                    laj = GameCore.party[2];
                    break;
                default:
                    break;
            }

            // Layout 0 places one animation on the caster, layout 1 one on each present target,
            // including dead ones.
            switch (parseInt2) {
                case 0:
                    BattleRes.effectAnims[0] = new Animation(laj.bodyAnim.source.data);
                    BattleRes.effectAnims[0].setPosition(BattleRes.currentActor.x,
                            BattleRes.currentActor.y);
                    break;
                case 1:
                    for (int i = 0; i < BattleRes.targets.length; i++) {
                        if (BattleRes.targets[i] != null) {
                            BattleRes.effectAnims[i] = new Animation(laj.bodyAnim.source.data);
                            BattleRes.effectAnims[i].setPosition(BattleRes.targets[i].x,
                                    BattleRes.targets[i].y);
                        }
                    }
                    break;
                default:
                    break;
            }
            for (int i = 0; i < BattleRes.effectAnims.length; i++) {
                if (BattleRes.effectAnims[i] != null) {
                    BattleRes.effectAnims[i].setAction(parseInt);
                }
            }
        }
        // mp was checked against the cost in inputSkillMenu; it is charged only now that the
        // effect starts.
        BattleRes.currentActor.mp -= BattleRes.selectedSkill.cost;
        BattleRes.currentActor.bodyAnim.setAction(2);
    }

    /**
     * Field maps 4, 19 and 27 have fixed enemy counts. These same maps block fleeing and move
     * the story step on when left. Otherwise there are 1-3 enemies, or 2-5 when party[2] is active.
     */
    private static void createEnemies() {
        boolean fixedCount = false;
        switch (BattleRes.fieldMap) {
            case 4:
                BattleRes.enemies = new EnemyUnit[2];
                fixedCount = true;
                break;
            case 19:
            case 27:
                BattleRes.enemies = new EnemyUnit[1];
                fixedCount = true;
                break;
            default:
                break;
        }

        if (!fixedCount) {
            if (!GameCore.party[2].active) {
                BattleRes.enemies = new EnemyUnit[GameCore.random(1, 3)];
            }
            else {
                BattleRes.enemies = new EnemyUnit[GameCore.random(2, 5)];
            }
        }

        // Each enemy receives the field map id and its own index.
        for (byte b = 0; b < BattleRes.enemies.length; b++) {
            BattleRes.enemies[b] = new EnemyUnit(BattleRes.fieldMap, b);
        }
    }

    /**
     * Every member, active or not, runs loadBattle.
     */
    private static void resetParty() {
        for (byte b = 0; b < GameCore.party.length; b++) {
            GameCore.party[b].loadBattle();
        }
    }

    /**
     * Groups of map ids share one battle background; maps not listed use background 0. The view is
     * then set to the full screen.
     */
    private static void loadBackground() {
        int bgId = 0;
        switch (MapState.mapId) {
            case 2:
            case 7:
            case 8:
            case 10:
                bgId = 5;
                break;
            case 3:
            case 4:
                bgId = 6;
                break;
            case 11:
            case 14:
            case 15:
            case 19:
            case 21:
                bgId = 29;
                break;
            case 16:
            case 17:
            case 18:
                bgId = 28;
                break;
            case 22:
            case 23:
                bgId = 31;
                break;
            case 24:
            case 25:
            case 26:
            case 27:
            case 33:
            case 34:
            case 35:
                bgId = 30;
                break;
            default:
                break;
        }
        MapState.load((byte) bgId, 4);
        MapState.setView(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    }

    /**
     * Each record row is value, age, kind; a value of 0 marks a free row. Higher ages are visited
     * first, and each drawn record ages by one and is freed at age 10. Because the outer age only
     * goes down, the record just aged is not drawn twice in one paint.
     */
    private static void drawDamageRecords(Graphics graphics, Actor laj) {
        if (BattleRes.damageBigImg == null) {
            BattleRes.damageBigImg = Image2.load("/numDamageBig.png");
        }

        if (BattleRes.damageSmallImg == null) {
            BattleRes.damageSmallImg = Image2.load("/numDamageSmall.png");
        }

        // 倒序取本次hit事件播放
        for (int i = laj.damageRecords.length - 1; i >= 0; i--) {
            for (int j = 0; j < laj.damageRecords.length; j++) {
                // Text rises 2 pixels per age and moves down with the row index, so several
                // numbers on one unit do not overlap. Example: age 4 in row 1 draws at laj.y - 20
                // - 8 + 8.
                if (laj.damageRecords[j][0] != 0 && laj.damageRecords[j][1] == i) {
                    switch (laj.damageRecords[j][2]) {
                        case 1:  // Missed
                            GameCore.drawText(graphics, GameCore.strings.get("battle.dodge"), 99, 33, laj.x,
                                    laj.y - 20 - laj.damageRecords[j][1] * 2 + j * 8,
                                    0, 0xff0000, true, 0);
                            break;
                        case 2:  // Parry
                            GameCore.drawText(graphics, GameCore.strings.get("battle.parry") + "-" + laj.damageRecords[j][0], 99, 33,
                                    laj.x, laj.y - 20 - laj.damageRecords[j][1] * 2 + j * 8,
                                    0, 0xff0000, true, 0);
                            break;
                        case 5:  // skill resisted
                            GameCore.drawText(graphics, "抵抗", 99, 33, laj.x,
                                    laj.y - 20 - laj.damageRecords[j][1] * 2 + j * 8,
                                    0, 0xff0000, true, 0);
                            System.out.println("抵抗");
                            break;
                        case 9:  // Shield
                            GameCore.drawText(graphics, "盾", 99, 33, laj.x,
                                    laj.y - 20 - laj.damageRecords[j][1] * 2 + j * 8,
                                    0, 0xff0000, true, 0);
                            break;
                        default: {
                            Image image;
                            // Kinds 3 and 6 (critical hits) use the big digits, the rest the small
                            // ones.
                            if (laj.damageRecords[j][2] != 3 && laj.damageRecords[j][2] != 6) {
                                image = BattleRes.damageSmallImg.image;
                            }
                            else {
                                image = BattleRes.damageBigImg.image;
                            }

                            int value = laj.damageRecords[j][0];
                            int negative = 0;
                            if (value < 0) {
                                // 负数表示恢复生命
                                negative = 1;
                                value = -value;
                            }

                            GameCore.drawNumber(graphics, image, true, value, 33, laj.x,
                                    laj.y - 20 - laj.damageRecords[j][1] * 2 + j * image.getHeight() / 2, 2,
                                    negative);
                            break;
                        }
                    }

                    laj.damageRecords[j][1]++;
                    if (laj.damageRecords[j][1] >= 10) {
                        laj.damageRecords[j][0] = 0;
                        laj.damageRecords[j][1] = 0;
                    }
                }
            }
        }
    }

    /**
     * True only when every record has value 0 and age 0; update steps use it to wait until damage
     * numbers have finished.
     */
    private static boolean recordsDone(Actor laj) {
        boolean idle = true;
        for (int i = 0; i < laj.damageRecords.length; i++) {
            if (laj.damageRecords[i][0] != 0 || laj.damageRecords[i][1] != 0) {
                idle = false;
                break;
            }
        }
        return idle;
    }

    /**
     * Weighted roll: target's finalStats[6] for kind 1 (beat back), target's finalStats[9] for
     * kind 2 (parry), attacker's finalStats[7] plus type 3 buffs for kind 3 (critical). A total
     * under 100 is padded to 100 and the remainder is kind 4, a normal hit. Example: 10, 5 and 15
     * give 1..10 kind 1, 11..15 kind 2, 16..30 kind 3, 31..100 kind 4.
     */
    private static void resolveAttack(Actor laj) {
        int hitChance;

        int[] chanceTable = new int[3];
        int sum = 0;
        chanceTable[0] = laj.finalStats[6];  // 击退
        sum += chanceTable[0];
        chanceTable[1] = laj.finalStats[9];  // 格挡
        sum += chanceTable[1];
        chanceTable[2] = BattleRes.currentActor.finalStats[7];  // 暴击
        for (int j = 0; j < BattleRes.currentActor.buffs.length; j++) {
            if (BattleRes.currentActor.buffs[j] != null &&
                    BattleRes.currentActor.buffs[j].active &&
                    currentActor.buffs[j].type == 3) {
                // apply() runs on each matching buff every time an attack is resolved with it.
                chanceTable[2] += BattleRes.currentActor.buffs[j].value;
                BattleRes.currentActor.buffs[j].apply();
                System.out.println("***buff生效: " +
                        BattleRes.currentActor.name +
                        "暴击几率+" +
                        BattleRes.currentActor.buffs[j].value +
                        "%***");
            }
        }
        sum += chanceTable[2];
        if (sum < 100) {
            // 概率之和不满100时，其余为普通命中
            sum = 100;
        }

        hitChance = GameCore.random(1, sum);
        byte hitKind = 0;
        int count = 0;
        for (int j = 0; j < chanceTable.length; j++) {
            count += chanceTable[j];
            if (hitChance <= count) {
                hitKind = (byte) (j + 1);
                break;
            }
        }
        // A roll beyond every table entry falls in the padded part and counts as a normal hit.
        if (hitKind == 0) {
            hitKind = 4;
        }

        // Kind 1 keeps damage 1 only so its record takes a slot; drawDamageRecords shows text for
        // it, not a number.
        int damage = 1;
        switch (hitKind) {
            case 1:
                laj.beatBack();
                break;
            case 2:
            case 3:
            case 4: {
                boolean shielded = false;
                // The first active type 2 buff absorbs the hit: it is applied and shown, the kind
                // becomes 9, and no hp is lost.
                for (int k = 0; k < laj.buffs.length; k++) {
                    if (laj.buffs[k] != null && laj.buffs[k].active &&
                            laj.buffs[k].type == 2) {
                        shielded = true;
                        laj.buffs[k].apply();
                        laj.buffs[k].showEffect();
                        hitKind = 9;
                        System.out.println("***buff生效: " +
                                laj.name +
                                "'s Buff Shield Worked" +
                                "***");
                        break;
                    }
                }

                if (!shielded) {
                    // Sound Effect
                    if (GameCore.soundEnabled) {
                        if (BattleRes.currentActor.attackType != 0 &&
                                BattleRes.currentActor.attackType != 1) {
                            BattleRes.wizardAtkSfx.play();
                        }
                        else {
                            BattleRes.warriorAtkSfx.play();
                        }
                    }

                    laj.actionGauge -= 500;  // 每次受攻击 令被攻击者耗时500
                    if (laj.actionGauge < 0) {
                        laj.actionGauge = 0;
                    }

                    laj.bodyAnim.play(3, laj.x, laj.y);
                    {
                        // Defense percent from the target's finalStats[1], scaled down by attacker
                        // level and capped at 99. Example: stat 60 against level 11 gives
                        // 60*75/20/100 = 2%; attack 200 then deals 200*98/100/10 = 19.
                        int defense = (laj.finalStats[1] * 75) / (BattleRes.currentActor.level + 9) / 100;
                        if (defense > 99) {
                            defense = 99;
                        }
                        damage = BattleRes.currentActor.finalStats[0] * (100 - defense) / 100 / 10;
                    }
                    BattleRes.hitX = laj.x;
                    BattleRes.hitY = laj.y - 16;

                    int bloodAction;
                    if (laj instanceof BattleUnit) {
                        bloodAction = 1;
                    }
                    else {
                        bloodAction = 0;
                    }
                    Animation hitAnim;
                    // Critical doubles the damage, parry halves it with integer division, and any
                    // result of 0 becomes 1.
                    if (hitKind == 3) {
                        damage *= 2;
                        hitAnim = BattleRes.bloodLargeAnim;
                    }
                    else {
                        if (hitKind == 2) {
                            damage /= 2;
                        }
                        hitAnim = BattleRes.bloodSmallAnim;
                    }
                    if (damage == 0) {
                        damage = 1;
                    }

                    boolean found = false;
                    int foundAmount = 0;
                    // An active type 6 buff on the target raises damage by its value in percent.
                    // Example: 19 with 50 becomes 28.
                    for (int m = 0; m < laj.buffs.length; m++) {
                        if (laj.buffs[m] != null && laj.buffs[m].active &&
                                laj.buffs[m].type == 6) {
                            found = true;
                            foundAmount = laj.buffs[m].value;
                            break;
                        }
                    }
                    if (found) {
                        damage = damage * (100 + foundAmount) / 100;
                        System.out.println("***buff生效: " +
                                laj.name +
                                "受到瞄准额外减少生命" + foundAmount + "%***");
                    }

                    // Blood action 1 is used on party units and 0 on enemies.
                    hitAnim.play(bloodAction, BattleRes.hitX, BattleRes.hitY);
                    laj.hp -= damage;
                    if (laj.hp < 0) {
                        laj.hp = 0;
                    }

                    if (damage > 0 && laj instanceof EnemyUnit) {
                        ((EnemyUnit) laj).onDamaged(damage, BattleRes.currentActor);
                    }

                    if (laj instanceof HeroUnit) {
                        // Rage from taking a hit goes only to HeroUnit, capped at maxMp.
                        laj.mp += 5;  // 每次受击增加怒气值
                        if (laj.mp > laj.maxMp) {
                            laj.mp = laj.maxMp;
                        }

                        // A HeroUnit hit by an enemy may reflect. The target's skill
                        // 18 gives the chance as effect0, and half the damage, at least 1, goes
                        // back to the attacker. Example: 17 reflects 8, and 1 reflects 1.
                        if (BattleRes.currentActor instanceof EnemyUnit) {
                            SkillEntry entry = new SkillEntry(laj, (byte) 0, 18,
                                    ((BattleUnit) laj).skillLevels[18]);

                            if (entry.level > 0 && GameCore.random(0, 99) < entry.effect0) {
                                int reflect = damage * 50 / 100;  // Reflect
                                if (reflect < 1) {
                                    reflect = 1;
                                }
                                BattleRes.currentActor.hp -= reflect;
                                if (BattleRes.currentActor.hp < 0) {
                                    BattleRes.currentActor.hp = 0;
                                }
                                // The reflected amount is recorded on the attacker with the same
                                // hit kind as the original hit.
                                addDamageRecord(BattleRes.currentActor, reflect, hitKind);
                            }
                        }
                    }

                    // A HeroUnit attacker gains 10 mp for each hit that was not absorbed, capped
                    // at maxMp.
                    if (BattleRes.currentActor instanceof HeroUnit) {
                        BattleRes.currentActor.mp += 10;
                        if (BattleRes.currentActor.mp > BattleRes.currentActor.maxMp) {
                            BattleRes.currentActor.mp = BattleRes.currentActor.maxMp;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        // Every outcome adds one record to the target, including beat back and shield hits.
        addDamageRecord(laj, damage, hitKind);
        // updateReturn passes this to initBuffing as the trigger for attack-driven buffs.
        BattleRes.lastHitType = hitKind;
    }

    /**
     * Writes into the first free row; when every row is busy the record is dropped.
     */
    public static void addDamageRecord(Actor laj, int value, byte hitKind) {
        for (int i = 0; i < laj.damageRecords.length; i++) {
            if (laj.damageRecords[i][0] == 0) {
                laj.damageRecords[i][0] = (short) value;
                laj.damageRecords[i][1] = 0;
                laj.damageRecords[i][2] = (short) hitKind;
                break;
            }
        }
    }

    /**
     * Skips targets with no hp. damageParams[0] is a percent (eff0, eff1 or their negatives) and
     * damageParams[1] picks the base: P_ATK, M_ATK, ALL_LIFE (max hp) or LEFT_LIFE (current hp).
     * The amount is value * base / 100. Example: 150 of base 40 is 60 damage; -30 of max hp 200 is
     * -60, which heals.
     */
    private static void applySkillDamage(Actor laj) {
        if (laj.hp > 0) {
            if (BattleRes.selectedSkill.damageParams.length > 1) {
                // Any other text in damageParams[0] leaves value at 0, which ends as a resisted
                // record.
                int value = 0;
                if (BattleRes.selectedSkill.damageParams[0].equals("eff0")) {
                    value = BattleRes.selectedSkill.effect0;
                }
                else if (BattleRes.selectedSkill.damageParams[0].equals("eff1")) {
                    value = BattleRes.selectedSkill.effect1;
                }
                else if (BattleRes.selectedSkill.damageParams[0].equals("-eff0")) {
                    value = -BattleRes.selectedSkill.effect0;
                }
                else if (BattleRes.selectedSkill.damageParams[0].equals("-eff1")) {
                    value = -BattleRes.selectedSkill.effect1;
                }

                int base = 0;
                boolean critical = false;
                if (BattleRes.selectedSkill.damageParams[1].equals("P_ATK")) {
                    // Same defense formula as resolveAttack, but the critical chance is one 0..99
                    // roll against finalStats[7] with no buffs.
                    int defense = laj.finalStats[1] * 75 / (BattleRes.currentActor.level + 9) / 100;
                    base = BattleRes.currentActor.finalStats[0] * (100 - defense) / 100 / 10;

                    if (GameCore.random(0, 99) < BattleRes.currentActor.finalStats[7]) {
                        critical = true;
                        base *= 2;
                    }
                    else {
                        critical = false;
                    }
                }
                else if (BattleRes.selectedSkill.damageParams[1].equals("M_ATK")) {
                    int resist;
                    // A level gap over 4 decides outright: a much higher attacker meets no resist,
                    // a much lower one full resist, which yields amount 0.
                    if (BattleRes.currentActor.level > laj.level + 4) {
                        resist = 0;
                    }
                    else if (BattleRes.currentActor.level < laj.level - 4) {
                        resist = 100;
                    }
                    else {
                        short s = laj.finalStats[4];
                        // hitTable has rows 0..5: from 250 upward both ends are row 5.
                        int lower = s / 50;
                        int upper = s / 50 + 1;
                        if (upper > 5) {
                            upper = 5;
                        }
                        if (lower > 5) {
                            lower = 5;
                        }
                        byte[] levels = new byte[5];
                        for (int k = 0; k < 5; k++) {
                            int delta = (s - lower * 50) * (BattleRes.hitTable[upper][k] - BattleRes.hitTable[lower][k]) / 50;
                            levels[k] = (byte) (BattleRes.hitTable[lower][k] + delta);
                        }
                        int roll = GameCore.random(0, 99);
                        if (roll <= levels[0]) {
                            resist = 100;
                        }
                        else if (roll <= levels[1]) {
                            resist = 75;
                        }
                        else if (roll <= levels[2]) {
                            resist = 50;
                        }
                        else if (roll <= levels[3]) {
                            resist = 25;
                        }
                        else {
                            resist = 0;
                        }
                    }

                    // Magic base is finalStats[2] reduced by the resist percent; critical uses
                    // finalStats[8].
                    base = BattleRes.currentActor.finalStats[2] * (100 - resist) / 100;

                    if (GameCore.random(0, 99) < BattleRes.currentActor.finalStats[8]) {
                        critical = true;
                        base *= 2;
                    }
                    else {
                        critical = false;
                    }
                }
                else if (BattleRes.selectedSkill.damageParams[1].equals("ALL_LIFE")) {
                    base = laj.maxHp;

                    if (GameCore.random(0, 99) < BattleRes.currentActor.finalStats[8]) {
                        critical = true;
                        base *= 2;
                    }
                    else {
                        critical = false;
                    }
                }
                else if (BattleRes.selectedSkill.damageParams[1].equals("LEFT_LIFE")) {
                    base = laj.hp;
                    if (GameCore.random(0, 99) < BattleRes.currentActor.finalStats[8]) {
                        critical = true;
                        base *= 2;
                    }
                    else {
                        critical = false;
                    }
                }
                int amount = value * base / 100;

                // Both clamps are needed because a negative amount heals and may pass maxHp.
                laj.hp -= amount;
                if (laj.hp < 0) {
                    laj.hp = 0;
                }
                else if (laj.hp > laj.maxHp) {
                    laj.hp = laj.maxHp;
                }

                // Sound and onDamaged only run for positive amounts, so heals are silent.
                if (amount > 0) {
                    // Sound Effect
                    if (GameCore.soundEnabled) {
                        if (BattleRes.currentActor.attackType != 0 &&
                                BattleRes.currentActor.attackType != 1) {
                            BattleRes.wizardAtkSfx.play();
                        }
                        else {
                            BattleRes.warriorAtkSfx.play();
                        }
                    }
                    if (laj instanceof EnemyUnit) {
                        ((EnemyUnit) laj).onDamaged(amount, BattleRes.currentActor);
                    }
                }

                // Amount 0 shows the resisted text. Negative amounts still play hurt action 3 and
                // record a negative value, which drawDamageRecords draws as healing. Kind 6 marks
                // critical (big digits), 7 normal.
                if (amount == 0) {
                    addDamageRecord(laj, 1, (byte) 5);
                    System.out.println(BattleRes.currentActor.name + "'s skill resisted");
                }
                else {
                    if (critical) {
                        laj.bodyAnim.play(3, laj.x, laj.y);
                        addDamageRecord(laj, amount, (byte) 6);
                    }
                    else {
                        laj.bodyAnim.play(3, laj.x, laj.y);
                        addDamageRecord(laj, amount, (byte) 7);
                    }
                }
            }
        }
    }

    /**
     * Drawing order: backdrop colour, map, black cover for effect states 13, 16, 17, 18 and 21,
     * underlay, enemies, party, the melee actor on top, missile, blood, skill effects, star,
     * damage numbers, then the UI. Any exception ends this frame's drawing and is printed instead
     * of reaching the caller.
     */
    public static void paint(Graphics graphics) {

        try {
            graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            graphics.setColor(0x5a4830);
            graphics.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            MapState.paint(graphics, 0, 0);
            switch (BattleRes.state) {
                case 13:
                case 16:
                case 17:
                case 18:
                case 21:
                    graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                    break;
                default:
                    break;
            }
            BattleRes.paintUnderlay(graphics);
            if (true) {
                if (BattleRes.enemies != null) {
                    for (int j = 0; j < BattleRes.enemies.length; j++) {
                        boolean isActive = false;
                        // A melee actor is skipped here and drawn once after both loops.
                        if (BattleRes.currentActor != null &&
                                BattleRes.currentActor.attackType == 0 &&
                                BattleRes.currentActor == BattleRes.enemies[j]) {
                            isActive = true;
                        }
                        if (!isActive) {
                            BattleRes.enemies[j].drawBattle(graphics);
                        }
                    }
                }

                for (int j = 0; j < GameCore.party.length; j++) {
                    boolean isActive = false;
                    if (BattleRes.currentActor != null &&
                            BattleRes.currentActor.attackType == 0 &&
                            BattleRes.currentActor == GameCore.party[j]) {
                        isActive = true;
                    }
                    // Inactive party members are not drawn.
                    if (!isActive && GameCore.party[j].active) {
                        GameCore.party[j].drawBattle(graphics);
                    }
                }
                // 近战行动者最后绘制，位于最上层
                if (BattleRes.currentActor != null && BattleRes.currentActor.attackType == 0) {
                    BattleRes.currentActor.drawBattle(graphics);
                }
            }

            if (BattleRes.currentActor != null &&
                    BattleRes.currentActor.missileAnim != null &&
                    BattleRes.currentActor.missileImg != null) {
                BattleRes.currentActor.missileAnim.draw(graphics, BattleRes.currentActor.missileImg.image,
                        BattleRes.currentActor.missileX,
                        BattleRes.currentActor.missileY);
            }
            if (BattleRes.bloodLargeAnim != null && BattleRes.bloodLargeImg != null) {
                BattleRes.bloodLargeAnim.draw(graphics, BattleRes.bloodLargeImg.image, BattleRes.hitX,
                        BattleRes.hitY);
            }
            if (BattleRes.bloodSmallAnim != null && BattleRes.bloodSmallImg != null) {
                BattleRes.bloodSmallAnim.draw(graphics, BattleRes.bloodSmallImg.image, BattleRes.hitX,
                        BattleRes.hitY);
            }
            if (BattleRes.effectAnims != null) {
                for (int j = 0; j < BattleRes.effectAnims.length; j++) {
                    // Effects with their own image use skillEffectImg; the rest are painted with
                    // the owning party member's base image, chosen by ownerIndex as in
                    // initSkillEffect.
                    if (BattleRes.effectAnims[j] != null && BattleRes.selectedSkill != null) {
                        if (BattleRes.selectedSkill.effectParams[0].length() > 1) {
                            if (BattleRes.skillEffectImg != null) {
                                BattleRes.effectAnims[j].paint(graphics, BattleRes.skillEffectImg.image);
                            }
                        }
                        else {
                            Actor laj = null;
                            switch (BattleRes.selectedSkill.ownerIndex) {
                                case 0:
                                    laj = GameCore.party[0];
                                    break;
                                case 1:
                                    laj = GameCore.party[1];
                                    break;
                                case 2:
                                    laj = GameCore.party[2];
                                    break;
                                default:
                                    break;
                            }
                            BattleRes.effectAnims[j].paint(graphics, laj.baseImage.image);
                        }
                    }
                }
            }

            if (BattleRes.starAnim != null && BattleRes.starImg != null) {
                BattleRes.starAnim.paint(graphics, BattleRes.starImg.image);
            }

            if (true) {
                // Errors from damage numbers are ignored here so the UI below still paints.
                try {
                    for (int j = 0; j < GameCore.party.length; j++) {
                        if (GameCore.party[j].active) {
                            drawDamageRecords(graphics, GameCore.party[j]);
                        }
                    }
                    for (int j = 0; j < BattleRes.enemies.length; j++) {
                        drawDamageRecords(graphics, BattleRes.enemies[j]);
                    }
                }
                catch (Exception ignored) {}
            }

            BattleRes.paintUi(graphics);

        }
        catch (Exception e1) {
            System.out.println("---------Battle Bug:------------");
            e1.printStackTrace();
            System.out.println("--------------------------------");
        }
    }

    /**
     * Aim lines show once the start prompt is gone and showOverlay is on; target rings show only
     * during enemy or ally selection.
     */
    private static void paintUnderlay(Graphics graphics) {
        if (BattleRes.showOverlay && BattleRes.state != 0) {
            paintEnemyLinks(graphics);
        }
        switch (BattleRes.state) {
            case 14:
            case 15:
                paintTargetMarks(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * One line from each living enemy to its aimTarget.
     */
    private static void paintEnemyLinks(Graphics graphics) {
        if (BattleRes.enemies != null) {
            for (int i = 0; i < BattleRes.enemies.length; i++) {
                if (BattleRes.enemies[i].hp > 0) {
                    paintLink(graphics, BattleRes.enemies[i], BattleRes.enemies[i].aimTarget);
                }
            }
        }
    }

    /**
     * Draws 22x9 ellipses at both ends and a line between them in dark red, then draws the same
     * shapes in bright red clipped to the 30-pixel band at scrollX, so a bright section moves
     * along the line.
     */
    private static void paintLink(Graphics graphics, Actor laj, Actor laj2) {
        int w = 11 * 2;
        int h = 9;
        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        graphics.setColor(0x640000);
        graphics.drawArc(laj.x - w / 2, laj.y - h / 2, w, h, 0, 360);
        graphics.drawArc(laj2.x - w / 2, laj2.y - h / 2, w, h, 0, 360);
        graphics.drawLine(laj.x, laj.y, laj2.x, laj2.y);
        graphics.setClip(BattleRes.scrollX, 0, 30, ScreenConfig.screenHeight);
        graphics.setColor(0xff0000);
        graphics.drawArc(laj.x - w / 2, laj.y - h / 2, w, h, 0, 360);
        graphics.drawArc(laj2.x - w / 2, laj2.y - h / 2, w, h, 0, 360);
        graphics.drawLine(laj.x, laj.y, laj2.x, laj2.y);
    }

    /**
     * Timeline, party panel and soft keys are drawn in every state; the switch adds the box for
     * the current state.
     */
    private static void paintUi(Graphics graphics) {

        BattleRes.paintTimeline(graphics);
        BattleRes.paintPartyPanel(graphics);
        GameCore.paintSoftKeys(graphics);

        switch (BattleRes.state) {
            case 0:
                BattleRes.paintStart(graphics);
                break;
            case 2:
                BattleRes.paintWin(graphics);
                break;
            case 3:
                BattleRes.paintLoot(graphics);
                break;
            case 8:
                paintCommandMenu(graphics, BattleRes.currentActor);
                break;
            case 9:
                BattleRes.paintSkillMenu(graphics);
                break;
            case 10:
                paintItemMenu(graphics);
                break;
            case 11:
                paintApproach(graphics);
                break;
            case 14:
            case 15:
                BattleRes.paintTargetInfo(graphics);
                break;
            case 21:
                paintShot(graphics);
                break;
            case 22:
                paintRevive(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Step 0 sizes the text box by lines: characters per line are (screenWidth - 32) /
     * chineseCharWidth and the height is one extra line over length / per line. Example: width 240
     * and character width 12 give 17 per line, so 26 characters take 2 lines.
     */
    private static void paintRevive(Graphics graphics) {
        switch (BattleRes.menuState) {
            case 0: {
                String s = "不幸阵亡没关系！立即复活并满血！还加送一块随机宝石哦！";

                int w = ScreenConfig.screenWidth - 16 * 2;
                int h = ScreenConfig.fontHeight * (s.length() / ((ScreenConfig.screenWidth - 16 * 2) / ScreenConfig.chineseCharWidth) + 1);
                int x = ScreenConfig.screenWidth / 2 - w / 2;
                int y = ScreenConfig.screenHeight / 2 - h / 2;
                GameCore.paintFrame(graphics, x - 2, y - 2, w + 2 * 2, h + 2 * 2);  // 2 meaning the border size
                GameCore.drawText(graphics, s, w / ScreenConfig.chineseCharWidth, 0, x, y, 0, 0x5a4830, false, 0);

                GameCore.paintOkKey(graphics);
                GameCore.paintBackKey(graphics);
                break;
            }
            case 1:
                GameCore.payment.paint(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Fixed 160-pixel box: header line with the slot counter, scrolling list, then item details.
     * Rows are what is left after the header and three lines plus 2 for details. Example: font
     * height 16 gives (160 - 17 - 50) / 16 = 5 rows.
     */
    private static void paintItemMenu(Graphics graphics) {

        int w = ScreenConfig.chineseCharWidth * 11;
        int h = 160;
        int x = ScreenConfig.screenWidth / 2 - w / 2;
        int y = ScreenConfig.screenHeight / 2 - h / 2;
        GameCore.paintFrame(graphics, x - 2, y - 2, w + 2 * 2, h + 2 * 2);  // 2 here means the border size
        int top = y;
        GameCore.drawBox(graphics, x, top, w, ScreenConfig.fontHeight, "");
        GameCore.drawText(graphics, (BattleRes.itemIndex + 1) + "/" + GameCore.inventorySize, 99, 24, (x + w) - 1, top, 0, 0x5a4830, false, 0);

        int listTop = top + (ScreenConfig.fontHeight + 1);
        itemVisibleRows = (h -
                (listTop - y) -
                (ScreenConfig.fontHeight * 3 + 2)) / ScreenConfig.fontHeight;

        GameCore.drawBox(graphics, x, listTop, w - 8, itemVisibleRows * ScreenConfig.fontHeight, "");
        GameCore.drawBox(graphics, x + (w - 7), listTop, 7, itemVisibleRows * ScreenConfig.fontHeight, "");  // scroll bar
        GameCore.drawScrollBar(graphics, x + (w - 7) + 3, listTop + 2, itemVisibleRows * ScreenConfig.fontHeight - 4);
        GameCore.drawCursor(graphics, x, listTop + (BattleRes.itemScroll * ScreenConfig.fontHeight), w - 8,
                ScreenConfig.fontHeight, BattleRes.state, 10, false, true);

        for (byte k = 0; k < BattleRes.itemVisibleRows; k++) {
            // Row k shows slot k + itemIndex - itemScroll, so the cursor row always holds
            // itemIndex.
            if (GameCore.inventory[k + (BattleRes.itemIndex - BattleRes.itemScroll)] != null) {
                boolean highlight = false;
                // Types 10 and 11 are highlighted; these are the only types inputItemMenu lets the
                // player use.
                switch (GameCore.inventory[k + (BattleRes.itemIndex - BattleRes.itemScroll)].type) {
                    case 10:
                    case 11:
                        highlight = true;
                        break;
                    default:
                        break;
                }
                GameCore.inventory[k + (BattleRes.itemIndex - BattleRes.itemScroll)].paint(graphics,
                        x + 1, listTop + k * ScreenConfig.fontHeight,
                        0, highlight, 0,
                        false);
            }
        }

        int detailTop = listTop + (BattleRes.itemVisibleRows * ScreenConfig.fontHeight + 1);
        GameCore.drawBox(graphics, x, detailTop, w, h - (detailTop - y), "");
        detailTop++;
        if (GameCore.inventory[BattleRes.itemIndex] != null) {
            GameCore.inventory[BattleRes.itemIndex].drawDetails(graphics, x + 1, detailTop,
                    w, h - (detailTop - y),
                    false, 0);
        }
    }

    /**
     * Clears a 64x32 box at the screen centre where startShot plays the shot animation.
     */
    private static void paintShot(Graphics graphics) {
        if (BattleRes.shotAnim != null) {
            GameCore.paintFrame(graphics, ScreenConfig.screenWidth / 2 - 32, ScreenConfig.screenHeight / 2 - 16,
                    64, 32);
            graphics.setColor(0);
            graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            graphics.fillRect(ScreenConfig.screenWidth / 2 - 32, ScreenConfig.screenHeight / 2 - 16, 64,
                    32);
            BattleRes.shotAnim.paint(graphics, BattleRes.shotImg.image);
        }
    }

    /**
     * Shows the loot title, then the item when it found a slot, or the full-inventory text when
     * lootSlot is -1.
     */
    private static void paintLoot(Graphics graphics) {
        if (BattleRes.lootItem != null) {
            int h = ScreenConfig.fontHeight * 2 + 2;
            int y = ScreenConfig.screenHeight / 2 - h / 2;

            int w = ScreenConfig.chineseCharWidth * 4 * 2 + 4;
            int x = ScreenConfig.screenWidth / 2 - w / 2;
            GameCore.paintFrame(graphics, x, y, w, h);
            int top = y;
            GameCore.drawText(graphics, GameCore.strings.get("battle.loot"), 99, 17,
                    ScreenConfig.screenWidth / 2, top, 0, 0x9400, false, 0);

            int lineY = top + ScreenConfig.fontHeight;
            GameCore.drawLine(graphics, x, lineY, (x + w) - 1, lineY);
            lineY += 2;

            if (BattleRes.lootSlot > -1) {
                BattleRes.lootItem.paint(graphics, x + 1, lineY,
                        w - 2, true, 2,
                        false);
            }
            else {
                GameCore.drawText(graphics, GameCore.strings.get("battle.itemFull"), 99, 0, x + 1, lineY, 0,
                        0x5a4830, false,
                        0);
            }
        }
    }

    /**
     * One row per party slot, placed by slot index, so an inactive member leaves a gap. The
     * level-up mark uses the same test initLoot applies later, on exp plus this battle's gain.
     */
    private static void paintWin(Graphics graphics) {
        int h = ScreenConfig.fontHeight * 4 + 2;
        int y = ScreenConfig.screenHeight / 2 - h / 2;

        int w = ScreenConfig.chineseCharWidth * 7 + 4;
        int x = ScreenConfig.screenWidth / 2 - w / 2;
        GameCore.paintFrame(graphics, x, y, w, h);
        int top = y;
        GameCore.drawText(graphics, GameCore.strings.get("battle.win"), 99, 17, ScreenConfig.screenWidth / 2, top, 0,
                0x9400, false,
                0);

        int lineY = top + ScreenConfig.fontHeight;
        GameCore.drawLine(graphics, x, lineY, (x + w) - 1, lineY);
        lineY += 2;
        for (int j = 0; j < GameCore.party.length; j++) {
            if (GameCore.party[j].active) {
                String s = GameCore.party[j].name + " +" + expGains[j];
                if (GameCore.party[j].exp + expGains[j] >= GameCore.party[j].level *
                        GameCore.config.getInt("expPlus")) {
                    s = s + " " + GameCore.strings.get("battle.update");
                }

                GameCore.drawText(graphics,
                        s,
                        99, 0, x + 1, lineY + j * ScreenConfig.fontHeight, 0, 0x5a4830, false, 0);
            }
        }
    }

    /**
     * Three list rows with a scroll bar above a six-line box for the highlighted skill's details.
     */
    private static void paintSkillMenu(Graphics graphics) {
        int h = ScreenConfig.fontHeight * 3 + ScreenConfig.fontHeight * 6 + 4;
        int x = ScreenConfig.screenWidth / 2 - panelWidth / 2;
        int y = ScreenConfig.screenHeight / 2 - h / 2;
        GameCore.paintFrame(graphics, x - 2, y - 2, panelWidth + 2 * 2, h + 2 * 2);  // 2 meaning the border size
        GameCore.drawBox(graphics, x, y, panelWidth, ScreenConfig.fontHeight * 3, "");
        GameCore.drawBox(graphics, x + (panelWidth - 7), y, 7, ScreenConfig.fontHeight * 3,
                "");  // scroll bar
        GameCore.drawScrollBar(graphics, x + (panelWidth - 7) + 3, y + 2, ScreenConfig.fontHeight * 3 - 4);
        GameCore.drawCursor(graphics, x, y + (BattleRes.skillScroll * ScreenConfig.fontHeight),
                panelWidth - 8,
                ScreenConfig.fontHeight, BattleRes.state, 9, false,
                true);
        // Row b shows skill b + skillIndex - skillScroll; rows are drawn only while that many
        // skills exist.
        for (byte b = 0; b < 3; b++) {
            if (BattleRes.skillIds.length > b) {
                paintSkillRow(graphics, b + (BattleRes.skillIndex - BattleRes.skillScroll), x + 1,
                        y + (b * ScreenConfig.fontHeight));
            }
        }
        int detailY = y + (ScreenConfig.fontHeight * 3 + 1);
        GameCore.drawBox(graphics, x, detailY, panelWidth, ScreenConfig.fontHeight * 6 + 2, "");
        detailY++;
        if (BattleRes.skillIds.length > 0) {
            StatusMenu.drawSkillInfo(graphics, ((BattleUnit) BattleRes.currentActor).playerIndex,
                    BattleRes.skillIds[BattleRes.skillIndex], x + 1, detailY,
                    panelWidth - 2 * 2);
        }
    }

    /**
     * costIcon is a strip of 7-pixel icons: clipping a 7x7 window and shifting the strip left by
     * playerIndex * 7 shows that member's cost icon, and a shift of 3 * 7 shows the time icon. The
     * cost turns red when mp is below it.
     */
    private static void paintSkillRow(Graphics graphics, int i, int x, int y) {
        GameCore.drawText(graphics, BattleRes.skillNames[i], 99, 0, x, y, 0, 0x5a4830, false,
                0);

        int iconX = x + (ScreenConfig.chineseCharWidth * 7 / 2 - 2);
        if (BattleRes.costIcon == null) {
            BattleRes.costIcon = Image2.load("/skillCost.png");
        }
        graphics.setClip(iconX, y + ScreenConfig.fontHeight / 2 - 3, 7, 7);
        graphics.drawImage(BattleRes.costIcon.image,
                iconX - ((BattleUnit) BattleRes.currentActor).playerIndex * 7,
                y + ScreenConfig.fontHeight / 2 - 3, 0);
        iconX += 9;
        short cost = BattleRes.skillCosts[i];
        int costColor;
        if (BattleRes.currentActor.mp >= cost) {  // 怒气值不足时显示红色的消耗值
            costColor = 0x5a4830;
        }
        else {
            costColor = 0xc00000;
        }
        GameCore.drawText(graphics, "" + cost, 99, 0, iconX, y, 0, costColor, false, 0);

        int timeX = iconX + ScreenConfig.chineseCharWidth * 3 / 2;
        graphics.setClip(timeX, y + ScreenConfig.fontHeight / 2 - 3, 7, 7);
        graphics.drawImage(BattleRes.costIcon.image, timeX - 3 * 7, y + ScreenConfig.fontHeight / 2 - 3
                , 0);  // 7 here is the base width of costIcon
        timeX += 8;
        short time = BattleRes.skillTimes[i];
        GameCore.drawText(graphics, "" + time, 99, 0, timeX, y, 0, 0x5a4830, false, 0);
    }

    private static void paintApproach(Graphics graphics) {}

    /**
     * Box below the timeline (which ends at y 20) for targets[0]: name and level, hp bar, mp bar,
     * then one line per active buff. The height adds one font line per active buff, counted first.
     */
    private static void paintTargetInfo(Graphics graphics) {
        int count = 0;
        for (int i = 0; i < BattleRes.targets[0].buffs.length; i++) {
            if (BattleRes.targets[0].buffs[i] != null && BattleRes.targets[0].buffs[i].active) {
                count++;
            }
        }

        int top = 21;
        int w =
                GameCore.font.stringWidth(BattleRes.targets[0].name) + 3 *
                        ScreenConfig.chineseCharWidth;

        int h = ScreenConfig.fontHeight + 2 * 4 + count * ScreenConfig.fontHeight;
        int x = ScreenConfig.screenWidth / 2 - w / 2;
        GameCore.paintFrame(graphics, x, top, w, h);
        int lineY = top;
        GameCore.drawText(
                graphics,
                BattleRes.targets[0].name + "[" + BattleRes.targets[0].level + "]",
                99, 0,
                x,
                lineY,
                0,
                0x5a4830, false,
                0);
        int rowY = lineY + ScreenConfig.fontHeight;
        GameCore.drawBar(graphics, false, BattleRes.targets[0].hp,
                BattleRes.targets[0].maxHp, x,
                rowY,
                w, 2, 0xc900, 0x6100);
        rowY += 2 * 2;
        GameCore.drawBar(graphics, false, BattleRes.targets[0].mp,
                BattleRes.targets[0].maxMp, x,
                rowY,
                w, 2, Actor.barColors[0][0], Actor.barColors[0][1]);
        rowY += 2 * 2;
        for (int i = 0; i < BattleRes.targets[0].buffs.length; i++) {
            if (BattleRes.targets[0].buffs[i] != null && BattleRes.targets[0].buffs[i].active) {
                BattleRes.targets[0].buffs[i].paintInfo(graphics, x, rowY, w);
                rowY += ScreenConfig.fontHeight;
            }
        }
    }

    /**
     * Three ellipses, black, yellow and black, around each target; slot 0 gets a second smaller
     * set that marks the primary target. Slot 0 is read even without a null check, so it relies on
     * selectTargets having filled it.
     */
    private static void paintTargetMarks(Graphics graphics) {
        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        for (int i = 0; i < BattleRes.targets.length; i++) {
            if (BattleRes.targets[i] != null) {
                graphics.setColor(0);
                graphics.drawArc(BattleRes.targets[i].x - 22, BattleRes.targets[i].y - 11, 44, 22, 0,
                        360);
                graphics
                        .drawArc(BattleRes.targets[i].x - 20, BattleRes.targets[i].y - 9, 40, 18, 0, 360);
                graphics.setColor(0xffff00);
                graphics
                        .drawArc(BattleRes.targets[i].x - 21, BattleRes.targets[i].y - 10, 42, 20, 0, 360);
            }
            if (i == 0) {
                graphics.setColor(0);
                graphics.drawArc(BattleRes.targets[i].x - 16, BattleRes.targets[i].y - 7, 32, 14, 0,
                        360);
                graphics
                        .drawArc(BattleRes.targets[i].x - 14, BattleRes.targets[i].y - 5, 28, 10, 0, 360);
                graphics.setColor(0xffff00);
                graphics
                        .drawArc(BattleRes.targets[i].x - 15, BattleRes.targets[i].y - 6, 30, 12, 0, 360);
            }
        }
    }

    private static void paintStart(Graphics graphics) {  // 战斗开始的提示框
        String s = GameCore.strings.get("battle.start");
        int textWidth = GameCore.font.stringWidth(s);
        int h = ScreenConfig.fontHeight;
        int x = ScreenConfig.screenWidth / 2 - textWidth / 2;
        int y = ScreenConfig.screenHeight / 2 - h / 2;
        GameCore.paintFrame(graphics, x, y, textWidth, h);
        GameCore.drawText(graphics, s, 99, 0, x, y, 0, 0x5a4830, false, 0);
    }

    /**
     * Heads move along the track by gauge: x = 3 + gauge * trackWidth / 10000. Example: screen
     * width 240 gives a track of 222, and gauge 5000 puts the head at 114. Enemies sit on the
     * lower half, party on the upper half, and targeted enemies get an arrow while choosing an
     * enemy.
     */
    private static void paintTimeline(Graphics graphics) {  // TOP BAR
        int x = 3;
        int y = 3;
        int w = ScreenConfig.screenWidth - 6;
        int h = 17;
        GameCore.paintFrame(graphics, x, y, w, h);
        GameCore.drawLine(graphics, x, y + h / 2, (x + w) - 1, y + h / 2);
        int trackWidth = w - 12;
        if (BattleRes.enemies != null) {
            for (int i = 0; i < BattleRes.enemies.length; i++) {
                int barX = 3 + BattleRes.enemies[i].actionGauge * trackWidth / 10000;
                int barY = (y + h) - 12;

                BattleRes.enemies[i].drawHead(graphics, barX, barY);

                if (BattleRes.state == 14 && BattleRes.targets != null) {
                    for (int j = 0; j < BattleRes.targets.length; j++) {
                        if (BattleRes.targets[j] == BattleRes.enemies[i]) {
                            GameCore.drawArrow(graphics, barX + 5, barY + 12, 0);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < GameCore.party.length; i++) {
            GameCore.party[i].drawHead(graphics,
                    3 + GameCore.party[i].actionGauge * trackWidth / 10000,
                    y);
        }
    }

    /**
     * Splits the panel into three slots, centres each status bar in its slot and draws dividers
     * between slots.
     */
    private static void paintPartyPanel(Graphics graphics) {  // BOTTOM PANEL
        panelHeight = (byte) (ScreenConfig.fontHeight + 12 * 2);
        int x = 3;
        int y = (ScreenConfig.screenHeight - 3) - panelHeight;
        int w = ScreenConfig.screenWidth - 6;
        GameCore.paintFrame(graphics, x, y, w, panelHeight);
        int baseX = x;
        int baseY = y;
        int slotW = (w - 2) / 3;
        for (int i = 0; i < GameCore.party.length; i++) {
            GameCore.party[i].drawStatusBar(graphics,
                    (baseX + slotW / 2 - barWidth / 2) +
                            i * (slotW + 1),
                    baseY);
            if (i < GameCore.party.length - 1) {
                GameCore.drawLine(graphics, (baseX + i) + slotW * (i + 1), baseY, (baseX + i) + slotW * (i + 1),
                        baseY + panelHeight - 1);
            }
        }
    }

    /**
     * Per frame: advance effect and blood animations, tick every enemy and each active member, run
     * the current state's handler, move the highlight band, then check victory and defeat. The
     * checks come after the handler, so they can replace a state the handler just set.
     */
    public static void update() {
        if (BattleRes.effectAnims != null) {
            for (int i = 0; i < BattleRes.effectAnims.length; i++) {
                if (BattleRes.effectAnims[i] != null) {
                    BattleRes.effectAnims[i].update();
                }
            }
        }
        BattleRes.bloodLargeAnim.update();
        BattleRes.bloodSmallAnim.update();
        boolean shouldTick = true;
        if (shouldTick) {
            if (BattleRes.enemies != null) {
                for (int i = 0; i < BattleRes.enemies.length; i++) {
                    BattleRes.enemies[i].tick();
                }
            }
            for (int i = 0; i < GameCore.party.length; i++) {
                if (GameCore.party[i].active) {
                    GameCore.party[i].updateBattle();
                }
            }
        }
        switch (BattleRes.state) {
            case 0:
                updateStart();
                break;

            case 1:
                updateTurnOrder();
                break;

            case 7:
                BattleRes.updateAttack();
                break;

            case 11:
                BattleRes.updateApproach();
                break;

            case 12:
                BattleRes.updateReturn();
                break;

            case 13:
                BattleRes.updateSkillEffect();
                break;

            case 16:
                BattleRes.updateEffectFlight();
                break;

            case 17:
                BattleRes.updateCasting();
                break;

            case 18:
                BattleRes.updateBuffing();
                break;

            case 19:
                BattleRes.updateDying();
                break;

            case 20:
                BattleRes.updateBuffTick();
                break;

            case 21:
                BattleRes.updateShot();
                break;

            default:
                break;
        }
        updateScroll();

        boolean allDead = true;
        if (BattleRes.enemies != null) {
            for (int i = 0; i < BattleRes.enemies.length; i++) {
                // Victory needs every enemy at deathState 2, so units still dying hold it back.
                if (BattleRes.enemies[i].deathState < 2) {
                    allDead = false;
                    break;
                }
            }
        }

        // 敌人全部死亡则胜利
        if (BattleRes.state != 2 &&
                BattleRes.state != 3 &&
                allDead &&
                BattleRes.enemies != null) {
            setState((byte) 2);
            return;
        }

        if (BattleRes.state != 0) {
            boolean partyDead = true;
            for (int i = 0; i < GameCore.party.length; i++) {
                // Defeat is judged by body action 5, not hp, so members still playing their death
                // action count as standing.
                if (GameCore.party[i].active && GameCore.party[i].bodyAnim.action != 5) {
                    partyDead = false;
                }
            }
            if (BattleRes.state != 22 && partyDead) {
                startRevive();
                return;
            }
        }
    }

    private static void updateStart() {}

    /**
     * Keeps the caster in action 2 and restarts its cast animation when effectParams[3] is 0; once
     * the shot animation ends, state 13 starts the skill effect.
     */
    private static void updateShot() {
        if (BattleRes.currentActor.bodyAnim.action != 2) {
            BattleRes.currentActor.bodyAnim.setAction(2);
        }

        if (BattleRes.currentActor.castAnim.action == -1 &&
                Integer.parseInt(BattleRes.selectedSkill.effectParams[3]) == 0) {
            BattleRes.currentActor.castAnim.setAction(0);
        }

        if (BattleRes.shotAnim != null) {
            if (BattleRes.shotAnim.action == -1) {
                BattleRes.setState((byte) 13);
            }
            BattleRes.shotAnim.update();
        }
    }

    /**
     * Deaths are handled first; otherwise waits for the turn-start buff's animation and the
     * actor's damage numbers, then continues with the next buff slot.
     */
    private static void updateBuffTick() {
        if (!BattleRes.checkDeaths() && BattleRes.currentBuff != null) {
            if (BattleRes.currentBuff.anim != null && BattleRes.currentBuff.anim.action == -1 &&
                    recordsDone(BattleRes.currentActor)) {
                BattleRes.applyTurnBuffs();
            }
        }
    }

    /**
     * Death is finished when the action has ended (-1) or reached action 5; deathState 2 then
     * counts for victory, and state 1 lets the next death or turn be picked.
     */
    private static void updateDying() {
        if (BattleRes.pendingActor.bodyAnim.action == -1 || BattleRes.pendingActor.bodyAnim.action == 5) {
            BattleRes.pendingActor.deathState = 2;
            BattleRes.setState((byte) 1);
        }
    }

    /**
     * Wraps to -30 so the 30-pixel band re-enters from beyond the left edge.
     */
    private static void updateScroll() {
        BattleRes.scrollX += 6;
        if (BattleRes.scrollX > ScreenConfig.screenWidth) {
            BattleRes.scrollX = -30;
        }
    }

    /**
     * Waits until no buff on any buff target has a running animation. Then every buff of type 8,
     * 9, 10, 11, 14 or 15 on those targets is applied, not just the new one, and the turn ends.
     */
    private static void updateBuffing() {
        boolean done = true;
        for (int i = 0; i < BattleRes.buffTargets.length; i++) {
            if (BattleRes.buffTargets[i] != null) {
                for (int j = 0; j < BattleRes.buffTargets[i].buffs.length; j++) {
                    if (BattleRes.buffTargets[i].buffs[j] != null) {
                        if (BattleRes.buffTargets[i].buffs[j].anim != null &&
                                BattleRes.buffTargets[i].buffs[j].anim.action != -1) {
                            done = false;
                            break;
                        }
                    }
                }
            }
        }
        if (done) {
            for (int i = 0; i < BattleRes.buffTargets.length; i++) {
                if (BattleRes.buffTargets[i] != null) {
                    for (int j = 0; j < BattleRes.buffTargets[i].buffs.length; j++) {
                        if (BattleRes.buffTargets[i].buffs[j] != null) {
                            switch (BattleRes.buffTargets[i].buffs[j].type) {
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 14:
                                case 15:
                                    BattleRes.buffTargets[i].buffs[j].apply();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            setState((byte) 1);
        }
    }

    /**
     * When the star finishes, the shot runs if useShotAnim is set, otherwise the effect starts.
     */
    private static void updateCasting() {
        if (BattleRes.starAnim.action == -1) {
            if (BattleRes.useShotAnim) {
                startShot();
            }
            else {
                BattleRes.setState((byte) 13);
            }
        }
        BattleRes.starAnim.update();
    }

    /**
     * Each effect flies from the caster's home toward 20 pixels right of its target, holding
     * action 0 on the way. On arrival it takes the skill's action, or a random choice of 1, 6 or 7
     * when that action is 0; arrived effects get this each frame until all have landed. State 13
     * is then set directly so initSkillEffect does not rebuild them.
     */
    private static void updateEffectFlight() {
        int action = Integer.parseInt(BattleRes.selectedSkill.effectParams[1]);
        boolean allOver = true;
        for (int i = 0; i < BattleRes.effectAnims.length; i++) {
            if (BattleRes.effectAnims[i] != null && BattleRes.targets[i] != null) {
                boolean arrived =
                        moveAnimation(BattleRes.effectAnims[i], BattleRes.currentActor.homeX,
                                BattleRes.currentActor.homeY, BattleRes.targets[i].x + 20,
                                BattleRes.targets[i].y);
                if (arrived) {
                    if (action != 0) {
                        BattleRes.effectAnims[i].setAction(action);
                    }
                    else {
                        switch (GameCore.random(0, 2)) {
                            case 0:
                                BattleRes.effectAnims[i].setAction(1);
                                break;
                            case 1:
                                BattleRes.effectAnims[i].setAction(6);
                                break;
                            default:
                                BattleRes.effectAnims[i].setAction(7);
                                break;
                        }
                    }
                }
                else {
                    if (BattleRes.effectAnims[i].action != 0) {
                        BattleRes.effectAnims[i].setAction(0);
                    }
                    allOver = false;
                }
            }
        }
        if (allOver) {
            BattleRes.state = 13;
        }
    }

    /**
     * Damage lands on a target when the animation's frame equals one of the skill's hit frames; a
     * target without its own animation follows slot 0. A single hit frame of -1 means no damage.
     * When every animation has ended, skills with buff parameters go to initBuffing, others end
     * the turn.
     */
    private static void updateSkillEffect() {
        boolean allGone = true;
        for (int i = 0; i < BattleRes.effectAnims.length; i++) {
            if (BattleRes.effectAnims[i] != null && BattleRes.effectAnims[i].action != -1) {
                allGone = false;
                break;
            }
        }
        for (int i = 0; i < BattleRes.targets.length; i++) {
            if (BattleRes.targets[i] != null && BattleRes.targets[i].hp > 0 &&
                    (BattleRes.selectedSkill.hitFrames.length != 1 || BattleRes.selectedSkill.hitFrames[0] != -1)) {
                for (int j = 0; j < BattleRes.selectedSkill.hitFrames.length; j++) {
                    int idx = 0;
                    if (BattleRes.effectAnims[i] != null) {
                        idx = i;
                    }
                    if (BattleRes.effectAnims[idx].frame == BattleRes.selectedSkill.hitFrames[j]) {
                        BattleRes.applySkillDamage(BattleRes.targets[i]);
                    }
                }
            }
        }
        if (allGone) {
            boolean hasFollow = false;
            if (BattleRes.selectedSkill.buffParams.length > 1) {
                hasFollow = true;
            }
            if (hasFollow) {
                BattleRes.initBuffing((byte) 13, BattleRes.pendingParam);
            }
            else {
                BattleRes.setState((byte) 1);
            }
        }
        if (BattleRes.currentActor.bodyAnim.action != 2) {
            BattleRes.currentActor.bodyAnim.setAction(2);
        }
        if (BattleRes.currentActor.castAnim.action == -1 &&
                Integer.parseInt(BattleRes.selectedSkill.effectParams[3]) == 0) {
            BattleRes.currentActor.castAnim.setAction(0);
        }
    }

    /**
     * Melee resolves a hit whenever the body frame matches a hit frame, and returns once the
     * strike action (1, or 6 for ArcherUnit) stops. Ranged moves the missile to 15 pixels above
     * the target; on arrival it plays impact action 2, whose hit frames are resolved in
     * updateReturn.
     */
    private static void updateAttack() {
        switch (BattleRes.currentActor.attackType) {
            case 0:
                for (int i = 0; i < BattleRes.currentActor.hitFrames.length; i++) {
                    if (BattleRes.currentActor.bodyAnim.frame == BattleRes.currentActor.hitFrames[i]) {
                        resolveAttack(BattleRes.targets[0]);
                    }
                }
                if (BattleRes.currentActor instanceof ArcherUnit) {
                    if (BattleRes.currentActor.bodyAnim.action != 6) {
                        BattleRes.setState((byte) 12);
                    }
                }
                else {
                    if (BattleRes.currentActor.bodyAnim.action != 1) {
                        BattleRes.setState((byte) 12);
                    }
                }
                break;
            case 1:
            case 2: {
                int tx = BattleRes.targets[0].x;
                int ty = BattleRes.targets[0].y - 15;

                BattleRes.currentActor.missileX =
                        stepToward(BattleRes.currentActor.missileX, BattleRes.currentActor.missileStartX, tx,
                                BattleRes.currentActor.missileSpeed);
                BattleRes.currentActor.missileY =
                        stepToward(BattleRes.currentActor.missileY, BattleRes.currentActor.missileStartY, ty,
                                BattleRes.currentActor.missileSpeed);

                if (BattleRes.currentActor.missileAnim.action != 1) {
                    BattleRes.currentActor.missileAnim.play(1, BattleRes.currentActor.missileX,
                            BattleRes.currentActor.missileY);
                }
                if (BattleRes.currentActor.bodyAnim.action != 1) {
                    BattleRes.currentActor.bodyAnim.play(1, BattleRes.currentActor.x,
                            BattleRes.currentActor.y);
                }

                if (BattleRes.currentActor.missileX == tx && BattleRes.currentActor.missileY == ty) {
                    BattleRes.setState((byte) 12);
                    BattleRes.currentActor.missileAnim.play(2, BattleRes.currentActor.missileX,
                            BattleRes.currentActor.missileY);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Melee walks back home and finishes once the target's numbers have cleared. Ranged resolves
     * hits on the impact frames and finishes when the target's numbers are clear. Both then offer
     * attack-triggered buffs using the last hit kind.
     */
    private static void updateReturn() {
        boolean arrived = false;
        switch (BattleRes.currentActor.attackType) {
            case 0:
                if (moveActor(BattleRes.targetX, BattleRes.targetY, BattleRes.currentActor.homeX,
                        BattleRes.currentActor.homeY) &&
                        recordsDone(BattleRes.targets[0])) {
                    arrived = true;
                }
                break;
            case 1:
            case 2:
                for (int i = 0; i < BattleRes.currentActor.hitFrames.length; i++) {
                    if (BattleRes.currentActor.missileAnim.frame == BattleRes.currentActor.hitFrames[i]) {
                        resolveAttack(BattleRes.targets[0]);
                    }
                }
                if (recordsDone(BattleRes.targets[0])) {
                    arrived = true;
                }
                break;
            default:
                break;
        }
        if (arrived) {
            BattleRes.initBuffing((byte) 12, BattleRes.lastHitType);
        }
    }

    /**
     * Melee walks to the stand point; ranged waits for the launch action to end. Both then enter
     * the attack state.
     */
    private static void updateApproach() {
        switch (BattleRes.currentActor.attackType) {
            case 0:
                if (moveActor(BattleRes.currentActor.homeX, BattleRes.currentActor.homeY, BattleRes.targetX,
                        BattleRes.targetY)) {
                    BattleRes.setState((byte) 7);
                }
                break;
            case 1:
            case 2:
                if (BattleRes.currentActor.bodyAnim.action != 1) {
                    BattleRes.currentActor.bodyAnim.play(1, BattleRes.currentActor.x,
                            BattleRes.currentActor.y);
                }
                if (BattleRes.currentActor.missileAnim.action == -1) {
                    BattleRes.setState((byte) 7);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the actor one step on each axis with divisor 8. Example: x from 210 to 54 moves 19 per
     * step, 210, 191, ... 58, then snaps to 54 on the ninth update.
     */
    private static boolean moveActor(int x, int y, int tx, int ty) {
        BattleRes.currentActor.x =
                stepToward(BattleRes.currentActor.x, x, tx, 8);
        BattleRes.currentActor.y =
                stepToward(BattleRes.currentActor.y, y, ty, 8);
        return BattleRes.currentActor.x == tx && BattleRes.currentActor.y == ty;
    }

    /**
     * Same stepping for an animation's position, stored back as shorts.
     */
    private static boolean moveAnimation(Animation lz, int x, int y, int tx, int ty) {
        lz.x = (short) stepToward(lz.x, x, tx, 8);
        lz.y = (short) stepToward(lz.y, y, ty, 8);
        return lz.x == tx && lz.y == ty;
    }

    /**
     * The step is fixed by the start and target, not the current position, so speed stays
     * constant; it is at least 1, and the last step snaps to the target instead of overshooting.
     */
    private static int stepToward(int cur, int from, int target, int divisor) {
        int step = Math.abs(target - from) / divisor;
        if (step < 1) {
            step = 1;
        }
        int next;
        if (cur <= target - step) {
            next = cur + step;
        }
        else if (cur >= target + step) {
            next = cur - step;
        }
        else {
            next = target;
        }
        return next;
    }

    /**
     * Deaths are handled before any turn. The first active party member with a full gauge goes
     * before any enemy, lower indices first; its gauge is held at 10000. A queued skill starts
     * casting; otherwise turn-start buffs run. With nobody ready nothing changes.
     */
    private static void updateTurnOrder() {
        if (BattleRes.checkDeaths()) {
            return;
        }
        // player
        for (int i = 0; i < GameCore.party.length; i++) {
            if (GameCore.party[i].active &&
                    GameCore.party[i].actionGauge >= 10000) {
                GameCore.party[i].actionGauge = 10000;
                BattleRes.currentActor = GameCore.party[i];
                if (GameCore.party[i].pendingSkill != null) {
                    GameCore.party[i].startPendingSkill();
                    BattleRes.setState((byte) 17);
                }
                else {
                    BattleRes.buffIndex = 0;
                    BattleRes.applyTurnBuffs();
                }
                return;
            }
        }
        // enemy
        if (BattleRes.enemies != null) {
            for (int i = 0; i < BattleRes.enemies.length; i++) {
                if (BattleRes.enemies[i].actionGauge >= 10000) {
                    BattleRes.enemies[i].actionGauge = 10000;
                    BattleRes.currentActor = BattleRes.enemies[i];
                    if (BattleRes.enemies[i].pendingSkill != null) {
                        BattleRes.enemies[i].startPendingSkill();
                        BattleRes.setState((byte) 17);
                    }
                    else {
                        BattleRes.buffIndex = 0;
                        BattleRes.applyTurnBuffs();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Picks one unit with hp at 0 or less that has not started dying; party members are checked
     * before enemies, and among several the highest index wins. Returns true after switching to
     * the dying state so callers stop this frame.
     */
    private static boolean checkDeaths() {
        Actor ready = null;

        for (int i = 0; i < GameCore.party.length; i++) {
            if (GameCore.party[i].active && GameCore.party[i].hp <= 0 &&
                    GameCore.party[i].deathState == 0) {
                ready = GameCore.party[i];
            }
        }

        if ((ready == null) && BattleRes.enemies != null) {
            for (int i = 0; i < BattleRes.enemies.length; i++) {
                if (BattleRes.enemies[i].hp <= 0 && BattleRes.enemies[i].deathState == 0) {
                    ready = BattleRes.enemies[i];
                }
            }
        }

        if (ready != null) {
            BattleRes.pendingActor = ready;
            BattleRes.setState((byte) 19);
            return true;
        }
        return false;
    }

    /**
     * Runs the handler for the current state. Outside the revive dialog key 0 also toggles the aim
     * lines; in that dialog key 0 confirms instead.
     */
    public static void handleInput() {
        switch (BattleRes.state) {
            case 0:
                inputStart();
                break;

            case 2:
                inputWin();
                break;

            case 3:
                inputLoot();
                break;

            case 8:
                inputCommand();
                break;

            case 9:
                inputSkillMenu();
                break;

            case 10:
                inputItemMenu();
                break;

            case 14:
                inputSelectEnemy();
                break;

            case 15:
                inputSelectAlly();
                break;

            case 22:
                inputRevive();
                break;

            default:
                break;
        }
        if (BattleRes.state != 22) {
            if (GameCore.input.isPressed(0)) {
                BattleRes.showOverlay = !BattleRes.showOverlay;
            }
        }
    }

    /**
     * Step 0: key 0 starts the payment, key 1 leaves the battle. Step 1: on a key, result 2
     * restores the whole party, returns directly to state 1 and gives a random gem in the first
     * free slot; result 3 shows the offer again. The payment handler updates each frame of step 1.
     */
    private static void inputRevive() {
        switch (BattleRes.menuState) {
            case 0:
                if (GameCore.input.isPressed(0)) {
                    GameCore.payment.start();
                    BattleRes.menuState = 1;
                }
                else if (GameCore.input.isPressed(1)) {
                    Game.openScene(5, -1, 2, -1);
                }
                break;
            case 1:
                if (GameCore.input.isPressed(0) || GameCore.input.isPressed(1)) {
                    if (GameCore.payment.result == 2) {
                        BattleRes.state = 1;
                        for (int i = 0; i < GameCore.party.length; i++) {
                            GameCore.party[i].hp = GameCore.party[i].maxHp;
                            GameCore.party[i].bodyAnim.setAction(0);
                            GameCore.party[i].deathState = 0;
                        }
                        // 复活后赠送一块随机宝石
                        int slot = -1;
                        for (int i = 0; i < GameCore.inventory.length; i++) {
                            if (GameCore.inventory[i] == null) {
                                slot = i;
                                break;
                            }
                            else if (GameCore.inventory[i].count <= 0) {
                                slot = i;
                                break;
                            }
                        }
                        if (slot > -1) {
                            GameCore.inventory[slot] = Equipment.randomGem();
                        }
                        GameCore.payment.reset();
                    }
                    else if (GameCore.payment.result == 3) {
                        startRevive();
                    }
                }
                GameCore.payment.update();
                break;
            default:
                break;
        }
    }

    /**
     * Up and down move index and row together and wrap. Example: 20 slots and 5 rows, up from slot
     * 0 goes to slot 19 on the bottom row, showing slots 15..19. Confirm needs a type 10 or 11
     * item with count above 0, and type 11 also needs party[2] active. Back returns to the command
     * menu directly, so no rage is added.
     */
    private static void inputItemMenu() {
        if (GameCore.input.isPressed(3)) {
            itemIndex--;
            if (itemScroll > 0) {
                itemScroll--;
            }
            if (itemIndex < 0) {
                itemIndex = (byte) (GameCore.inventorySize - 1);
                itemScroll = (byte) (itemVisibleRows - 1);

            }
        }
        else if (GameCore.input.isPressed(4)) {
            itemIndex++;
            if (itemScroll < itemVisibleRows - 1) {
                itemScroll++;
            }
            if (itemIndex >= GameCore.inventorySize) {
                itemIndex = 0;
                itemScroll = 0;
            }
        }
        // 选中物品
        else if (GameCore.input.isPressed(2)) {
            boolean use = false;

            if (GameCore.inventory[itemIndex] != null) {
                if (GameCore.inventory[itemIndex].count > 0 &&
                        (GameCore.inventory[itemIndex].type == 10 ||
                                GameCore.inventory[itemIndex].type == 11)) {
                    use = true;
                }
                if (GameCore.inventory[itemIndex].type == 11 &&
                        !GameCore.party[2].active) {
                    use = false;
                }
            }
            if (use) {
                BattleRes.setState((byte) 15);
            }
        }
        else if (GameCore.input.isPressed(1)) {
            BattleRes.state = 8;
        }
    }

    private static void inputLoot() {
        if (GameCore.input.isPressed(2)) {
            BattleRes.leaveBattle();
        }
    }

    /**
     * Maps 4, 19 and 27 set the event id that moves the story on; every battle end then opens the
     * field scene with the saved map and spawn point.
     */
    private static void leaveBattle() {
        switch (BattleRes.fieldMap) {
            case 4:
                GameCore.eventId = 7;
                break;
            case 19:
                GameCore.eventId = 20;
                break;
            case 27:
                GameCore.eventId = 23;
                break;
            default:
                break;
        }
        Game.openScene(5, MapState.mapId, 7, BattleRes.fieldMap,
                BattleRes.spawnX, BattleRes.spawnY);
    }

    /**
     * Confirm opens the loot step, which also applies the experience.
     */
    private static void inputWin() {
        if (GameCore.input.isPressed(2)) {
            BattleRes.setState((byte) 3);
        }
    }

    public static void setSelectedSkill(SkillEntry n) {
        BattleRes.selectedSkill = n;
    }

    /**
     * Up and down move through skillIds with a three-row window and wrap. Confirm builds the skill
     * at its current level; with enough mp, target types below 6 choose an enemy, others an ally.
     * Without enough mp nothing happens.
     */
    private static void inputSkillMenu() {
        if (GameCore.input.isPressed(3)) {
            if (BattleRes.skillIds.length > 0) {
                BattleRes.skillIndex--;
                if (BattleRes.skillScroll > 0) {
                    BattleRes.skillScroll--;
                }
                if (BattleRes.skillIndex < 0) {
                    BattleRes.skillIndex = (byte) (BattleRes.skillIds.length -
                            1);
                    if (BattleRes.skillIds.length >= 3) {
                        BattleRes.skillScroll = 2;
                    }
                    else {
                        BattleRes.skillScroll = (byte) (BattleRes.skillIds.length -
                                1);
                    }
                }
            }
        }
        else if (GameCore.input.isPressed(4)) {
            if (BattleRes.skillIds.length > 0) {
                BattleRes.skillIndex++;

                if (BattleRes.skillScroll < 2) {
                    BattleRes.skillScroll++;
                }
                if (BattleRes.skillIndex > BattleRes.skillIds.length - 1) {
                    BattleRes.skillIndex = 0;
                    BattleRes.skillScroll = 0;
                }
            }
        }
        else if (GameCore.input.isPressed(2)) {
            if (BattleRes.skillIndex < BattleRes.skillIds.length) {
                setSelectedSkill(new SkillEntry(BattleRes.currentActor,
                        ((BattleUnit) BattleRes.currentActor).playerIndex,
                        BattleRes.skillIds[BattleRes.skillIndex],
                        ((BattleUnit) BattleRes.currentActor).skillLevels[BattleRes.skillIds[BattleRes.skillIndex]]));

                if (BattleRes.currentActor.mp >= BattleRes.selectedSkill.cost) {
                    if (BattleRes.selectedSkill.targetType < 6) {
                        BattleRes.setState((byte) 14);
                    }
                    else {
                        BattleRes.setState((byte) 15);
                    }
                }
            }
        }
        else if (GameCore.input.isPressed(1)) {
            BattleRes.state = 8;
        }
    }

    /**
     * The confirm key stores lastTarget here and is handled again by moveTargetCursor. Ranges 0
     * and 4 with more than three enemies keep the cursor on indices 3 and up while any of those
     * enemies lives. Targets are rebuilt every frame so the rings follow the cursor.
     */
    private static void inputSelectEnemy() {
        if (GameCore.input.isPressed(2)) {
            BattleRes.currentActor.lastTarget = BattleRes.targetIndex;
        }

        switch (BattleRes.targetRange) {
            case 0:
            case 4:
                if (BattleRes.enemies.length > 3) {
                    boolean allDead = true;
                    for (int i = 3; i < BattleRes.enemies.length; i++) {
                        if (BattleRes.enemies[i].hp > 0) {
                            allDead = false;
                            break;
                        }
                    }
                    if (allDead) {
                        moveTargetCursor(0, BattleRes.enemies.length - 1, BattleRes.enemies);
                    }
                    else {
                        moveTargetCursor(3, BattleRes.enemies.length - 1, BattleRes.enemies);
                    }
                }
                else {
                    moveTargetCursor(0, BattleRes.enemies.length - 1, BattleRes.enemies);
                }
                break;
            default:
                moveTargetCursor(0, BattleRes.enemies.length - 1, BattleRes.enemies);
                break;
        }
        selectTargets();
    }

    private static void inputSelectAlly() {
        if (GameCore.input.isPressed(2)) {
            BattleRes.currentActor.lastTarget = BattleRes.targetIndex;
        }

        // A type 11 item locks the cursor to party slot 2.
        if (BattleRes.commandType == 2 &&
                GameCore.inventory[BattleRes.itemIndex].type == 11) {
            moveTargetCursor(2, 2, GameCore.party);
        }
        else {
            moveTargetCursor(0, GameCore.party.length - 1, GameCore.party);
        }
        selectTargets();
    }

    /**
     * Keys 3 and 4 step by one and wrap inside lo..hi; keys 5 and 6 jump by 3 only when the result
     * stays inside. Example: lo 3, hi 5, at 3 pressing key 3 gives 5.
     */
    private static void moveTargetCursor(int min, int max, Actor[] actors) {
        byte lo = (byte) min;
        byte hi = (byte) max;
        if (GameCore.input.isPressed(3)) {
            BattleRes.targetIndex--;
            if (BattleRes.targetIndex < lo) {
                BattleRes.targetIndex = hi;
            }
        }
        else if (GameCore.input.isPressed(4)) {
            BattleRes.targetIndex++;
            if (BattleRes.targetIndex > hi) {
                BattleRes.targetIndex = lo;
            }
        }
        else if (GameCore.input.isPressed(5)) {
            if (BattleRes.targetIndex >= lo + 3) {
                BattleRes.targetIndex -= 3;
            }
        }
        else if (GameCore.input.isPressed(6)) {
            if (BattleRes.targetIndex <= hi - 3) {
                BattleRes.targetIndex += 3;
            }
        }
        else if (GameCore.input.isPressed(2)) {
            switch (BattleRes.commandType) {
                // A plain attack needs a living target and then starts the approach.
                case 0:
                    if (actors[BattleRes.targetIndex].hp > 0) {
                        BattleRes.setState((byte) 11);
                    }
                    break;

                case 1: {
                    boolean ok = true;
                    boolean alive = true;

                    // Skills need a living target, except a MonsterUnit's skill 17, which needs a
                    // dead one.
                    if (actors[BattleRes.targetIndex].hp <= 0) {
                        alive = false;
                    }
                    if (BattleRes.currentActor instanceof MonsterUnit && BattleRes.skillIds[BattleRes.skillIndex] == 17) {
                        if (alive) {
                            ok = false;
                        }
                    }
                    else if (!alive) {
                        ok = false;
                    }

                    if (ok) {
                        // A delayed skill ends the turn now (state 1 zeroes the gauge) and is
                        // queued with the current targets; updateTurnOrder starts it later.
                        // Without delay casting starts at once.
                        if (BattleRes.selectedSkill.delay > 0) {
                            setState((byte) 1);
                            SkillEntry entry =
                                    new SkillEntry(BattleRes.currentActor,
                                            ((BattleUnit) BattleRes.currentActor).playerIndex,
                                            BattleRes.skillIds[BattleRes.skillIndex],
                                            ((BattleUnit) BattleRes.currentActor).skillLevels[BattleRes.skillIds[BattleRes.skillIndex]]);
                            BattleRes.currentActor.delaySkill(entry,
                                    BattleRes.selectedSkill.delay,
                                    BattleRes.targets);
                        }
                        else {
                            BattleRes.setState((byte) 17);
                        }
                    }
                    break;
                }
                case 2:
                    // Item use needs an active, living target. Buffing runs first, then the count
                    // drops, and an empty stack becomes a blank Equipment.
                    if (((BattleUnit) actors[BattleRes.targetIndex]).active && actors[BattleRes.targetIndex].hp > 0) {
                        BattleRes.initBuffing((byte) 15, BattleRes.pendingParam);
                        GameCore.inventory[BattleRes.itemIndex].count--;
                        if (GameCore.inventory[BattleRes.itemIndex].count <= 0) {
                            GameCore.inventory[BattleRes.itemIndex] = new Equipment();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        else if (GameCore.input.isPressed(1)) {
            switch (BattleRes.commandType) {
                case 0:
                    BattleRes.state = 8;
                    break;
                case 1:
                    BattleRes.state = 9;
                    break;
                case 2:
                    BattleRes.state = 10;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The cursor wraps over 0..3. Confirm opens enemy selection, the skill menu or the item menu;
     * fleeing opens the field scene like leaveBattle but sets no event id, and does nothing on
     * maps 4, 19 and 27.
     */
    private static void inputCommand() {
        if (GameCore.input.isPressed(3)) {
            BattleRes.commandType--;
            if (BattleRes.commandType < 0) {
                BattleRes.commandType = 3;
            }
        }
        else if (GameCore.input.isPressed(4)) {
            BattleRes.commandType++;
            if (BattleRes.commandType > 3) {
                BattleRes.commandType = 0;
            }
        }
        else if (GameCore.input.isPressed(2)) {
            switch (BattleRes.commandType) {
                case 0:
                    BattleRes.setState((byte) 14);
                    break;
                case 1:
                    BattleRes.setState((byte) 9);
                    break;
                case 2:
                    BattleRes.setState((byte) 10);
                    break;
                case 3: {
                    boolean flee = true;
                    switch (BattleRes.fieldMap) {
                        case 4:
                        case 19:
                        case 27:
                            flee = false;
                            break;
                        default:
                            break;
                    }
                    if (flee) {
                        Game.openScene(5, MapState.mapId, 7, BattleRes.fieldMap,
                                BattleRes.spawnX, BattleRes.spawnY);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static void inputStart() {
        if (GameCore.input.isPressed(2)) {
            BattleRes.setState((byte) 1);
        }
    }

    /**
     * Title with the actor's name, a divider, then four option labels, with the cursor row taken
     * from commandType; the flee label is greyed on maps where fleeing is blocked.
     */
    private static void paintCommandMenu(Graphics graphics, Actor laj) {
        int h = ScreenConfig.fontHeight * 5 + 2;
        int w = ScreenConfig.chineseCharWidth * 3;
        int x = ScreenConfig.screenWidth / 2 - w / 2;
        int y = ScreenConfig.screenHeight / 2 - h / 2;
        GameCore.paintFrame(graphics, x, y, w, h);  // including the title and four selections
        int top = y;

        GameCore.drawText(graphics, laj.name, 99, 17, x + w / 2, top, 0, 0x5a4830, false, 0);
        int lineY = top + ScreenConfig.fontHeight;
        GameCore.drawLine(graphics, x, lineY, (x + w) - 1, lineY);
        lineY += 2;
        GameCore.drawCursor(graphics, x, (lineY) + (BattleRes.commandType *
                        ScreenConfig.fontHeight),
                w, ScreenConfig.fontHeight, state, 8, false, true);
        for (int i = 0; i < 4; i++) {
            String s = GameCore.strings.get(new StringBuffer().append("battle.act").append(i).toString());
            int color = 0x5a4830;
            if (i == 3) {
                switch (BattleRes.fieldMap) {
                    case 4:
                    case 19:
                    case 27:
                        color = 0xbcaa92;
                        break;
                    default:
                        break;
                }
            }
            GameCore.drawText(graphics, s, 99, 17, x + w / 2, lineY + i * ScreenConfig.fontHeight, 0, color, false, 0);
        }
    }

}
