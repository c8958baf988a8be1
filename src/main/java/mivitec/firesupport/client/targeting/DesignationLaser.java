/*
 * Draws the designator beam as a thin quad from the lens on the held item to the point the player
 * aims at. The stage handler clears all per-frame state at the sky stage and copies the world view
 * and projection matrices after particles. firstPerson needs those matrices, so it draws nothing
 * in a frame until that stage has run. In third person, LensLayer stores the lens position during
 * player rendering, and world later maps it back through the pose it is given before drawing. Both
 * paths record what they drew, and the two accessors expose it until the next frame clears it.
 */
package mivitec.firesupport.client.targeting;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import mivitec.firesupport.client.input.ClientController;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.satellite.SatelliteItem;
import mivitec.firesupport.common.strike.SupportItem;
import mivitec.firesupport.common.targeting.AimTrace;
import mivitec.firesupport.common.targeting.WeaponTargeting;
import mivitec.militaryarmscore.client.effect.WaterEffectDepth;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The designation beam from the held designator's lens to the aimed point. First person
 * draws it directly under the hand projection; third person takes the lens position
 * recorded by {@link LensLayer} and draws it into the world buffer.
 */
@Mod.EventBusSubscriber(modid = "firesupport", value = Dist.CLIENT)
public final class DesignationLaser {

    private static final Minecraft MC = Minecraft.m_91087_();

    /** Lens center, in pixels of the item's model space. */
    public static final Vec3 LENS = new Vec3(8.0, 9.45, -1.67);

    /**
     * Copied at the particles stage and nulled at the sky stage of each frame. firstPerson uses
     * them to carry the aimed point into world clip space.
     */
    private static Matrix4f worldView, worldProjection;
    /**
     * Lens position stored by LensLayer in the space of the player renderer's pose. It is null
     * when no local designator was rendered since the sky stage.
     */
    private static Vec3 thirdView;
    /** First-person beam endpoints in view space, with the projection they were computed under. */
    public record Sample(Vec3 lensView, Vec3 targetView, Matrix4f handProjection,
                         HumanoidArm arm, Item item) {}
    /**
     * Third-person beam endpoints, in the space that the pose passed to world maps from.
     */
    public record WorldSample(Vec3 from, Vec3 at) {}
    /**
     * Both samples describe only the current frame's beams and are null after the sky stage clears
     * them.
     */
    private static Sample sample;
    private static WorldSample worldSample;
    /** The most recently drawn third-person beam. */
    public static WorldSample lastWorldSample() {
        return worldSample;
    }

    /** The most recently drawn first-person beam. */
    public static Sample lastSample() {
        return sample;
    }

    private DesignationLaser() {
    }

    /**
     * True only when the player is using an item, the arm holding it equals side, and the used
     * stack compares equal to expected. The off hand resolves to the arm opposite the main arm, so
     * for a left-handed player the main hand gives LEFT.
     */
    public static boolean using(LocalPlayer player, HumanoidArm side, ItemStack expected) {
        return player.m_6117_()
                && (player.m_7655_() == InteractionHand.MAIN_HAND ? player.m_5737_()
                                                                  : player.m_5737_().m_20828_()) == side
                && ItemStack.m_150942_(player.m_21211_(), expected);
    }

    /**
     * Every satellite item counts, while support items count only when their kind is MISSILE.
     */
    public static boolean designator(ItemStack stack) {
        return stack.m_41720_() instanceof SatelliteItem || stack.m_41720_() instanceof SupportItem s
                && s.kind == SupportKind.MISSILE;
    }

