// Replacement for military-arms-core's FlightNavigator, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.api.navigation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// Steers one FlightAgent toward the nearest reachable destination: straight when the way is clear,
// otherwise along an A* route over a one-block lattice. tick returns false only when the agent
// refuses a route or move; a goal that cannot be reached sets unreachable().
public final class FlightNavigator {
    private static final int SEARCH_LIMIT = 1500, TICK_BUDGET = 6000, BLOCKED_LIMIT = 20;
    private static final int[][] MOVES = {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0},
            {1, 0, 1}, {1, 0, -1}, {-1, 0, 1}, {-1, 0, -1}};
    private static int budget = TICK_BUDGET;
    private static long budgetTick = Long.MIN_VALUE;

    private Vec3 destination;
    private final List<Vec3> path = new ArrayList<>();
    private boolean unreachable, searching;
    private int searches, revisions, expanded, blocked;
    private long waitingSince = -1;

    public static synchronized void resetBudget() { budget = TICK_BUDGET; budgetTick = Long.MIN_VALUE; }

    private static synchronized boolean takeBudget(long now, int amount) {
        if (now != budgetTick) { budgetTick = now; budget = TICK_BUDGET; }
        if (budget <= 0) return false;
        budget -= amount;
        return true;
    }

    public void reset() {
        destination = null; path.clear(); unreachable = false; searching = false; blocked = 0; waitingSince = -1;
    }

    public boolean unreachable() { return unreachable; }
    public void waitingForChunks(long now) { if (waitingSince < 0) waitingSince = now; }
    public Vec3 destination() { return destination; }
    public int searches() { return searches; }
    public int revisions() { return revisions; }
    public int expanded() { return expanded; }
    public boolean searching() { return searching; }

    public boolean tick(FlightAgent agent, List<Vec3> destinations, double speed, double verticalLimit, boolean limitVertical) {
        Entity body = agent.entity();
        Vec3 pos = body.m_20182_();
        if (destinations == null || destinations.isEmpty()) { destination = null; path.clear(); unreachable = true; return true; }
        if (!agent.chunksReady()) { waitingForChunks(body.m_9236_().m_46467_()); return true; }
        waitingSince = -1;
        Vec3 goal = choose(agent, destinations, pos);
        if (goal == null) { destination = null; path.clear(); unreachable = true; return true; }
        if (destination == null || destination.m_82557_(goal) > 1.0E-6) {
            if (destination != null) revisions++;
            destination = goal; path.clear(); blocked = 0; unreachable = false;
        }
        if (pos.m_82557_(goal) < 1.0E-6) { path.clear(); unreachable = false; return true; }
        if (path.isEmpty()) {
            if (clear(agent, pos, goal)) path.add(goal);
            else {
                if (!takeBudget(body.m_9236_().m_46467_(), SEARCH_LIMIT)) { searching = true; return true; }
                searching = false;
                List<Vec3> route = search(agent, pos, goal);
                if (route == null) { unreachable = true; return true; }
                path.addAll(route);
            }
            if (!agent.prepareRoute(pos, List.copyOf(path), 2)) { path.clear(); return false; }
        }
        Vec3 waypoint = path.get(0);
        Vec3 delta = waypoint.m_82546_(pos);
        double distance = delta.m_82553_(), step = Math.min(Math.max(0, speed), distance);
        Vec3 next = distance < 1.0E-9 ? waypoint : pos.m_82549_(delta.m_82490_(step / distance));
        if (limitVertical && Math.abs(next.f_82480_ - pos.f_82480_) > verticalLimit) {
            double dy = Math.copySign(Math.max(0, verticalLimit), next.f_82480_ - pos.f_82480_);
            next = new Vec3(next.f_82479_, pos.f_82480_ + dy, next.f_82481_);
        }
        if (!agent.prepareMove(pos, next, 2.0)) return false;
        if (!clear(agent, pos, next) || !agent.moveTo(next)) {
            path.clear(); revisions++;
            if (++blocked >= BLOCKED_LIMIT) unreachable = true;
            return true;
        }
        blocked = 0; unreachable = false;
        if (next.m_82557_(waypoint) < 1.0E-6) path.remove(0);
        return true;
    }

    // Keeps the current destination while still offered, else the nearest free one.
    private Vec3 choose(FlightAgent agent, List<Vec3> destinations, Vec3 pos) {
        if (destination != null) for (Vec3 d : destinations) if (d.m_82557_(destination) < 1.0E-6) return d;
        Vec3 best = null;
        for (Vec3 d : destinations) {
            if (d == null || !FlightCollision.clear(agent.entity(), d, d, true)) continue;
            if (best == null || d.m_82557_(pos) < best.m_82557_(pos)) best = d;
        }
        return best;
    }

    private static boolean clear(FlightAgent agent, Vec3 from, Vec3 to) {
        return FlightCollision.clear(agent.entity(), from, to, true) && agent.additionalClearance(from, to, true);
    }

    private record Node(long key, int x, int y, int z, double g, double f) {}

    private List<Vec3> search(FlightAgent agent, Vec3 start, Vec3 goal) {
        searches++;
        int span = (int) Math.ceil(start.m_82554_(goal)) + 16;
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(Node::f));
        Map<Long, Long> parent = new HashMap<>();
        Map<Long, Double> cost = new HashMap<>();
        long origin = key(0, 0, 0);
        open.add(new Node(origin, 0, 0, 0, 0, start.m_82554_(goal)));
        cost.put(origin, 0.0);
        int count = 0;
        while (!open.isEmpty() && count < SEARCH_LIMIT) {
            Node n = open.poll();
            if (n.g() > cost.getOrDefault(n.key(), Double.MAX_VALUE)) continue;
            count++; expanded++;
            Vec3 at = start.m_82520_(n.x(), n.y(), n.z());
            if (at.m_82554_(goal) <= 8 && clear(agent, at, goal)) return smooth(agent, start, chain(parent, n.key(), start), goal);
            for (int[] m : MOVES) {
                int x = n.x() + m[0], y = n.y() + m[1], z = n.z() + m[2];
                if (Math.abs(x) > span || Math.abs(y) > span || Math.abs(z) > span) continue;
                long k = key(x, y, z);
                double g = n.g() + Math.sqrt(m[0] * m[0] + m[1] * m[1] + m[2] * m[2]);
                if (g >= cost.getOrDefault(k, Double.MAX_VALUE)) continue;
                Vec3 to = start.m_82520_(x, y, z);
                if (!clear(agent, at, to)) continue;
                cost.put(k, g);
                parent.put(k, n.key());
                open.add(new Node(k, x, y, z, g, g + to.m_82554_(goal)));
            }
        }
        return null;
    }

    private static List<Vec3> chain(Map<Long, Long> parent, long key, Vec3 start) {
        List<Vec3> out = new ArrayList<>();
        for (Long k = key; k != null; k = parent.get(k)) {
            out.add(0, start.m_82520_((short) (k >> 32), (short) (k >> 16), (short) (long) k));
            if (k == key(0, 0, 0)) break;
        }
        return out;
    }

    // Drops lattice points that a straight, clear segment can skip.
    private static List<Vec3> smooth(FlightAgent agent, Vec3 start, List<Vec3> nodes, Vec3 goal) {
        nodes.add(goal);
        List<Vec3> out = new ArrayList<>();
        Vec3 from = start;
        int i = 0;
        while (i < nodes.size()) {
            int j = nodes.size() - 1;
            while (j > i && !clear(agent, from, nodes.get(j))) j--;
            from = nodes.get(j);
            if (from.m_82557_(start) > 1.0E-6) out.add(from);
            i = j + 1;
        }
        return out;
    }

    private static long key(int x, int y, int z) {
        return ((long) (short) x << 32) | (((long) (short) y & 0xFFFF) << 16) | ((long) (short) z & 0xFFFF);
    }
}
