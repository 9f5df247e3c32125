/**
 * Key heads of the skill table, one per party member (index = playerIndex):
 * "<head><slot>.name", ".info", ".eff0", ".eff1", ".cap" and so on in /skill.txt.
 */
public class Strings {
    public static final String[] classPrefixes = new String[]{"kuafu", "jingwei", "nvying"};
}
