/*
 * Ties the shared field effect renderer to SupportField entities so it can be registered with a
 * renderer context; the outer class is never instantiated.
 */
package mivitec.firesupport.client.effect;

import mivitec.firesupport.common.field.SupportField;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public final class FieldEffects extends mivitec.militaryarmscore.client.effect.FieldEffects {
    public static final class Renderer extends mivitec.militaryarmscore.client.effect.FieldEffects.Renderer<SupportField> {
        public Renderer(EntityRendererProvider.Context context) { super(context); }
    }
    private FieldEffects() {}
}
