/*
 * Edits camera and effect preferences on working copies read from ClientPreferences when the
 * screen is constructed. They are shown as one of two tabs of stepper rows and toggles, with three
 * presets. Tab and preset buttons change fields, then call m_232761_, and m_7856_ lays out every
 * widget from the current field values. Nothing is written until save copies each field back and
 * saves the spec. Cancel and m_7379_ only pass the parent to m_91152_, leaving ClientPreferences
 * unchanged.
 */
package mivitec.firesupport.client.screen;

import mivitec.firesupport.common.config.ClientPreferences;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Configuration screen for the local camera and effect preferences. */
public final class SupportOptionsScreen extends Screen {
  private final Screen parent;
  /**
   * False lays out the camera tab and true the effects tab; each tab button sets it before calling
   * m_232761_.
   */
  private boolean effects;
  /**
   * These are working copies loaded once per screen instance; edits stay here until save.
   */
  private double pitch = ClientPreferences.CAMERA_PITCH.get(), heightValue = ClientPreferences.CAMERA_HEIGHT.get();
  private double pan = ClientPreferences.PAN_SPEED.get(), density = ClientPreferences.EFFECT_DENSITY.get();
  private double life = ClientPreferences.SMOKE_TIME.get(), shake = ClientPreferences.SHAKE.get();
  private int limit = ClientPreferences.PARTICLE_LIMIT.get(), distance = ClientPreferences.EFFECT_DISTANCE.get();
  private boolean fit = ClientPreferences.AUTO_FIT.get(), brackets = ClientPreferences.TARGET_BRACKETS.get(), delay = ClientPreferences.DELAYED_BLAST.get();

  public SupportOptionsScreen(Screen parent) { super(Component.m_237115_("options.firesupport.title")); this.parent = parent; }
  private static Component t(String key) { return Component.m_237115_("options.firesupport." + key); }

  @Override protected void m_7856_() {
    // The panel is at most 420 wide, keeps 12 on each side and is centred; half is each of two
    // buttons with a 6 gap. For example, width 300 gives panel 276, left 12 and half 135.
    int panel = Math.min(420, f_96543_ - 24), left = (f_96543_ - panel) / 2; int half = (panel - 6) / 2;
    m_142416_(Button.m_253074_(t("camera"), b -> { effects = false; m_232761_(); }).m_252987_(left, 36, half, 20).m_253136_());
    m_142416_(Button.m_253074_(t("effects"), b -> { effects = true; m_232761_(); }).m_252987_(left + half + 6, 36, half, 20).m_253136_());
    int y = 60;
    if (!effects) {
      // Each row call passes step, minimum and maximum; pitch, for example, moves by 5 between 45
      // and 85.
      row("pitch", y, () -> pitch, v -> pitch = v, 5, 45, 85); y += 20;
      row("height", y, () -> heightValue, v -> heightValue = v, 4, 24, 112); y += 20;
      row("pan", y, () -> pan, v -> pan = v, .1, .1, 2); y += 20;
      toggle("fit", y, () -> fit, () -> fit = !fit); y += 20;
      toggle("brackets", y, () -> brackets, () -> brackets = !brackets);
    } else {
      row("density", y, () -> density, v -> density = v, .25, 0, 2); y += 20;
      row("lifetime", y, () -> life, v -> life = v, 1, 1, 10); y += 20;
      // Integer fields pass through double lambdas and are truncated by the cast. Stepping down
      // from 72 by 64 gives 8, which is the minimum.
      row("limit", y, () -> (double) limit, v -> limit = (int) v, 64, 8, 4096); y += 20;
      row("distance", y, () -> (double) distance, v -> distance = (int) v, 16, 32, 512); y += 20;
      row("shake", y, () -> shake, v -> shake = v, .25, 0, 2); y += 20;
      toggle("delay", y, () -> delay, () -> delay = !delay);
    }
    // Presets sit 24 below the last row or 56 above the bottom, whichever is lower. third splits
    // the panel into three buttons with 4 gaps.
    int presetY = Math.max(y + 24, f_96544_ - 56), third = (panel - 8) / 3;
    for (int i = 0; i < 3; i++) {
      // A per-iteration copy, so each lambda captures its own preset index rather than the loop
      // variable.
      int preset = i;
      m_142416_(Button.m_253074_(t(i == 0 ? "low" : i == 1 ? "normal" : "cinematic"), b -> { preset(preset); m_232761_(); }).m_252987_(left + i * (third + 4), presetY, third, 20).m_253136_());
    }
    m_142416_(Button.m_253074_(t("save"), b -> { save(); f_96541_.m_91152_(parent); }).m_252987_(left, f_96544_ - 32, half, 20).m_253136_());
    m_142416_(Button.m_253074_(t("cancel"), b -> f_96541_.m_91152_(parent)).m_252987_(left + half + 6, f_96544_ - 32, half, 20).m_253136_());
  }

