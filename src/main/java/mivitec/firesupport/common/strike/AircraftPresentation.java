package mivitec.firesupport.common.strike;

import mivitec.militaryarmscore.api.effect.ModelFade;

/** Fade-in and fade-out opacity of the visual aircraft. */
public final class AircraftPresentation {
    public static final int FADE_TICKS = 20;

    /**
     * Opacity ramps over 20 ticks at the start and at the end of the duration.
     */
    public static float opacity(double ageTicks, int durationTicks) {
        return ModelFade.inOut(ageTicks, durationTicks, FADE_TICKS);
    }

    private AircraftPresentation() {}
}
