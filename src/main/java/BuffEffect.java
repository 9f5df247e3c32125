import javax.microedition.lcdui.Graphics;

/**
 * A buff or debuff on one actor. Types: 1 poison and 7 regeneration (each turn start), 2 shield
 * (blocks one hit), 3 crit chance up, 4 attack up, 5 defence up, 6 marked (takes more damage);
 * applied at once: 8 revive, 9 mana, 10 heal by value, 11 heal by percent, 14 cleanse, 15 haste.
 */
public class BuffEffect {

    private static Image2 image;

    public boolean active = true;
    public byte type;
    public int value;
    public Animation anim;
    private Actor owner;
    private Actor source;
    // Uses left for turn-start, shield and crit buffs
    private int uses;
    // Gauge units left for timed buffs (10000 is one of the owner's turns)
    private int life;
    // What a stat buff added, taken back when it ends
    private int statIndex = -1;
    private int statDelta;

    public BuffEffect(Actor owner, byte type, Actor source, int value, int extra) {
        this.owner = owner;
        this.type = type;
        this.source = source;
        this.value = value;
        // A buff gets at least one use and one turn, whatever the caller passes.
        if (extra < 1) {
            extra = 1;
        }
        uses = extra;
        // Worked example: two turns give 20000 gauge units.
        life = extra * 10000;
        if (image == null) {
            image = Image2.load("/buff.png");
        }
        anim = new Animation("buff.ani");
        if (type == 4 || type == 5) {
            statIndex = type - 4;
            // Worked example: attack 200 with value 25 adds 50. The amount is kept so expire takes
            // back exactly that, even if the stat has changed since.
            statDelta = owner.finalStats[statIndex] * value / 100;
            owner.finalStats[statIndex] += statDelta;
        }
    }

    private boolean isTimed() {
        return type == 4 || type == 5 || type == 6;
    }

    public void showEffect() {
        int action = (type == 1 || type == 6) ? 0 : 1;
        anim.play(action, owner.x, owner.y - 20);
    }

    /**
     * Does what the buff does and uses it up; the buffs applied at once end here.
     */
    public void apply() {
        if (!active) {
            return;
        }
        switch (type) {
            case 1: {
                // Magic defence cuts poison but counts at most 90, so a tenth or more always gets
                // through. Value 40 against 50 deals 20, and damage is never less than 1.
                int damage = value * (100 - Math.min(owner.finalStats[3], 90)) / 100;
                if (damage < 1) {
                    damage = 1;
                }
                owner.hp -= damage;
                if (owner.hp < 0) {
                    owner.hp = 0;
                }
                BattleRes.addDamageRecord(owner, damage, (byte) 7);
                break;
            }
            case 7:
            case 10:
                heal(value);
                break;
            case 8:
                if (owner.hp <= 0) {
                    owner.hp = (short) Math.max(1, owner.maxHp * value / 100);
                    owner.deathState = 0;
                    owner.actionGauge = 0;
                    owner.bodyAnim.play(0, owner.x, owner.y);
                    BattleRes.addDamageRecord(owner, -owner.hp, (byte) 7);
                }
                break;
            case 9:
                owner.mp += value;
                if (owner.mp > owner.maxMp) {
                    owner.mp = owner.maxMp;
                }
                break;
            case 11:
                heal(owner.maxHp * value / 100);
                break;
            case 14:
                for (int i = 0; i < owner.buffs.length; i++) {
                    if (owner.buffs[i] != null && (owner.buffs[i].type == 1 || owner.buffs[i].type == 6)) {
                        owner.buffs[i].expire();
                    }
                }
                break;
            case 15:
                owner.actionGauge += value * 100;
                // Haste leaves the gauge just below the full 10000.
                if (owner.actionGauge > 9999) {
                    owner.actionGauge = 9999;
                }
                break;
        }
        // Timed buffs end by life, not by uses.
        if (!isTimed()) {
            uses--;
        }
        // Types 8 and up end after a single apply.
        if (uses <= 0 || type >= 8) {
            expire();
        }
    }

    private void heal(int amount) {
        // Healing does nothing for a dead owner; only type 8 brings one back.
        if (owner.hp <= 0) {
            return;
        }
        if (amount < 1) {
            amount = 1;
        }
        owner.hp += amount;
        if (owner.hp > owner.maxHp) {
            owner.hp = owner.maxHp;
        }
        BattleRes.addDamageRecord(owner, -amount, (byte) 7);
    }

    /**
     * Ends the buff and takes back a stat change.
     */
    public void expire() {
        // A second call changes nothing, so a stat change is taken back only once.
        if (!active) {
            return;
        }
        active = false;
        if (statIndex >= 0) {
            owner.finalStats[statIndex] -= statDelta;
            statIndex = -1;
        }
    }

    /**
     * Runs each frame with the owner: timed buffs wear off while the turns are counted.
     */
    public void update() {
        anim.update();
        if (active && isTimed() && BattleRes.state == 1) {
            // Life drains at the rate the owner's gauge fills, so 10000 is one of the owner's
            // turns.
            life -= owner.gaugeStep();
            if (life <= 0 || owner.hp <= 0) {
                expire();
            }
        }
    }

    public void paintInfo(Graphics g, int x, int y, int w) {
        String s = GameCore.strings.get("battle.buff" + type);
        if (value != 0) {
            s = s + " " + value;
        }
        // The source's name is added only when it fits in w.
        if (w > GameCore.font.stringWidth(s + source.name) + 4) {
            s = s + " (" + source.name + ")";
        }
        GameCore.drawText(g, s, 99, 0, x + 2, y, 0, type == 1 || type == 6 ? 0xC00000 : GameCore.INK, false, 0);
    }

    public void draw(Graphics g) {
        anim.paint(g, image.image);
    }
}
