/*
 * Flame effects inherited whole from the shared base class; never instantiated.
 */
package mivitec.firesupport.client.effect;

public final class ClientFlames extends mivitec.militaryarmscore.client.effect.ClientFlames {
    private ClientFlames() {}
}
