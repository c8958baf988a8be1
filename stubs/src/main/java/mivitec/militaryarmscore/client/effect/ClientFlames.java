// Replacement for military-arms-core's ClientFlames, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.effect;

import mivitec.militaryarmscore.api.effect.FlameData;

// Flame jets of emitter entities, started or stopped by their packets: accepted and drawn nowhere.
public class ClientFlames {
    protected ClientFlames() {}

    public static void receive(FlameData flame) {}
}
