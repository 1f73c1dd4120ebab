/*
 * A payload holding one reward identifier string; DazzlActivity posts the two constants on the
 * event bus and compares getReward with the user's rewards.
 */
package app.core;

public class Reward extends HistoryRequest.Payload {
    private String mReward;

    public static final Reward MANUAL_DAZZL = new Reward("cyfr:reward:manualdazzl");
    public static final Reward FIRST_MANUAL_DAZZL = new Reward("cyfr:reward:firstmanualdazzl");

    public Reward() {
    }

    public Reward(String reward) {
        this.mReward = reward;
    }

    public void setReward(String reward) {
        this.mReward = reward;
    }

    public String getReward() {
        return this.mReward;
    }
}
