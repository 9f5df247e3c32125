/**
 * Key heads of the skill table, the unit names (index = playerIndex):
 * "<head><slot>.name", ".info", ".eff0", ".eff1", ".cap" and so on in /skill.txt.
 */
public class Strings {
    /**
     * This is BattleUnit.unitNames itself, not a copy; a change to one shows in the other.
     */
    public static final String[] classPrefixes = BattleUnit.unitNames;
}
