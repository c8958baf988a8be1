// Replacement for military-arms-core's DeploymentStyle, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.api.effect;

public enum DeploymentStyle { CYAN }
