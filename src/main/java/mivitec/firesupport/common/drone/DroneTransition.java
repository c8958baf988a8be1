/*
 * Gives drone model opacity by phase: ACTIVE is fully opaque, and DEPLOYING and STOWING pass the
 * age, 12 or 10 ticks, the start opacity and a target of 1 or 0 to ModelFade.transition.
 */
package mivitec.firesupport.common.drone;

import mivitec.militaryarmscore.api.effect.ModelFade;

/** Deploy and stow fade timing. */
public final class DroneTransition {
    public static final int ACTIVE = 0;
    public static final int DEPLOYING = 1;
    public static final int STOWING = 2;
    public static final int DEPLOY_TICKS = 12;
    public static final int STOW_TICKS = 10;

    public static float opacity(int phase, double ageTicks, float from) {
        if (phase == ACTIVE) return 1.0F;
        return ModelFade.transition(ageTicks, phase == DEPLOYING ? DEPLOY_TICKS : STOW_TICKS, from, phase == DEPLOYING ? 1.0F : 0.0F);
    }

    private DroneTransition() {}
}
