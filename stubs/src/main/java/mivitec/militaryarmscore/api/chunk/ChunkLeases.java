// Replacement for military-arms-core's ChunkLeases, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.api.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

// Chunk sets held per lease id, all-or-nothing under per-lease and per-dimension caps,
// released on request or when their hold runs out (checked on every call, game-time based).
public final class ChunkLeases {
    public record Limits(int perLease, int perDimension) {}

    public enum ReleaseReason {
        RELEASED, CANCELLED, EXPIRED;
        public boolean cancelled() { return this == CANCELLED; }
    }

    private static final class Lease {
        final Set<Long> chunks = new LinkedHashSet<>();
        long expires;
        final Consumer<ReleaseReason> onRelease;
        Lease(long expires, Consumer<ReleaseReason> onRelease) { this.expires = expires; this.onRelease = onRelease; }
    }

    private final String modId;
    private final Map<ServerLevel, Map<UUID, Lease>> leases = new WeakHashMap<>();
    private boolean transientTickets;

    private ChunkLeases(String modId) { this.modId = modId; }

    public static ChunkLeases forMod(String modId) { return new ChunkLeases(modId); }

    // Tickets live in memory only, so nothing forced by them survives a restart.
    public void registerTransientTickets() { transientTickets = true; }

    public synchronized boolean acquire(ServerLevel level, UUID id, Set<Long> chunks, long holdTicks, Limits limits,
                                        Consumer<ReleaseReason> onRelease) {
        expire(level);
        Map<UUID, Lease> byId = byLevel(level);
        if (byId.containsKey(id)) return true;
        if (chunks.size() > limits.perLease() || dimensionCount(level, null, chunks) > limits.perDimension()) return false;
        Lease lease = new Lease(level.m_46467_() + Math.max(1, holdTicks), onRelease);
        byId.put(id, lease);
        for (long c : chunks) force(level, lease, c);
        return true;
    }

    public synchronized boolean extend(ServerLevel level, UUID id, Set<Long> chunks, Limits limits) {
        expire(level);
        Lease lease = byLevel(level).get(id);
        if (lease == null) return false;
        Set<Long> union = new HashSet<>(lease.chunks);
        union.addAll(chunks);
        if (union.size() > limits.perLease() || dimensionCount(level, null, chunks) > limits.perDimension()) return false;
        for (long c : chunks) force(level, lease, c);
        return true;
    }

    public synchronized void renew(ServerLevel level, UUID id, long ticks) {
        expire(level);
        Lease lease = byLevel(level).get(id);
        if (lease != null) lease.expires = Math.max(lease.expires, level.m_46467_() + Math.max(1, ticks));
    }

    // Narrows the lease to exactly these chunks.
    public synchronized boolean retain(ServerLevel level, UUID id, Set<Long> chunks, Limits limits) {
        expire(level);
        Lease lease = byLevel(level).get(id);
        if (lease == null) return false;
        if (chunks.size() > limits.perLease() || dimensionCount(level, id, chunks) > limits.perDimension()) return false;
        for (long c : new ArrayList<>(lease.chunks)) if (!chunks.contains(c)) unforce(level, lease, c);
        for (long c : chunks) force(level, lease, c);
        return true;
    }

    public synchronized boolean ready(ServerLevel level, UUID id) {
        expire(level);
        Lease lease = byLevel(level).get(id);
        return lease != null && loaded(level, lease.chunks);
    }

    public synchronized boolean ready(ServerLevel level, UUID id, Set<Long> chunks) {
        expire(level);
        Lease lease = byLevel(level).get(id);
        return lease != null && lease.chunks.containsAll(chunks) && loaded(level, chunks);
    }

    public synchronized int readyCount(ServerLevel level, UUID id) {
        expire(level);
        Lease lease = byLevel(level).get(id);
        if (lease == null) return 0;
        int n = 0;
        for (long c : lease.chunks) if (loaded(level, c)) n++;
        return n;
    }

    public static boolean loaded(ServerLevel level, Set<Long> chunks) {
        for (long c : chunks) if (!loaded(level, c)) return false;
        return true;
    }

    private static boolean loaded(ServerLevel level, long chunk) {
        ChunkPos pos = new ChunkPos(chunk);
        return level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) != null;
    }

    public synchronized boolean contains(ServerLevel level, UUID id, long chunk) {
        expire(level);
        Lease lease = byLevel(level).get(id);
        return lease != null && lease.chunks.contains(chunk);
    }

    public synchronized boolean containsAll(ServerLevel level, UUID id, Set<Long> chunks) {
        expire(level);
        Lease lease = byLevel(level).get(id);
        return lease != null && lease.chunks.containsAll(chunks);
    }

    public synchronized Set<Long> chunks(ServerLevel level, UUID id) {
        expire(level);
        Lease lease = byLevel(level).get(id);
        return lease == null ? Set.of() : Set.copyOf(lease.chunks);
    }

    public synchronized String diagnostics(ServerLevel level, UUID id) {
        expire(level);
        Lease lease = byLevel(level).get(id);
        if (lease == null) return modId + " lease " + id + ": none";
        return modId + " lease " + id + ": " + lease.chunks.size() + " chunks, " + readyCount(level, id) + " ready, expires in "
                + (lease.expires - level.m_46467_()) + " ticks" + (transientTickets ? ", transient" : "");
    }

    public synchronized int leaseCount(ServerLevel level) {
        expire(level);
        return byLevel(level).size();
    }

    public void release(ServerLevel level, UUID id, ReleaseReason reason) {
        Lease lease;
        synchronized (this) {
            lease = byLevel(level).remove(id);
            if (lease == null) return;
            for (long c : new ArrayList<>(lease.chunks)) unforce(level, lease, c);
        }
        if (lease.onRelease != null) lease.onRelease.accept(reason);
    }

    private void expire(ServerLevel level) {
        long now = level.m_46467_();
        List<UUID> done = new ArrayList<>();
        for (Map.Entry<UUID, Lease> e : byLevel(level).entrySet()) if (e.getValue().expires <= now) done.add(e.getKey());
        for (UUID id : done) release(level, id, ReleaseReason.EXPIRED);
    }

    private Map<UUID, Lease> byLevel(ServerLevel level) {
        return leases.computeIfAbsent(level, k -> new HashMap<>());
    }

    // Distinct chunks of the level's leases (without `skip`) plus the extra ones.
    private int dimensionCount(ServerLevel level, UUID skip, Set<Long> extra) {
        Set<Long> all = new HashSet<>(extra);
        for (Map.Entry<UUID, Lease> e : byLevel(level).entrySet()) if (!e.getKey().equals(skip)) all.addAll(e.getValue().chunks);
        return all.size();
    }

    // The host keeps every chunk of its levels loaded, so holding a chunk is bookkeeping only.
    private void force(ServerLevel level, Lease lease, long chunk) { lease.chunks.add(chunk); }

    private void unforce(ServerLevel level, Lease lease, long chunk) { lease.chunks.remove(chunk); }
}
