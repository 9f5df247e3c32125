/*
 * Shared base for party units on the map screen and in battle. On the map, setPosition creates the
 * animation that update and drawTactic use, so it must run first. The unit with playerIndex 0
 * keeps a trail of its recent tiles, and ArcherUnit and MonsterUnit head toward slots 1 and 2 of
 * party[0]'s trail. Stats are rebuilt in a fixed order: computeDerivedStats, computeBaseStats,
 * applyEquipment with the subclass's applyBonus, then applyCombatBonus. writeState and readState
 * save and restore the same fields in the same order. Movement and camera scrolling share static
 * state in MapState and the static moveStep.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// Unified battle participant representation
public abstract class BattleUnit extends Actor {

    public boolean active;
    /**
     * Map-screen animation, created once in setPosition and reused by update, moveTowardTarget and
     * drawTactic.
     */
    private Animation animation;
    public Image2 tacticImage;
    private Image2 tacticSideImage;
    public byte playerIndex;
    public int worldX;
    public int worldY;
    public int targetX;
    public int targetY;
    public byte tileX;
    public byte tileY;
    /**
     * Recent tiles as {x, y} pairs, newest in slot 0. A value of -1 marks a slot that is not yet
     * filled, and followers ignore such slots.
     */
    public byte[][] tileHistory;
    public byte direction; // 1..8 (1 up, 2 down, 3 left, 4 right, 5-8 standing facing that way)
    public static final String[] unitNames = new String[]{"kuafu", "jingwei", "nvying"};
    private static final int MOVE_SPEED = 16;
    /**
     * Shared by all units. It is set to MOVE_SPEED (one 16-pixel tile) when a step begins, and the
     * unit moves half of it each call.
     */
    private static int moveStep;
    public short attrPoints;
    public byte skillPoints;
    public Image2 battleImage;
    public Equipment[] equips;
    private byte lastDirection;
    public byte[] skillLevels = new byte[20];
    public byte[] bareActions;
    public byte[][] layerTableA;
    public byte[][] layerTableB;

    // Time management (for mana regeneration)
    private long elapsedMs;
    /**
     * Zero means mana regeneration has not started timing yet.
     */
    private long lastTickMs;

    /**
     * Width and height of each unit's map sprite, indexed by playerIndex, used to clip and centre
     * it in the status panel.
     */
    private static final byte[][] tacticSize = {
        {22, 30},
        {17, 24},
        {17, 34}
    };

    public BattleUnit(byte playerIndex, byte[] bareActions, byte[][] layerTableA, byte[][] layerTableB) {
        this.playerIndex = playerIndex;
        this.name = GameCore.config.get("player" + playerIndex + ".name");
        // hitImage and eyeImage are static on Actor, so the first unit built loads them and later
        // units reuse them.
        if (Actor.hitImage == null) {
            Actor.hitImage = GameCore.config.getImage("player" + playerIndex + ".hitFrame");
        }
        if (Actor.eyeImage == null) {
            Actor.eyeImage = GameCore.config.getImage("player" + playerIndex + ".eye");
        }
        // Empty slots here; initStats or readState fills all three before applyEquipment or the
        // draw methods read them.
        this.equips = new Equipment[3];
        this.bareActions = bareActions;
        this.layerTableA = layerTableA;
        this.layerTableB = layerTableB;
    }

    // Compute final stats from equipment (and extras)
    public void applyEquipment() {
        // One bonus per base stat, indexed the same as baseStats and finalStats.
        int[] bonus = new int[baseStats.length];

        for (int equipIndex = 0; equipIndex < equips.length; equipIndex++) {
            for (int j = 0; j < 2; j++) {
                // Each equipment type has two effect slots. attrTable maps them, by type name, to
                // a stat index, and -1 means the slot boosts nothing.
                int statIndex = GameCore.attrTable.getInt(Equipment.typeNames[equips[equipIndex].type] + ".eff" + j + "Type");
                if (statIndex > -1) {
                    bonus[statIndex] += equips[equipIndex].effects[j][0];
                }
            }
            for (int j = 0; j < 3; j++) {
                // Extras store a 1-based stat index so that 0 means empty. For example, extras[j]
                // = {3, 5} adds 5 to bonus[2].
                if (equips[equipIndex].extras[j][0] > 0) {
                    bonus[equips[equipIndex].extras[j][0] - 1] += equips[equipIndex].extras[j][1];
                    System.out.println("****" + name + " Added equip[" + equipIndex + "].extra[" + j + "] = " + equips[equipIndex].extras[j][1]);
                }
            }
        }

        // The subclass may scale the summed bonuses before they are added to the base stats.
        bonus = applyBonus(bonus);

        for (int i = 0; i < baseStats.length; i++) {
            finalStats[i] = (short)(baseStats[i] + bonus[i]);
        }
    }

    public abstract int[] applyBonus(int[] bonus);

    public abstract int applyCombatBonus();

    public void setPosition(byte x, byte y, byte direction) {
        tileX = x;
        tileY = y;
        // Pixel centre of the tile: tile 3 gives 3*16+8 = 56.
        this.worldX = tileX * 16 + 8;
        this.worldY = tileY * 16 + 8;
        // With target equal to position, the unit starts at rest.
        targetX = worldX;
        targetY = worldY;
        this.direction = direction;
        // Only unit 0 keeps a trail. Slots 1 and 2 start at -1 so followers keep their own spot
        // until the lead unit has moved.
        if (playerIndex == 0) {
            tileHistory = new byte[10][2];
            tileHistory[0][0] = x;
            tileHistory[0][1] = y;
            tileHistory[1][0] = -1;
            tileHistory[1][1] = -1;
            tileHistory[2][0] = -1;
            tileHistory[2][1] = -1;
        }

        if (animation == null) {
            animation = new Animation(unitNames[playerIndex] + "Tactic.ani");
        }
        // Animations draw in screen space, so the map view offset is subtracted.
        animation.setPosition(worldX - MapState.viewX, worldY - MapState.viewY);
    }

    public void release() {
        if (animation != null) {
            animation = Animation.reload(animation);
        }
        if (tacticImage != null) {
            tacticImage = Image2.reload(tacticImage);
        }
        if (tacticSideImage != null) {
            tacticSideImage = Image2.reload(tacticSideImage);
        }
    }

    public void loadBattle() {
        // The subclass's stance is passed to Actor before the battle images and animation are
        // built.
        super.setStance(getStance());

        // Initialization for heroes vs. archers
        if (this instanceof HeroUnit) {
            mp = 0; // Heroes start with 0 mana
        } else if (this instanceof ArcherUnit) {
            mp = maxMp; // Archers start with full mana
        }

        if (baseImage == null) {
            baseImage = Image2.load(unitNames[playerIndex] + "Battle0.png");
        }
        // The slot 1 equipment level picks the battle image variant; level 2 loads the name
        // followed by "Battle2.png".
        byte index = equips[1].level;
        battleImage = Image2.load(unitNames[playerIndex] + "Battle" + index + ".png");
        // loadStep rises with each slow load for the loading progress display. Game.flush()
        // lets the screen redraw between the slow loads.
        GameCore.loadStep++;
        Game.flush();

        // A value of -1 leaves that layer table's slot unused; the switch below fills exactly one
        // of the two.
        byte action1 = -1;
        byte action2 = -1;
        switch (equips[0].type) { // The first equipment's type decides which animation slot gets its level
            case 0:
            case 2:
            case 4:
                action1 = equips[0].level;
                break;
            default:
                action2 = equips[0].level;
                break;
        }

        GameCore.loadStep++;
        Game.flush();
        bodyAnim = new Animation(unitNames[playerIndex] + "Battle.ani", battleImage.image, bareActions, layerTableA, action1, layerTableB, action2);
        pickHitFrames();

        // The party slot's position becomes both the current spot and the stored home spot.
        x = BattleRes.partyPositions[playerIndex][0];
        y = BattleRes.partyPositions[playerIndex][1];
        homeX = BattleRes.partyPositions[playerIndex][0];
        homeY = BattleRes.partyPositions[playerIndex][1];
        // Inactive units get no starting action.
        if (active) {
            bodyAnim.play(0, x, y);
        }

        GameCore.loadStep++;
        Game.flush();
    }

    public void reloadImages() {
        super.reloadImages();

        // Initialization for heroes vs. archers
        if (this instanceof HeroUnit) {
            mp = 0; // Heroes start with 0 mana
        } else if (this instanceof ArcherUnit) {
            mp = maxMp; // Archers start with full mana
        }

        // Only the battle image is refreshed here; Actor handles the rest in its own reloadImages.
        battleImage = Image2.reload(battleImage);
    }

    public abstract byte getStance();

    public abstract int initStats();

    public void computeDerivedStats() {
        // For example, stats[2] = 10 at level 3 gives 40 + 12 = 52.
        hpBase = (short)(stats[2] * 4 + level*4);
        // Stances 0 and 1 give a flat 100 mana, and stance 2 uses ten times stats[3]. Any other
        // stance leaves mpBase unchanged.
        switch (stance) {
            case 0:
            case 1:
                mpBase = 100;
                break;
            case 2:
                mpBase = (short)(stats[3] * 10); // mpBase
                break;
        }

        // The maxima are reset to the bases here; equipment feeds finalStats, not maxHp or maxMp.
        maxHp = hpBase;
        maxMp = mpBase;
    }

    public void releaseResources() {
        super.releaseResources();
        battleImage = Image2.release(battleImage);
        baseImage = Image2.release(baseImage);
    }

    /**
     * Quitting to the title: drops the images, animations and the walking trail.
     */
    public void reset() {
        // Images are released through their holders before the references below are cleared.
        releaseResources();
        animation = null;
        tacticImage = null;
        tacticSideImage = null;
        tileHistory = null;
        bodyAnim = null;
        castAnim = null;
    }

    /**
     * The field order here must match readState exactly, or later fields are read into the wrong
     * members.
     */
    public void writeState(DataOutputStream dos) throws IOException {
        dos.writeByte(stance);
        dos.writeByte(level);
        dos.writeBoolean(active);
        dos.writeInt(exp);
        dos.writeShort(hp);
        dos.writeShort(mp);

        // Attributes
        for (int i = 0; i < stats.length; i++) {
            dos.writeShort(stats[i]);
        }
        dos.writeShort(attrPoints);

        // Skills
        for (int i = 0; i < skillLevels.length; i++) {
            dos.writeByte(skillLevels[i]);
        }

        dos.writeByte(skillPoints);

        // Equipment
        for (int i = 0; i < equips.length; i++) {
            equips[i].writeState(dos);
        }
    }

    public void readState(DataInputStream dis) throws IOException {

        stance = dis.readByte();
        level = dis.readByte();
        active = dis.readBoolean();
        exp = dis.readInt();
        hp = dis.readShort();
        mp = dis.readShort();

        // The stats array must already exist at its saved length, because its length decides how
        // many shorts are read.
        for (int i = 0; i < stats.length; i++) {
            stats[i] = dis.readShort();
        }
        attrPoints = dis.readShort();

        // Read each skill level
        for (int i = 0; i < skillLevels.length; i++) {
            skillLevels[i] = dis.readByte();
        }

        skillPoints = dis.readByte();

        // Read equipment
        if (equips == null) {
            equips = new Equipment[3];
        }
        // Exactly three equipment records are read whether the array was reused or new.
        for (int i = 0; i < equips.length; i++) {
            equips[i] = new Equipment(dis);
        }
        // Each step needs the one before it: derived stats need stance, level and stats, and
        // applyCombatBonus adds to the finalStats that applyEquipment just built. hp and mp keep
        // their saved values rather than being reset to the maxima.
        computeDerivedStats();
        computeBaseStats();
        applyEquipment();

        applyCombatBonus();
    }

    public void drawTactic(Graphics g) {
        if (!active) {
            return;
        }
        try {
            // The lead unit's shadow is left off during talk 1 in tactic state 1.
            if (!(this instanceof HeroUnit && TacticScene.state == 1 && TalkDialog.talkId == 1)) {
                GameCore.drawShadow(g, worldX - MapState.viewX, worldY - MapState.viewY + TacticScene.viewOffsetY);
            }

            // Both map images load on first draw. The side image, chosen by the slot 1 equipment
            // level, stays cached until reloadTacticImage or release replaces it.
            if (tacticImage == null) {
                tacticImage = Image2.load(unitNames[playerIndex] + "Tactic0.png");
            }
            animation.draw(g, tacticImage.image, worldX - MapState.viewX, worldY - MapState.viewY + TacticScene.viewOffsetY);
            if (tacticSideImage == null) {
                byte index = equips[1].level;
                tacticSideImage = Image2.load(unitNames[playerIndex] + "Tactic" + index + ".png");
            }
            animation.draw(g, tacticSideImage.image, worldX - MapState.viewX, worldY - MapState.viewY + TacticScene.viewOffsetY);
        } catch (Exception ex) {
        }
    }

    /**
     * Call after the slot 1 equipment changes so the map sprite shows the new level.
     */
    public void reloadTacticImage() {
        byte index = equips[1].level;
        tacticSideImage = Image2.load(unitNames[playerIndex] + "Tactic" + index + ".png");
    }

    public void drawBattle(Graphics g) {
        boolean needDraw = true;
        if (!active) {
            needDraw = false;
        }
        // The lead unit is hidden in states 13 and 16 while the selected skill's fourth parameter
        // is 2.
        if (this instanceof HeroUnit && (BattleRes.state == 13 || BattleRes.state == 16)
                && BattleRes.selectedSkill != null && Integer.parseInt(BattleRes.selectedSkill.effectParams[3]) == 2) {
            needDraw = false;
        }

        if (needDraw) {
             GameCore.drawShadow(g, x, y);

            if (baseImage == null) {
                baseImage = Image2.load(unitNames[playerIndex] + "Battle0.png");
            }
            drawFigure(g);
        }
    }

    public void drawHead(Graphics g, int startX, int startY) {
        if (!active) {
            return;
        }
        if (BattleRes.headImage == null) {
            BattleRes.headImage = Image2.load("/battleHead.png");
        }
        // The head image is a strip of 12-pixel portraits. Clipping to one cell and shifting left
        // by playerIndex*12 shows this unit's face; index 2 draws at startX - 24. The clip is left
        // set when the method returns.
        g.setClip(startX, startY, 12, 12);
        g.drawImage(BattleRes.headImage.image, startX - playerIndex * 12, startY, 0);
    }

    public void drawStatusBar(Graphics g, int startX, int startY) {
        if (!active) {
            return;
        }
        int y = startY;
        GameCore.drawText(g, name, 99, 0, startX, y, 0, GameCore.INK, false, 0);
        y += ScreenConfig.fontHeight;
        // The name comes first, then the hp bar and value, then the mp bar and value, with mp
        // colours chosen per unit from barColors.
        GameCore.drawBar(g, false, hp, this.maxHp, startX, y, BattleRes.barWidth, 2, 0xC900, 0x6100);
        y += 4;
        GameCore.drawBarValue(g, hp, maxHp, 24, startX + BattleRes.barWidth + 1, y, 0);
        y += 6;
        GameCore.drawBar(g, false, mp, maxMp, startX, y, BattleRes.barWidth, 2, barColors[playerIndex][0], barColors[playerIndex][1]);
        y += 4;
        GameCore.drawBarValue(g, mp, maxMp, 24, startX + BattleRes.barWidth + 1, y, 0);
    }

    public void readKeyDirection() {
        // Later checks overwrite earlier ones, so when several keys are held, key 6 wins over 5, 4
        // and 3.
        if (GameCore.input.isPressed(3)) {
            direction = 1;
        }
        if (GameCore.input.isPressed(4)) {
            direction = 2;
        }
        if (GameCore.input.isPressed(5)) {
            direction = 3;
        }
        if (GameCore.input.isPressed(6)) {
            direction = 4;
        }
    }

    public void readReleasedDirection() {
        // Only the first matching released key counts, and it gives a standing facing from 5 to 8.
        if (GameCore.released.isPressed(3)) {
            direction = 5;
        } else if (GameCore.released.isPressed(4)) {
            direction = 6;
        } else if (GameCore.released.isPressed(5)) {
            direction = 7;
        } else if (GameCore.released.isPressed(6)) {
            direction = 8;
        }
    }

    public void update() {
        if (this instanceof ArcherUnit) {
            // ArcherUnit aims for the lead unit's previous tile and MonsterUnit for the one before
            // that, both at the tile centre.
            if (GameCore.party[0].tileHistory[1][0] >= 0 && GameCore.party[0].tileHistory[1][1] >= 0) {
                targetX = GameCore.party[0].tileHistory[1][0] * 16 + 8;
                targetY = GameCore.party[0].tileHistory[1][1] * 16 + 8;
            }
        } else if (this instanceof MonsterUnit) {
            if (GameCore.party[0].tileHistory[2][0] >= 0 && GameCore.party[0].tileHistory[2][1] >= 0) {
                targetX = GameCore.party[0].tileHistory[2][0] * 16 + 8;
                targetY = GameCore.party[0].tileHistory[2][1] * 16 + 8;
            }

            regenMana();
        }
        updateFacing(); // Update facing toward the target

        // Units only move in game state 7; otherwise they keep their place and just animate.
        if (Game.state == 7) {
            moveTowardTarget();
        }

        // An action of -1 means the last one finished, so the idle action restarts.
        if (animation.action == -1) {
            animation.play(0, worldX - MapState.viewX, worldY - MapState.viewY);
        }

        if (this instanceof HeroUnit && TacticScene.state == 1 && TalkDialog.talkId == 1 && animation.action != 8) {
            animation.play(8, worldX - MapState.viewX, worldY - MapState.viewY);
        }
    }

    /**
     * MonsterUnit's mana comes back on the map and in battle.
     */
    protected void regenMana() {
            // Each call adds mana at most once. stats[4] = 25 gives 25/10+1 = 3 per second, capped
            // at maxMp. lastTickMs is reset to now, so time past the full second is not carried
            // over.
            if (lastTickMs == 0) {
                lastTickMs = System.currentTimeMillis();
            }
            elapsedMs = System.currentTimeMillis() - lastTickMs;
            if (elapsedMs >= 1000) { // One second passed
                mp += stats[4] / 10 + 1;
                if (mp > maxMp) {
                    mp = maxMp;
                }
                elapsedMs -= 1000;
                lastTickMs = System.currentTimeMillis();
            }
    }

    public void updateBattle() {
        if (!active) {
            return;
        }
        super.updateBattle();
        bodyAnim.update();
        if (bodyAnim.action == -1) {
          // Action 2 plays while the unit holds a delayed skill or is the acting unit in state 17.
          // Action 5 plays once the unit is dying or dead, otherwise action 0 (idle).
          if (pendingSkill != null ||
              (BattleRes.state == 17 && this == BattleRes.currentActor)) {
            bodyAnim.play(2, x, y);
          } else {
            if (deathState > 0) {
                bodyAnim.play(5, x, y);
            } else {
                bodyAnim.play(0, x, y);
            }
          }
        }
    }

    private void recordTile() {
        // The trail changes only when the target tile differs from slot 0. Entries shift one slot
        // toward the end and slot 9 falls off. An entry is copied only if both its coordinates are
        // nonzero, and -1 placeholders count as nonzero.
        if (targetX / 16 != tileHistory[0][0] || targetY / 16 != tileHistory[0][1]) {
            for (int i = tileHistory.length - 2; i >= 0; i--) {
                if (tileHistory[i][0] != 0 && tileHistory[i][1] != 0) {
                    tileHistory[i + 1][0] = tileHistory[i][0];
                    tileHistory[i + 1][1] = tileHistory[i][1];
                }
            }
            tileHistory[0][0] = (byte) (targetX / 16);
            tileHistory[0][1] = (byte) (targetY / 16);
        }
    }

    private void updateFacing() {
        // The lead unit's direction comes from the keys, so only followers turn toward their
        // target here.
        if (this instanceof HeroUnit || TacticScene.state == 1) {
            return;
        }

        // Horizontal gaps take priority over vertical ones when choosing a walking direction.
        if (targetX > worldX) {
            direction = 4;
            lastDirection = 4;
        } else if (targetX < worldX) {
            direction = 3;
            lastDirection = 3;
        } else if (targetY > worldY) {
            direction = 2;
            lastDirection = 2;
        } else if (targetY < worldY) {
            direction = 1;
            lastDirection = 1;
        } else {
            // At rest, the last walking direction plus 4 gives the matching standing facing, and 5
            // is used if the unit has never walked.
            if (lastDirection == 0) {
                direction = 5;
            } else {
                direction = (byte)(lastDirection + 4);
            }
        }
    }

    private void moveTowardTarget() {
        tileX = (byte)(worldX / 16);
        tileY = (byte)(worldY / 16);

        animation.setPosition(worldX - MapState.viewX, worldY - MapState.viewY);
        animation.update();

        // A new step starts only once the lead unit reaches its target, while followers pass here
        // every call. Only the lead unit sets a new target, and only after MapState.isPassable
        // allows the next tile.
        if (worldX == targetX && worldY == targetY || !(this instanceof HeroUnit)) {
            if (direction >= 1) {
                if (animation.action == -1) {
                    animation.play(direction - 1, worldX - MapState.viewX, worldY - MapState.viewY);
                }
                moveStep = MOVE_SPEED;
                switch (direction) {
                    case 1:// up
                        if (this instanceof HeroUnit && MapState.isPassable(worldX, worldY - moveStep)) {
                            targetY = worldY - moveStep;
                        }
                        break;
                    case 2: // down
                        if (this instanceof HeroUnit && MapState.isPassable(worldX, worldY + moveStep)) {
                            targetY = worldY + moveStep;
                        }
                        break;
                    case 3: // left
                        if (this instanceof HeroUnit && MapState.isPassable(worldX - moveStep, worldY)) {
                            targetX = worldX - moveStep;
                        }
                        break;
                    case 4: // right
                        if (this instanceof HeroUnit && MapState.isPassable(worldX + moveStep, worldY)) {
                            targetX = worldX + moveStep;
                        }
                        break;
                    case 5:// up
                    case 6:// down
                    case 7:// left
                    case 8:// right
                        // Standing facings 5 to 8 play their idle action without setting a new
                        // target.
                        animation.play(direction - 1, worldX - MapState.viewX, worldY - MapState.viewY);
                        break;
                }
            }
        }

        // Each call moves 8 pixels, so a 16-pixel step takes two calls.
        if (worldX < targetX) {
            worldX += moveStep / 2;
            // The camera follows only the lead unit. It moves only while the view stays inside the
            // map and the unit has passed the middle of the screen.
            if (this instanceof HeroUnit && MapState.viewX < MapState.mapWidth - ScreenConfig.screenWidth && worldX > ScreenConfig.screenWidth / 2) {
                MapState.viewX += moveStep / 2;
                MapState.scrollX += moveStep / 2;
            }
        } else if (worldX > targetX) {
            worldX -= moveStep / 2;
            if (this instanceof HeroUnit && MapState.viewX > 0 && worldX < MapState.mapWidth - ScreenConfig.screenWidth / 2) {
                MapState.viewX -= moveStep / 2;
                MapState.scrollX -= moveStep / 2;
            }
        }

        if (worldY < targetY) {
            worldY += moveStep / 2;
            if (this instanceof HeroUnit && MapState.viewY < MapState.mapHeight - MapState.visibleHeight && worldY > MapState.visibleHeight / 2) {
                MapState.viewY += moveStep / 2;
                MapState.scrollY += moveStep / 2;
            }
        } else if (worldY > targetY) {
            worldY -= moveStep / 2;
            if (this instanceof HeroUnit && MapState.viewY > 0 && worldY < MapState.mapHeight - MapState.visibleHeight / 2) {
                MapState.viewY -= moveStep / 2;
                MapState.scrollY -= moveStep / 2;
            }
        }

        if (this instanceof HeroUnit) {
            // The trail records the target tile, so it updates as soon as a step begins.
            recordTile();
        }
    }

    public void drawStatusPanel(Graphics g, int startX, int startY, int width, int height) {
        if (!active) {
            return;
        }
        if (tacticImage == null) {
            tacticImage = Image2.load(unitNames[playerIndex] + "Tactic0.png");
        }
        if (tacticSideImage == null) {
            byte index = equips[1].level;
            tacticSideImage = Image2.load(unitNames[playerIndex] + "Tactic" + index + ".png");
        }
        startX += 20;
        // Centres the sprite vertically: a panel height of 40 with a sprite height of 30 gives dy
        // = 5, and negative values clamp to 0.
        int dy = (height - tacticSize[playerIndex][1]) / 2;
        if (dy < 0) {
            dy = 0;
        }
        g.setClip(startX - tacticSize[playerIndex][0] / 2, startY + dy, tacticSize[playerIndex][0], height);
        g.drawImage(tacticImage.image, startX - tacticSize[playerIndex][0] / 2, startY + dy, 0);
        g.drawImage(tacticSideImage.image, startX - tacticSize[playerIndex][0] / 2, startY + dy, 0);

        startX += 20;
        // The bars use the sprite height of unit 2 but stay one pixel shorter than the panel if
        // that is too tall.
        int barHeight = tacticSize[2][1];
        if (barHeight > height) {
            barHeight = height - 1;
        }
        dy = (height - barHeight) / 2;
        if (dy < 0) {
            dy = 0;
        }
        GameCore.drawBar(g, true, hp, this.maxHp, startX, startY + dy, 2, barHeight, 0xC900, 0x6100);
        startX += 4;
        GameCore.drawBar(g, true, mp, this.maxMp, startX, startY + dy, 2, barHeight, barColors[playerIndex][0], barColors[playerIndex][1]);
        startX += 20;
        int y = dy;

        StringBuffer sb = new StringBuffer(GameCore.strings.get("status.level"));
        sb.append(level);
        sb.append(" ");
        sb.append(GameCore.config.getStringArray("player" + playerIndex + ".title")[0]);
        GameCore.drawText(g, sb.toString(), 99, 0, startX, startY + y, 0, GameCore.INK, false, 0);
        y += ScreenConfig.fontHeight + 2;
        sb = null;

        sb = new StringBuffer(GameCore.strings.get("status.exp"));
        sb.append(exp);
        sb.append("/");
        // The exp shown to the next level is level times the configured expPlus.
        sb.append(level * GameCore.config.getInt("expPlus"));
        GameCore.drawText(g, sb.toString(), 99, 0, startX, startY + y, 0, GameCore.INK, false, 0);
        sb = null;
    }

    public void loadThrowAssets() {
        String[] strs = GameCore.config.getStringArray("player" + playerIndex + ".throw");
        // The config entry needs at least three values: animation file, image file and missile
        // speed. With fewer, no missile assets are loaded.
        if (strs.length > 2) {
            missileAnim = new Animation(strs[0]);
            if (this instanceof ArcherUnit) {
                // Archers pick the arrow image from the slot 0 equipment level, so level 1 loads
                // arrow0.png.
                int index = equips[0].level - 1;
                missileImg = Image2.load("arrow" + index + ".png");
            } else {
                missileImg = Image2.load(strs[1]);
            }
            missileSpeed = Integer.parseInt(strs[2]);
        }
    }
}
