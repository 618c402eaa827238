/**
 * Quest data: a dialog id for each stage, plus item and experience rewards.
 */
public class Encounter extends Effect {
    public short rewardExperience;
    public short[] rewardIds;
    public short inspectId;
    public short talkId;
    public short takeId;
    public short useId;
}
