/*
 * Decides on the client why the held weapon cannot be used right now, returning a translated
 * reason or null. reason checks in a fixed order: the world environment, then unlock and cost,
 * then the panel's own reason, then the reloading and warning badges; the first match wins. The
 * environment check goes through a static cache keyed by level, weapon and game time, so inspect
 * runs at most once every few ticks.
 */
package mivitec.firesupport.client.hud;

import mivitec.firesupport.client.logistics.LogisticsClient;
import mivitec.firesupport.common.beacon.BeaconGunItem;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.satellite.SatelliteItem;
import mivitec.firesupport.common.strike.SupportItem;
import mivitec.firesupport.common.targeting.AimTrace;
import mivitec.firesupport.common.targeting.RequestEnvironment;
import mivitec.firesupport.common.targeting.WeaponTargeting;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * Client gates for controls that would send actions which can already be
 * known to fail.
 */
public final class WeaponAvailability {
	/**
	 * A weak reference keeps the cache from holding an unloaded level alive; identity comparison
	 * detects a level change.
	 */
	private static WeakReference<Level> cachedLevel = new WeakReference<>(null);
	private static ResourceLocation cachedWeapon;
	private static long checkedAt = Long.MIN_VALUE;
	/**
	 * An empty string means no problem; otherwise the value is a translation key.
	 */
	private static String cachedProblem = "";

	/** Caches the environment check for a few game ticks per level and weapon. */
	private static String environment(ResourceLocation weapon) {
		var client = Minecraft.m_91087_();
		long now = client.f_91073_.m_46467_();
		// The cached result is reused while level and weapon match and fewer than 4 ticks have
		// passed; a game time earlier than checkedAt forces a fresh check.
		if (cachedLevel.get() == client.f_91073_ && weapon.equals(cachedWeapon)
				&& now >= checkedAt && now - checkedAt < 4)
			return cachedProblem;
		cachedLevel = new WeakReference<>(client.f_91073_);
		cachedWeapon = weapon;
		checkedAt = now;
		cachedProblem = inspect();
		return cachedProblem;
	}

	/**
	 * Relies on reason having confirmed that the player and level are non-null.
	 */
	private static String inspect() {
		var client = Minecraft.m_91087_();
		var player = client.f_91074_;
		Item held = player.m_21205_().m_41720_();
		// Beacon guns with the drone flag set skip every environment check.
		if (held instanceof BeaconGunItem g && g.drone)
			return "";
		/* The caller's own position is checked before any aim trace. */
		String problem = RequestEnvironment.previewProblem(client.f_91073_, player.m_146892_(), player.m_146892_());
		if (!problem.isEmpty())
			return problem;
		// Support items of any kind but missile need only the check at the caller's own position,
		// with no aim trace.
		if (held instanceof SupportItem support && support.kind != SupportKind.MISSILE)
			return "";
		var aim = AimTrace.designate(player, WeaponTargeting.range(player, true));
		if (!aim.hit())
			return held instanceof SatelliteItem || held instanceof SupportItem ? "message.firesupport.no_target" : "";
		return RequestEnvironment.previewProblem(client.f_91073_, player.m_146892_(), aim.point());
	}

	public static Component reason(SupportHud.Panel panel) {
		var client = Minecraft.m_91087_();
		ResourceLocation held = LogisticsClient.heldWeapon();
		if (client.f_91074_ == null || client.f_91073_ == null || held == null)
			return null;
		String environment = environment(held);
		if (!environment.isEmpty())
			return Component.m_237115_(environment);
		/* Creative players skip the unlock and cost checks. */
		if (!client.f_91074_.m_7500_()) {
			if (!LogisticsClient.unlocked(held))
				return Component.m_237115_("message.firesupport.weapon_locked");
			/* The cost check is skipped while guiding. */
			if (!panel.guiding && LogisticsClient.points() < LogisticsClient.heldCost())
				return Component.m_237115_("message.firesupport.no_resource");
		}
		// Checked after the generic problems, so a lock or cost failure is reported ahead of the
		// panel's own reason.
		if (panel.unavailableReason != null)
			return panel.unavailableReason;
		// A reloading badge without status text falls back to a generic reloading message.
		if (!panel.guiding && panel.badge.equals(SupportHud.t("badge_reloading")))
			return panel.status.getString().isEmpty()
					? Component.m_237115_("message.firesupport.reloading") : panel.status;
		if (panel.badge.equals(SupportHud.t("badge_warning")) && !panel.status.getString().isEmpty())
			return panel.status;
		return null;
	}

	private WeaponAvailability() {
	}
}
