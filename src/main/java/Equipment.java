import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One bag slot, worn item or consumable. Types 0-5 weapons, 6 accessory, 7-9 armour, 10 HP potion,
 * 11 MP potion, 12 gem, 13 town item. An empty slot has id 0 and count 0.
 */
public class Equipment {
    // Key heads in /attr.txt, indexed by type.
    public static final String[] typeNames = new String[]{
        "sword", "axe", "dagger", "bow", "staff", "wand", "ring",
        "mail", "leather", "robe", "hpPotion", "mpPotion", "gem", "townItem"
    };

    public byte type;
    public byte level;       // tier 1..5, picks the sprite sheets
    public int itemLevel;    // 1..50
    public byte variant;     // gem kind 1..10, 0 for other types
    public int id;
    public int count;
    public int effectValue;
    public int[][] effects = new int[2][2];  // [j][0] value, [j][1] rolled percent
    public int[][] extras = new int[3][2];   // [j][0] 1-based stat id, [j][1] value
    public byte sockets;     // sockets added by the shop, 0..2, held in extras[1..2]
    public boolean copied;   // copies can't be copied again

    public Equipment() {
    }

    public Equipment(byte type, int lvl, boolean roll) {
        this(type, 0, lvl, roll);
    }

    public Equipment(byte type, int variant, int lvl, boolean roll) {
        // The level is clamped to 1..50.
        if (lvl < 1) lvl = 1;
        if (lvl > 50) lvl = 50;
        this.type = type;
        this.variant = (byte) variant;
        this.itemLevel = lvl;
        // Tier from level: 1-10 give 1, 11-20 give 2, and 50 gives 5.
        this.level = (byte) ((lvl - 1) / 10 + 1);
        this.count = 1;
        // Worked example: type 12, tier 3 and variant 7 give 1337; type 0 at tier 1 gives 110.
        this.id = (type + 1) * 100 + level * 10 + variant;
        for (int j = 0; j < 2; j++) {
            // The percents start at 100, so an unrolled item gets exactly the base values.
            effects[j][1] = 100;
        }
        refresh(roll);
    }

    public Equipment(DataInputStream dis) throws IOException {
        // Field order and widths must stay in step with writeState, or saved items read back
        // wrong.
        type = dis.readByte();
        level = dis.readByte();
        itemLevel = dis.readShort();
        variant = dis.readByte();
        id = dis.readInt();
        count = dis.readShort();
        effectValue = dis.readInt();
        for (int j = 0; j < 2; j++) {
            effects[j][0] = dis.readShort();
            effects[j][1] = dis.readShort();
        }
        for (int j = 0; j < 3; j++) {
            extras[j][0] = dis.readByte();
            extras[j][1] = dis.readShort();
        }
        sockets = dis.readByte();
        copied = dis.readBoolean();
    }

    /** Writes what the DataInputStream constructor reads, in the same order. */
    public void writeState(DataOutputStream dos) throws IOException {
        dos.writeByte(type);
        dos.writeByte(level);
        dos.writeShort(itemLevel);
        dos.writeByte(variant);
        dos.writeInt(id);
        dos.writeShort(count);
        dos.writeInt(effectValue);
        for (int j = 0; j < 2; j++) {
            dos.writeShort(effects[j][0]);
            dos.writeShort(effects[j][1]);
        }
        for (int j = 0; j < 3; j++) {
            dos.writeByte(extras[j][0]);
            dos.writeShort(extras[j][1]);
        }
        dos.writeByte(sockets);
        dos.writeBoolean(copied);
    }

    /**
     * Recomputes the values that follow from type and level. With roll set, the effect percents
     * (80..120) and the first extra are drawn again; sockets are kept.
     */
    public void refresh(boolean roll) {
        if (roll) {
            for (int j = 0; j < 2; j++) {
                effects[j][1] = GameCore.random(80, 120);
            }
            if (type <= 9) {
                // The stat id is drawn from 1..10 and the value lies between 1 and itemLevel/5+2,
                // which is 8 at level 30.
                extras[0][0] = GameCore.random(1, 10);
                extras[0][1] = GameCore.random(1, itemLevel / 5 + 2);
            }
        }
        if (type <= 9) {
            // main value grows 3 per level, the second one 1 per 2 levels
            effects[0][0] = (6 + itemLevel * 3) * effects[0][1] / 100;
            effects[1][0] = (1 + itemLevel / 2) * effects[1][1] / 100;
            effectValue = effects[0][0];
        } else if (type == 10) {
            // Worked example: level 15 (tier 2) gives an HP potion of 80+30 = 110 and an MP potion
            // of 40+15 = 55.
            effectValue = 40 * level + itemLevel * 2;
        } else if (type == 11) {
            effectValue = 20 * level + itemLevel;
        } else if (type == 12) {
            // Worked example: gem variant 4 at tier 3 gives 11.
            effectValue = variant * 2 + level;
        } else {
            effectValue = 0;
        }
    }