    @SubscribeEvent
    public static void view(RenderLevelStageEvent event) {
        // Clear the previous frame's state once, before anything records a new sample.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            thirdView = null;
            sample = null;
            worldSample = null;
            worldProjection = null;
            worldView = null;
        }
        // Copies are stored so that later changes to the event's matrices do not alter the ones
        // firstPerson reads.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            worldView = new Matrix4f(event.getPoseStack().m_85850_().m_252922_());
            worldProjection = new Matrix4f(event.getProjectionMatrix());
        }
    }

    /** Map the lens pixel to view space through vanilla's own display transform. */
    public static Vec3 lens(PoseStack pose, ItemStack stack, ItemDisplayContext display, HumanoidArm side) {
        // Pushes here and pops before returning, so the caller's pose is unchanged. The context's
        // display transform is applied, mirrored for the left arm, and is followed by the -0.5
        // shift. The shift is applied to the point first: LENS / 16 = (0.5, 0.590625, -0.104375)
        // becomes (0, 0.090625, -0.604375) before the display transform.
        pose.m_85836_();
        // Resolves the baked model for this stack in the current level and player, so any
        // overrides apply.
        BakedModel model = MC.m_91291_().m_174264_(stack, MC.f_91073_, MC.f_91074_, 0);
        model.m_7442_().m_269404_(display).m_111763_(side == HumanoidArm.LEFT, pose);
        pose.m_85837_(-0.5, -0.5, -0.5);
        // Model pixels to block units, then through the current pose.
        Vector3f v = new Vector3f(
                (float) LENS.f_82479_ / 16.0F, (float) LENS.f_82480_ / 16.0F, (float) LENS.f_82481_ / 16.0F);
        // Maps the block-unit point through the full pose into the caller's space.
        v.mulPosition(pose.m_85850_().m_252922_());
        pose.m_85849_();
        return new Vec3(v.x, v.y, v.z);
    }

    /** Draws the beam in first person, from the lens to the aimed point under the hand projection. */
    public static void firstPerson(PoseStack chainPose, LocalPlayer player, HumanoidArm side,
                                   ItemStack stack, float partial) {
        // Requires the matrices stored at this frame's particles stage and a first-person camera.
        if (worldView == null || worldProjection == null || MC.f_91073_ == null
                || !MC.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        AimTrace.Designation aim = AimTrace.designate(player,
            WeaponTargeting.range(player, stack, true));
        // Satellite designators need an actual hit; missile designators draw to the aimed point regardless.
        if (!aim.hit() && stack.m_41720_() instanceof SatelliteItem) {
            return;
        }
        // Subtracting the camera position gives the camera-relative vector that the stored world
        // view matrix is applied to.
        Vec3 gunView = aim.point().m_82546_(MC.f_91063_.m_109153_().m_90583_());
        Vector4f clip = new Vector4f((float) gunView.f_82479_, (float) gunView.f_82480_,
                (float) gunView.f_82481_, 1F).mul(worldView).mul(worldProjection);
        // A non-positive w puts the point at or behind the camera plane, where the divide below
        // would flip it.
        if (clip.w <= 0F) {
            return;
        }
        // The current RenderSystem matrices belong to the hand projection. Multiplying the world
        // clip point by the inverse of their product lands it at the same screen spot in hand view
        // space.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4f unproject = new Matrix4f(projection).mul(RenderSystem.getModelViewMatrix()).invert();
        // Unproject the world clip-space point through the hand's projection and model-view.
        clip.mul(unproject);
        // Guards the perspective divide against a w near zero.
        if (Math.abs(clip.w) < 1.0e-7D) {
            return;
        }
        clip.div(clip.w);
        Vec3 end = new Vec3(clip.x, clip.y, clip.z);
        Vec3 start = lens(chainPose, stack,
                side == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                                          : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, side);
        // Stored before drawing, so lastSample reflects this beam even if drawing fails.
        sample = new Sample(start, end, projection, side, stack.m_41720_());
        // Satellite beams use one fixed color, and all other designators take the controller's
        // designation color as an RGB triple.
        int[] rgb = stack.m_41720_() instanceof SatelliteItem ? new int[] {235, 64, 130}
                : ClientController.designationColor();
        // The finally block puts back the depth mask, cull, blend and the previous shader, so
        // later hand rendering keeps its state even if building the quad throws.
        ShaderInstance previous = RenderSystem.getShader();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        try (WaterEffectDepth.Scope underwaterDepth = WaterEffectDepth.begin()) {
            BufferBuilder line = Tesselator.m_85913_().m_85915_();
            // One quad per beam, with position and color per vertex as written by vertex.
            line.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            // Both endpoints are already in view space, so the identity matrix is used.
            ribbon(line, new Matrix4f(), start, end, Vec3.f_82478_, 0.004D,
                rgb[0], rgb[1], rgb[2]);
            // Ends the buffer and draws it right away with the shader set above.
            BufferUploader.m_231202_(line.m_231175_());
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.setShader(() -> previous);
        }
    }

    /** Third-person beam, from the lens recorded by {@link LensLayer} to the target. */
    public static void world(BufferBuilder line, Matrix4f viewPose, RenderLevelStageEvent event,
                             Vec3 end, int red, int green, int blue) {
        // Draws only outside first person, and only when LensLayer recorded a lens this frame.
        if (MC.f_91066_.m_92176_().m_90612_() || thirdView == null) {
            return;
        }
        // Bring the view-space lens position back into the space of the given matrix.
        Vector3f origin = new Vector3f(
            (float) thirdView.f_82479_, (float) thirdView.f_82480_, (float) thirdView.f_82481_)
            .mulPosition(new Matrix4f(viewPose).invert());
        Vec3 start = new Vec3(origin.x, origin.y, origin.z);
        worldSample = new WorldSample(start, end);
        // The camera position is the facing reference for the ribbon. The half-width of 0.008 is
        // twice the first-person one.
        ribbon(line, viewPose, start, end, event.getCamera().m_90583_(), 0.008D, red, green, blue);
    }

    /**
     * Builds one quad along start to end, widened by halfWidth on each side. The side vector is
     * the normalized cross product of the beam direction and the start-to-camera direction, so the
     * quad faces the viewer.
     */
    private static void ribbon(BufferBuilder line, Matrix4f pose, Vec3 start, Vec3 end,
                               Vec3 camera, double halfWidth, int red, int green, int blue) {
        Vec3 side = end.m_82546_(start).m_82537_(camera.m_82546_(start)).m_82541_();
        // Normalizing gives a zero vector when the beam points straight at the camera. In that
        // case the check falls back to the x axis.
        if (side.m_82556_() < 0.01D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        side = side.m_82490_(halfWidth);
        // Corners go in perimeter order (start+side, start-side, end-side, end+side), as the QUADS
        // mode expects.
        vertex(line, pose, start.m_82549_(side), red, green, blue);
        vertex(line, pose, start.m_82546_(side), red, green, blue);
        vertex(line, pose, end.m_82546_(side), red, green, blue);
        vertex(line, pose, end.m_82549_(side), red, green, blue);
    }

    /**
     * Alpha is fixed at 220 out of 255.
     */
    private static void vertex(BufferBuilder line, Matrix4f pose, Vec3 point, int red, int green, int blue) {
        line.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_(red, green, blue, 220).m_5752_();
    }

    /** Records the lens position of the local player's held designator for the third-person beam. */
    public static final class LensLayer
            extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

        public LensLayer(PlayerRenderer parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light,
                           AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            // The layer runs for every rendered player, but only the local player using a
            // designator records a lens.
            if (player != MC.f_91074_ || !player.m_6117_()
                    || !designator(player.m_21211_())) {
                return;
            }
            HumanoidArm side = player.m_7655_() == InteractionHand.MAIN_HAND
                    ? player.m_5737_() : player.m_5737_().m_20828_();
            // Applies the arm's transform, two fixed 90° and 180° rotations, and an offset of 1/16
            // block sideways (sign follows the arm), 2/16 block and -10/16 block.
            pose.m_85836_();
            m_117386_().m_6002_(side, pose);
            pose.m_252781_(Axis.f_252529_.m_252977_(-90));
            pose.m_252781_(Axis.f_252436_.m_252977_(180));
            pose.m_85837_(side == HumanoidArm.RIGHT ? 1.0 / 16.0 : -1.0 / 16.0, 2.0 / 16.0, -10.0 / 16.0);
            // Only records the position for world to draw later in the frame, and nothing is drawn
            // here.
            thirdView = lens(pose, player.m_21211_(),
                    side == HumanoidArm.RIGHT ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                                              : ItemDisplayContext.THIRD_PERSON_LEFT_HAND, side);
            // Pops the push above, so later layers see the original pose.
            pose.m_85849_();
        }
    }
}