  /**
   * Builds a value label with minus and plus buttons. Each step is rounded to two decimals before
   * clamping, so repeated fractional steps stay exact: pan 0.3 minus 0.1 computes 19.999…
   * hundredths, rounds to 20 and stores 0.2.
   */
  private void row(String key, int y, DoubleSupplier get, DoubleConsumer set, double step, double min, double max) {
    int panel = Math.min(420, f_96543_ - 24), left = (f_96543_ - panel) / 2;
    // The one-element array lets the label lambda refer to a button that is created after the
    // lambda.
    Button[] value = new Button[1];
    Runnable label = () -> value[0].m_93666_(t(key).m_6881_().m_130946_(": " + String.format(Locale.ROOT, "%.2f", get.getAsDouble())));
    value[0] = Button.m_253074_(Component.m_237119_(), b -> {}).m_252987_(left, y, panel - 60, 20).m_253136_();
    value[0].f_93623_ = false; label.run(); m_142416_(value[0]);
    m_142416_(Button.m_253074_(Component.m_237113_("−"), b -> { set.accept(Math.max(min, Math.round((get.getAsDouble() - step) * 100) / 100.0)); label.run(); }).m_252987_(left + panel - 56, y, 26, 20).m_253136_());
    m_142416_(Button.m_253074_(Component.m_237113_("+"), b -> { set.accept(Math.min(max, Math.round((get.getAsDouble() + step) * 100) / 100.0)); label.run(); }).m_252987_(left + panel - 26, y, 26, 20).m_253136_());
  }

  /**
   * The text is rebuilt after change runs, so it shows the new state without laying out the screen
   * again.
   */
  private void toggle(String key, int y, BooleanSupplier get, Runnable change) {
    int panel = Math.min(420, f_96543_ - 24), left = (f_96543_ - panel) / 2;
    m_142416_(Button.m_253074_(t(key).m_6881_().m_130946_(": ").m_7220_(t(get.getAsBoolean() ? "on" : "off")), b -> {
      change.run(); b.m_93666_(t(key).m_6881_().m_130946_(": ").m_7220_(t(get.getAsBoolean() ? "on" : "off")));
    }).m_252987_(left, y, panel, 20).m_253136_());
  }

  /**
   * 0 means low, 1 normal, and any other value cinematic. Only normal resets the camera fields,
   * and distance uses the config default for every choice except low. Values change only in memory
   * until save.
   */
  public void preset(int choice) {
    density = choice == 0 ? .5 : choice == 1 ? 1 : 1.5;
    life = choice == 0 ? 2 : choice == 1 ? 4 : 6;
    limit = choice == 0 ? 128 : choice == 1 ? ClientPreferences.PARTICLE_LIMIT.getDefault() : 1024;
    distance = choice == 0 ? 96 : (int) ClientPreferences.EFFECT_DISTANCE.getDefault();
    shake = choice == 0 ? 0 : choice == 1 ? 1 : 1.25;
    delay = true;
    if (choice == 1) { pitch = 65; heightValue = 52; pan = .65; brackets = true; fit = true; }
  }

  /**
   * Copies every working field into ClientPreferences, then calls SPEC.save last so all the new
   * values are written together.
   */
  public void save() {
    ClientPreferences.CAMERA_PITCH.set(pitch); ClientPreferences.CAMERA_HEIGHT.set(heightValue); ClientPreferences.PAN_SPEED.set(pan); ClientPreferences.AUTO_FIT.set(fit); ClientPreferences.TARGET_BRACKETS.set(brackets);
    ClientPreferences.EFFECT_DENSITY.set(density); ClientPreferences.SMOKE_TIME.set(life); ClientPreferences.PARTICLE_LIMIT.set(limit); ClientPreferences.EFFECT_DISTANCE.set(distance); ClientPreferences.SHAKE.set(shake); ClientPreferences.DELAYED_BLAST.set(delay);
    ClientPreferences.SPEC.save();
  }

  @Override public void m_7379_() { f_96541_.m_91152_(parent); }
  /**
   * Title and hint are drawn after the super call so they appear over the widgets, centred at
   * heights 12 and 23.
   */
  @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
    m_280273_(g); super.m_88315_(g, mouseX, mouseY, partial);
    g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, 0xFFFFFF); g.m_280653_(f_96547_, t("hint"), f_96543_ / 2, 23, 0x9EB6C9);
  }
}
