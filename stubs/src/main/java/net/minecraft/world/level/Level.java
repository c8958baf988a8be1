// Stand-in for Minecraft's Level: a flat block world (bedrock, stone, dirt, grass up to y 63, air above) with
// changed blocks kept in a map, plus the entities in it; not the real class.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements BlockGetter {
    private static final ResourceKey<net.minecraft.core.Registry<Level>> DIMENSION = ResourceKey.m_135788_(new ResourceLocation("dimension"));
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(DIMENSION, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(DIMENSION, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(DIMENSION, new ResourceLocation("the_end"));
    public static final int MIN_Y = -64, MAX_Y = 320, SURFACE_Y = 63;

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registries;
    private final DamageSources damageSources;
    private final WorldBorder border = new WorldBorder();
    private final ChunkSource chunkSource = new ChunkSource(this);
    /** Blocks that differ from the flat terrain; shared with a mirroring client level. */
    protected final Map<Long, BlockState> changed;
    protected final Map<Long, Integer> columnTop;
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, RegistryAccess registries) {
        this(dimension, clientSide, registries, null);
    }

    /** A level that shows the blocks of another one (the client's copy of the server's level in this host). */
    protected Level(ResourceKey<Level> dimension, boolean clientSide, RegistryAccess registries, Level mirror) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.registries = registries;
        this.damageSources = new DamageSources(registries);
        this.changed = mirror != null ? mirror.changed : new ConcurrentHashMap<>();
        this.columnTop = mirror != null ? mirror.columnTop : new ConcurrentHashMap<>();
    }

    public ResourceKey<Level> m_46472_() { return dimension; }
    public RegistryAccess m_9598_() { return registries; }
    public DamageSources m_269111_() { return damageSources; }
    public WorldBorder m_6857_() { return border; }
    public ChunkSource m_7726_() { return chunkSource; }
    /**
     * This always returns null here, whereas a Minecraft server level returns its server.
     */
    public MinecraftServer m_7654_() { return null; }
    public long m_46467_() { return gameTime; }
    public int m_141937_() { return MIN_Y; }
    public int m_151558_() { return MAX_Y; }
    public boolean m_151562_(int y) { return y < MIN_Y || y >= MAX_Y; }
    /**
     * Only the height is checked here, so every column counts as loaded; Minecraft also requires
     * the chunk to be loaded.
     */
    public boolean m_46805_(BlockPos pos) { return !m_151562_(pos.m_123342_()); }

    // ---- blocks ----
    private static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL); }
    private static long column(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }

    /** The flat default terrain. */
    public static BlockState terrain(int y) {
        if (y < MIN_Y || y >= MAX_Y || y > SURFACE_Y) return Blocks.AIR.m_49966_();
        if (y == MIN_Y) return Blocks.BEDROCK.m_49966_();
        if (y == SURFACE_Y) return Blocks.GRASS_BLOCK.m_49966_();
        return y >= SURFACE_Y - 3 ? Blocks.DIRT.m_49966_() : Blocks.STONE.m_49966_();
    }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState s = changed.get(key(x, y, z));
        return s != null ? s : terrain(y);
    }
    @Override public BlockState m_8055_(BlockPos pos) { return getBlockState(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()); }
    @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    /** setBlock; flags are accepted and ignored (no neighbour updates here). */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        if (m_151562_(y)) return false;
        long k = key(x, y, z);
        if (state == terrain(y)) changed.remove(k); else changed.put(k, state);
        if (!state.m_60795_()) columnTop.merge(column(x, z), y, Math::max);
        return true;
    }
    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }
    /**
     * The block always becomes air here, whereas Minecraft puts the block's fluid in its place, so
     * a waterlogged block becomes water.
     */
    public boolean m_7471_(BlockPos pos, boolean moving) { return m_7731_(pos, Blocks.AIR.m_49966_(), 3); }

    /** getHeight: the y just above the top block of the column that counts for the map. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        int y = Math.max(SURFACE_Y, columnTop.getOrDefault(column(x, z), MIN_Y));
        for (; y >= MIN_Y; y--) if (type.counts(getBlockState(x, y, z))) return y + 1;
        return MIN_Y;
    }

    /** clip: walks the blocks along the segment and returns the first face hit, or a miss at the end. */
    @Override public BlockHitResult m_45547_(ClipContext c) {
        Vec3 a = c.m_45702_(), b = c.m_45693_();
        double dx = b.f_82479_ - a.f_82479_, dy = b.f_82480_ - a.f_82480_, dz = b.f_82481_ - a.f_82481_;
        int x = floor(a.f_82479_), y = floor(a.f_82480_), z = floor(a.f_82481_);
        int ex = floor(b.f_82479_), ey = floor(b.f_82480_), ez = floor(b.f_82481_);
        int sx = dx > 0 ? 1 : -1, sy = dy > 0 ? 1 : -1, sz = dz > 0 ? 1 : -1;
        double tdx = dx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx), tdy = dy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy),
                tdz = dz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
        double tx = dx == 0 ? Double.MAX_VALUE : tdx * (dx > 0 ? x + 1 - a.f_82479_ : a.f_82479_ - x);
        double ty = dy == 0 ? Double.MAX_VALUE : tdy * (dy > 0 ? y + 1 - a.f_82480_ : a.f_82480_ - y);
        double tz = dz == 0 ? Double.MAX_VALUE : tdz * (dz > 0 ? z + 1 - a.f_82481_ : a.f_82481_ - z);
        Direction face = dominant(-dx, -dy, -dz);
        for (int guard = 0; guard < 100000; guard++) {
            BlockState state = getBlockState(x, y, z);
            if (c.block().stops(state) || c.fluid().stops(state.m_60819_())) {
                BlockHitResult hit = boxHit(a, b, x, y, z, state, c, face);
                if (hit != null) return hit;
            }
            if (x == ex && y == ey && z == ez) break;
            if (tx <= ty && tx <= tz) { if (tx > 1) break; x += sx; tx += tdx; face = sx > 0 ? Direction.WEST : Direction.EAST; }
            else if (ty <= tz) { if (ty > 1) break; y += sy; ty += tdy; face = sy > 0 ? Direction.DOWN : Direction.UP; }
            else { if (tz > 1) break; z += sz; tz += tdz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH; }
        }
        return BlockHitResult.m_82426_(b, dominant(dx, dy, dz), new BlockPos(ex, ey, ez));
    }

    private BlockHitResult boxHit(Vec3 a, Vec3 b, int x, int y, int z, BlockState state, ClipContext c, Direction entry) {
        // A fluid that stops the ray is hit as a full cube here, whereas Minecraft clips against
        // the fluid's own height-based shape.
        List<AABB> boxes = c.block().stops(state) ? state.m_60812_(this, new BlockPos(x, y, z)).m_83299_() : List.of(new AABB(0, 0, 0, 1, 1, 1));
        double best = Double.MAX_VALUE;
        Direction bestFace = entry;
        for (AABB box : boxes) {
            AABB w = box.m_82386_(x, y, z);
            if (w.m_82390_(a)) { best = 0; bestFace = entry; break; }
            double[] r = enter(w, a, b);
            if (r != null && r[0] < best) { best = r[0]; bestFace = faceOf((int) r[1], b, a); }
        }
        if (best == Double.MAX_VALUE) return null;
        // The inside flag is always false, even when the ray starts within the box, whereas
        // Minecraft marks that hit as inside.
        return new BlockHitResult(a.m_165921_(b, best), bestFace, new BlockPos(x, y, z), false);
    }

    /** {t, axis} where the segment enters the box, or null. */
    private static double[] enter(AABB w, Vec3 a, Vec3 b) {
        double[] lo = {w.f_82288_, w.f_82289_, w.f_82290_}, hi = {w.f_82291_, w.f_82292_, w.f_82293_};
        double[] s = {a.f_82479_, a.f_82480_, a.f_82481_}, d = {b.f_82479_ - a.f_82479_, b.f_82480_ - a.f_82480_, b.f_82481_ - a.f_82481_};
        double t0 = 0, t1 = 1; int axis = -1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-12) { if (s[i] < lo[i] || s[i] > hi[i]) return null; continue; }
            double ta = (lo[i] - s[i]) / d[i], tb = (hi[i] - s[i]) / d[i];
            double near = Math.min(ta, tb), far = Math.max(ta, tb);
            if (near > t0) { t0 = near; axis = i; }
            t1 = Math.min(t1, far);
            if (t0 > t1) return null;
        }
        return new double[] {t0, axis};
    }

    private static Direction faceOf(int axis, Vec3 b, Vec3 a) {
        double d = axis == 0 ? b.f_82479_ - a.f_82479_ : axis == 1 ? b.f_82480_ - a.f_82480_ : b.f_82481_ - a.f_82481_;
        return switch (axis) {
            case 0 -> d > 0 ? Direction.WEST : Direction.EAST;
            case 1 -> d > 0 ? Direction.DOWN : Direction.UP;
            case 2 -> d > 0 ? Direction.NORTH : Direction.SOUTH;
            default -> dominant(a.f_82479_ - b.f_82479_, a.f_82480_ - b.f_82480_, a.f_82481_ - b.f_82481_);
        };
    }

    private static Direction dominant(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y > 0 ? Direction.UP : Direction.DOWN;
        return z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static int floor(double v) { return (int) Math.floor(v); }

    // ---- entities ----
    /** addFreshEntity: posts EntityJoinLevelEvent (cancelable) and adds the entity. */
    public boolean m_7967_(Entity e) { return addEntity(e, false); }
    /** Adds an entity read back from disk (EntityJoinLevelEvent says so). */
    public boolean addLoadedEntity(Entity e) { return addEntity(e, true); }
    private boolean addEntity(Entity e, boolean fromDisk) {
        if (e.m_213877_()) return false;
        e.setLevel(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this, fromDisk))) return false;
        // Nothing is checked for duplicates here, and an entity with the same numeric id replaces
        // the earlier one, whereas Minecraft refuses an entity whose UUID is already in the level.
        synchronized (entities) { entities.put(e.m_19879_(), e); }
        entityAdded(e);
        return true;
    }
    protected void entityAdded(Entity e) {}

    /** Called by Entity when it is removed; drops it and posts EntityLeaveLevelEvent. */
    public void entityRemoved(Entity e) {
        Entity had;
        synchronized (entities) { had = entities.remove(e.m_19879_()); }
        if (had != null) {
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
            entityLeft(e);
        }
    }
    protected void entityLeft(Entity e) {}

    public List<Entity> allEntities() { synchronized (entities) { return new ArrayList<>(entities.values()); } }
    public Entity m_6815_(int id) { synchronized (entities) { return entities.get(id); } }
    public Entity entityByUuid(UUID id) {
        for (Entity e : allEntities()) if (e.m_20148_().equals(id)) return e;
        return null;
    }
    public abstract List<? extends Player> m_6907_();
    public Player m_46003_(UUID id) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** getEntities: entities (and parts of multipart entities) touching the box, except one. */
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (e != except && !e.m_213877_() && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
            PartEntity<?>[] parts = e.isMultipartEntity() ? e.getParts() : null;
            if (parts != null) for (PartEntity<?> p : parts)
                if (p != except && e != except && p.m_20191_().m_82381_(box) && filter.test(p)) out.add(p);
        }
        return out;
    }
    /**
     * Every entity passes here, whereas Minecraft's two-argument getEntities leaves out
     * spectators.
     */
    public List<Entity> m_45933_(Entity except, AABB box) { return m_6249_(except, box, e -> true); }
    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities())
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    /** Ticks one entity: keeps the old position, counts the tick, runs its tick. */
    public void tickEntity(Entity e) {
        // Every entity gets its own tick here, whereas Minecraft calls rideTick for passengers and
        // ticks them after their vehicle.
        if (e.m_213877_()) return;
        e.setOldPosAndRot();
        e.f_19797_++;
        e.m_8119_();
    }

    // ---- explosions, sound, particles ----
    /** Explodes at a point: breaks blocks in the radius (when asked) and hurts entities; see Explosion. */
    public Explosion explode(Entity source, DamageSource damage, double x, double y, double z, float radius, boolean breakBlocks) {
        // ExplosionEvent.Start is never posted here, whereas Forge's Level.explode posts it first
        // and stops if it is cancelled.
        Explosion explosion = new Explosion(this, source, damage, x, y, z, radius, breakBlocks);
        explosion.explode();
        explosion.finalizeExplosion();
        return explosion;
    }

    /**
     * The sound and particle methods do nothing in this stub, whereas Minecraft plays them or
     * sends them to clients.
     */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void m_6493_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {}
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]"; }
}
