package mivitec.firesupport.common.pattern;

/**
 * The four kinds of support request, in their saved and network order. Each carries the defaults
 * that a pattern falls back to: the area, the number of rounds and the ticks from request to the
 * first impact.
 */
public enum SupportKind {
    BOMBING(48D, 96D, 12, 100),
    STRAFING(24D, 96D, 48, 80),
    ARTILLERY(24D, 24D, 8, 120),
    MISSILE(20D, 20D, 1, 60);

    public final int arrivalTicks;
    private final double areaWidth;
    private final double areaLength;
    private final int salvoCount;

    SupportKind(double areaWidth, double areaLength, int salvoCount, int arrivalTicks) {
        this.areaWidth = areaWidth;
        this.areaLength = areaLength;
        this.salvoCount = salvoCount;
        this.arrivalTicks = arrivalTicks;
    }

    public boolean isAirStrike() {
        return this == BOMBING || this == STRAFING;
    }

    public double areaWidth() {
        return areaWidth;
    }

    public double areaLength() {
        return areaLength;
    }

    public int salvoCount() {
        return salvoCount;
    }

    public int arrivalDelay() {
        return arrivalTicks;
    }
}
