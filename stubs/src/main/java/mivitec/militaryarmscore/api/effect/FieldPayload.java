// Replacement for military-arms-core's FieldPayload, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.api.effect;

public record FieldPayload(Type type, int duration) {
    public enum Type { SMOKE, NAPALM }
}