    /** A random piece of gear (types 0-9) around the party leader's level, with a rolled extra. */
    public static Equipment random() {
        int lvl = GameCore.party[0].level;
        // The level runs up to the leader's level plus 10 and is clamped to 50 by the constructor.
        return new Equipment((byte) GameCore.random(0, 9), GameCore.random(lvl, lvl + 10), true);
    }

    public static Equipment randomGem() {
        return new Equipment((byte) 12, GameCore.random(1, 10), GameCore.party[0].level, false);
    }

    /** Rolls e's effects and first extra again, in place; returns e. */
    public static Equipment reroll(Equipment e) {
        e.refresh(true);
        return e;
    }

    /** Adds one socket to e in place, holding a random stat bonus; returns e. */
    public static Equipment addSocket(Equipment e) {
        // There are at most two sockets, held in extras[1] and extras[2], since extras[0] is the
        // rolled extra. At two sockets the item is returned unchanged.
        if (e.sockets < 2) {
            e.sockets++;
            e.extras[e.sockets][0] = GameCore.random(1, 10);
            e.extras[e.sockets][1] = GameCore.random(1, e.itemLevel / 4 + 3);
        }
        return e;
    }

    /** A deep copy, marked as a copy. */
    public Equipment copy() {
        Equipment e = new Equipment();
        e.type = type;
        e.level = level;
        e.itemLevel = itemLevel;
        e.variant = variant;
        e.id = id;
        e.count = count;
        e.effectValue = effectValue;
        for (int j = 0; j < 2; j++) {
            e.effects[j][0] = effects[j][0];
            e.effects[j][1] = effects[j][1];
        }
        for (int j = 0; j < 3; j++) {
            e.extras[j][0] = extras[j][0];
            e.extras[j][1] = extras[j][1];
        }
        e.sockets = sockets;
        // Marked as a copy so isCopyable turns it down.
        e.copied = true;
        return e;
    }

    public boolean isCopyable() {
        return id > 0 && type <= 9 && !copied;
    }

    public int socketCount() {
        return sockets;
    }

    public String getName() {
        if (id <= 0) return "";
        // type indexes the names in status.itemType; a gem adds its variant number.
        String n = GameCore.strings.getStringArray("status.itemType")[type];
        if (type == 12) {
            return n + variant;
        }
        return n;
    }

    /**
     * One list line: the name with its sockets, and with a width the level or stack count at the
     * right end. mode 2 is the list form (a stack shows its count), other modes show the level.
     * levelAfterName puts the level right after the name, for slots drawn without a width.
     */
    public void paint(Graphics g, int x, int y, int w, boolean enabled, int mode, boolean levelAfterName) {
        if (id <= 0) return;
        int colour = enabled ? GameCore.INK : GameCore.SHADE;
        String name = getName();
        if (copied) name = name + "*";
        if (sockets > 0) name = name + "(" + sockets + GameCore.strings.get("status.socket") + ")";
        if (levelAfterName) name = name + " Lv" + itemLevel;
        GameCore.drawText(g, name, 99, 0, x, y, 0, colour, false, 0);
        if (w > 0) {
            String right;
            // Only potions show a stack count, and only in mode 2.
            if (mode == 2 && (type == 10 || type == 11)) {
                right = "x" + count;
            } else {
                right = "Lv" + itemLevel;
            }
            GameCore.drawText(g, right, 99, 24, x + w, y, 0, colour, false, 0);
        }
    }

    /** The detail box: name and level, effects, extras and sockets, one per line. */
    public void drawDetails(Graphics g, int x, int y, int w, int h, boolean enabled, int mode) {
        if (id <= 0) return;
        StringBuffer sb = new StringBuffer(getName());
        sb.append(" Lv").append(itemLevel);
        String[] stat = GameCore.strings.getStringArray("status.outPara");
        if (type <= 9) {
            for (int j = 0; j < 2; j++) {
                // An index of -1 means the type has no effect in that slot.
                int idx = GameCore.attrTable.getInt(typeNames[type] + ".eff" + j + "Type");
                if (idx > -1) {
                    sb.append('$').append(stat[idx]).append('+').append(effects[j][0]);
                }
            }
            for (int j = 0; j < 3; j++) {
                if (extras[j][0] > 0) {
                    // Stat ids are 1-based, and 0 marks an unused extra.
                    sb.append('$').append(stat[extras[j][0] - 1]).append('+').append(extras[j][1]);
                }
            }
        } else if (type == 10 || type == 11 || type == 12) {
            sb.append('$').append(GameCore.strings.get("status.effect")).append(effectValue);
            if (type != 12) sb.append(" x").append(count);
        }
        // Characters per line follow from the box width, with at least 1.
        int chars = w / ScreenConfig.chineseCharWidth;
        if (chars < 1) chars = 1;
        GameCore.drawText(g, sb.toString(), chars, 0, x, y, 0, x, y, w, h, enabled ? 0x9400 : GameCore.INK, false, 0);
    }
}
