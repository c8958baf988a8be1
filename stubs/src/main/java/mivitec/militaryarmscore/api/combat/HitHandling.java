// Replacement for military-arms-core's HitHandling, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.api.combat;

// VANILLA respects the victim's hurt-invulnerability window; INDEPENDENT_HIT lands regardless of it.
public enum HitHandling { VANILLA, INDEPENDENT_HIT }
