// Stand-in for Minecraft's BlockBehaviour and its Properties; not the real class.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public static class Properties {
        public float destroyTime, explosionResistance;
        public SoundType sound = SoundType.f_56742_;
        public boolean noOcclusion, noCollision, air, water, replaceable;

        public static Properties m_284310_() { return new Properties(); }
        public Properties m_60913_(float destroy, float resist) { destroyTime = destroy; explosionResistance = Math.max(0, resist); return this; }
        public Properties m_60978_(float strength) { return m_60913_(strength, strength); }
        public Properties m_60918_(SoundType s) { sound = s; return this; }
        public Properties m_60955_() { noOcclusion = true; return this; }
        public Properties m_60910_() { noCollision = true; noOcclusion = true; return this; }
        /**
         * This also marks the block replaceable and without collision, unlike Minecraft, where
         * air() only flags the block as air.
         */
        public Properties air() { air = true; replaceable = true; return m_60910_(); }
        public Properties water() { water = true; replaceable = true; m_60913_(100, 100); return m_60910_(); }
        public Properties replaceable() { replaceable = true; return this; }
    }
}
