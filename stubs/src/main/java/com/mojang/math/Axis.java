// Stand-in for Mojang's Axis (rotation helper); not the real class.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis f_252529_ = a -> new Quaternionf().rotationX(a);
    Axis f_252436_ = a -> new Quaternionf().rotationY(a);

    /** Rotation by an angle in radians. */
    Quaternionf m_252961_(float radians);

    /** Rotation by an angle in degrees. */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_(degrees * ((float) Math.PI / 180F));
    }
}
