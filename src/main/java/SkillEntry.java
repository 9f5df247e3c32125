/**
 * One skill of a party class at a given level, read from /skill.txt under
 * <classPrefix><slot>: .name, .eff0/.eff1 and .cost ([base, per level]), .time (cast delay,
 * -1 none), .range (target kind), .trigger, .buff, .effect, .damage and .hit.
 */
public class SkillEntry {

    public String name;
    public int level;
    public int effect0;
    public int effect1;
    public int cost;
    public int delay;
    public byte targetType;
    public byte ownerIndex;
    // [0]: 0 the acting unit's skill, 1 the target's; then the hit kinds that trigger it
    public int[] triggers;
    // [type, target (0 self), chance, extra, value]
    public String[] buffParams;
    // [file, action, placement, cast loop]
    public String[] effectParams;
    // [eff0|eff1|-eff0|-eff1, P_ATK|M_ATK|ALL_LIFE|LEFT_LIFE]
    public String[] damageParams;
    public int[] hitFrames;

    public SkillEntry(Actor owner, byte ownerIndex, int slot, int level) {
        this.ownerIndex = ownerIndex;
        this.level = level;
        TextFile t = GameCore.skillTable;
        String key = Strings.classPrefixes[ownerIndex] + slot;
        name = t.get(key + ".name");
        effect0 = byLevel(t.getInts(key + ".eff0"), level);
        effect1 = byLevel(t.getInts(key + ".eff1"), level);
        cost = byLevel(t.getInts(key + ".cost"), level);
        int time = t.getInt(key + ".time");
        if (owner instanceof MonsterUnit) {
            // Skill 11 shortens a MonsterUnit's cast time by 5% a level, as the skill menu shows
            time -= time * ((BattleUnit) owner).skillLevels[11] * 5 / 100;
        }
        // A time of -1 (no cast delay) and any over-reduction both end as 0.
        if (time < 0) {
            time = 0;
        }
        delay = time;
        targetType = (byte) t.getInt(key + ".range");
        triggers = t.getInts(key + ".trigger");
        buffParams = t.getStringArray(key + ".buff");
        effectParams = t.getStringArray(key + ".effect");
        if (effectParams.length < 4) {
            // No effect files: the caster's own body plays action 2 in place
            effectParams = new String[]{"-", "2", "0", "1"};
        }
        damageParams = t.getStringArray(key + ".damage");
        hitFrames = t.getInts(key + ".hit");
    }

    private static int byLevel(int[] v, int level) {
        // Needs two values: [10, 5] at level 3 gives 10 + 15 = 25.
        return v[0] + v[1] * level;
    }
}
