/*
 * Defines one damage multiplier per support category, each in its own config subsection named
 * after the lower-cased enum constant.
 */
package mivitec.firesupport.common.config;

import mivitec.firesupport.common.pattern.SupportKind;

import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;

public final class WeaponTuning {
    public final ForgeConfigSpec.DoubleValue DAMAGE;

    WeaponTuning(ForgeConfigSpec.Builder b, SupportKind kind) {
        // Locale.ROOT keeps the section name the same under any system locale.
        b.push(kind.name().toLowerCase(Locale.ROOT));
        DAMAGE = b.comment("Damage scale for this category, applied to individual weapon damage.")
                .defineInRange("damageMultiplier", 1.0, 0.1, 10.0);
        b.pop();
    }
}
