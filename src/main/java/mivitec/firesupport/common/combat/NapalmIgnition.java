/*
 * Applies the FireSupport config switch on top of the shared ignition code: enabled requires both
 * the napalm-ignites-blocks setting and the scanner's own level check, and igniteVisible forwards
 * that same setting to BlockIgnition.
 */
package mivitec.firesupport.common.combat;

import mivitec.firesupport.common.config.SupportConfig;
import mivitec.militaryarmscore.common.combat.BlockIgnition;
import mivitec.militaryarmscore.common.combat.IgnitionScanner;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** FireSupport policy over the shared block-ignition substrate. */
public final class NapalmIgnition extends IgnitionScanner {
    public static boolean enabled(ServerLevel level) {
        // FlameAttack.ignite checks this first and skips all block scanning when it is false.
        return SupportConfig.NAPALM_IGNITES_BLOCKS.get() && IgnitionScanner.enabled(level);
    }

    public static boolean igniteVisible(ServerLevel level, Entity source, UUID owner, Vec3 from, BlockPos pos) {
        // The owner and source entity are passed through so BlockIgnition can apply its own rules
        // per placement.
        return BlockIgnition.igniteVisible(level, source, owner, from, pos,
                SupportConfig.NAPALM_IGNITES_BLOCKS.get());
    }

    private NapalmIgnition() {}
}
