// Stand-in for Minecraft's client (Minecraft); not the real class. One client: player, level, screen stack,
// options with key mappings, font, camera, sounds, particles. m_91398_ (tick) fires Forge's client tick events
// around the screen tick, the use key (on the block looked at within reach, else start/repeat/release using the
// held item) and the level tick;
// renderFrame fires the camera, level-stage and GUI events (the level's entities go to their renderers before
// AFTER_ENTITIES) and renders the open screen. Nothing is drawn.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import java.util.Map;

import org.joml.Matrix4f;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_ = new GameRenderer(this);
    public final LevelRenderer f_91060_ = new LevelRenderer();
    public final MouseHandler f_91067_ = new MouseHandler(this);
    public final KeyboardHandler f_91068_ = new KeyboardHandler(this);
    public final ParticleEngine f_91061_ = new ParticleEngine();
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public MultiPlayerGameMode f_91072_;
    private final Window window = new Window(854, 480, 2);
    private final SoundManager soundManager = new SoundManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final RenderTarget mainTarget = new RenderTarget();
    private ClientPacketListener connection;
    private float partialTick;
    private boolean paused;
    private int rightClickDelay;
    private Map<EntityType<?>, EntityRenderer<?>> entityRenderers = Map.of();
    private Map<String, EntityRenderer<? extends Player>> skinRenderers = Map.of();
    private int renderedEntities;

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** Fabulous graphics (shader transparency); always off here. */
    public static boolean m_91085_() {
        return false;
    }

    /**
     * Forge's ScreenEvent.Opening and Closing never fire here, so no handler can cancel or swap
     * the screen. A null screen also stays null with no level or with a dead player, where
     * Minecraft would open the title screen or the death screen.
     */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && screen != old) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) {
            f_91067_.m_91602_();
            KeyMapping.m_90867_();
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        } else {
            f_91067_.m_91601_();
        }
    }

    public void m_91398_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (rightClickDelay > 0) rightClickDelay--;
        if (f_91080_ != null) f_91080_.m_86600_();
        // Only the use key is handled here; attack, pick-block, inventory and the other bindings
        // do nothing, unlike Minecraft's keybind handling.
        if (f_91080_ == null && f_91074_ != null && f_91072_ != null) handleUseKey();
        if (!paused && f_91073_ != null) {
            f_91073_.m_104804_();
            f_91061_.m_107388_();
        }
        soundManager.m_120389_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private void handleUseKey() {
        KeyMapping use = f_91066_.f_92095_;
        if (f_91074_.m_6117_()) {
            if (!use.m_90857_()) f_91072_.m_105277_(f_91074_);
            while (use.m_90859_()) {
                // presses while an item is in use are dropped
            }
            return;
        }
        while (use.m_90859_()) startUseItem();
        if (use.m_90857_() && rightClickDelay == 0 && !f_91074_.m_6117_()) startUseItem();
    }

    private void startUseItem() {
        rightClickDelay = 4;
        // Only blocks are picked, so entity interactions never happen; Minecraft's pick also finds
        // entities.
        BlockHitResult hit = pick();
        for (InteractionHand hand : InteractionHand.values()) {
            if (MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, f_91066_.f_92095_, hand))) return;
            if (hit.m_6662_() == HitResult.Type.BLOCK) {
                InteractionResult used = f_91072_.useItemOn(f_91074_, hand, hit);
                if (used.m_19077_() || used == InteractionResult.FAIL) return;
            }
            if (f_91074_.m_21120_(hand).m_41619_()) continue;
            if (f_91072_.m_233721_(f_91074_, hand).m_19077_()) return;
        }
    }

    /** pick: the block the player looks at within reach (4.5 blocks, 5 in creative). */
    private BlockHitResult pick() {
        var eye = f_91074_.m_146892_();
        var end = eye.m_82549_(f_91074_.m_20154_().m_82490_(f_91074_.m_7500_() ? 5.0 : 4.5));
        return f_91073_.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, f_91074_));
    }

    /**
     * One frame: the camera goes to the camera entity's eyes, Forge's camera-angle, level-stage and GUI events
     * fire, then the open screen renders.
     */
    public void renderFrame(float partial) {
        partialTick = partial;
        Camera camera = f_91063_.m_109153_();
        Entity viewer = m_91288_();
        if (f_91073_ != null && viewer != null) {
            camera.m_90575_(f_91073_, viewer, !f_91066_.m_92176_().m_90612_(), f_91066_.m_92176_().m_90613_(), partial);
            var angles = new ViewportEvent.ComputeCameraAngles(camera, partial, camera.m_90589_(), camera.m_90590_());
            MinecraftForge.EVENT_BUS.post(angles);
            camera.m_90572_(angles.getYaw(), angles.getPitch());
            PoseStack pose = new PoseStack();
            pose.m_252781_(Axis.f_252529_.m_252977_(camera.m_90590_()));
            pose.m_252781_(Axis.f_252436_.m_252977_(camera.m_90589_() + 180F));
            // This uses the raw FOV option, so Forge's ViewportEvent.ComputeFov never fires and no
            // FOV modifiers apply.
            Matrix4f projection = f_91063_.m_253088_(f_91066_.m_231837_().m_231551_());
            RenderSystem.setProjectionMatrix(projection);
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) renderEntities(camera, pose, partial, viewer);
                MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, projection, partial, camera));
            }
        }
        GuiGraphics graphics = new GuiGraphics(this);
        if (f_91073_ != null && f_91074_ != null && !f_91066_.f_92062_) {
            for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
                // No RenderGuiEvent.Pre and no overlay Post events fire, and a cancelled overlay
                // Pre skips nothing, unlike Forge's GUI rendering.
                MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(graphics, partial, overlay.type()));
            }
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, partial));
        }
        if (f_91080_ != null) f_91080_.m_88315_(graphics, (int) f_91067_.guiX(), (int) f_91067_.guiY(), partial);
        graphics.m_280262_();
    }

    /** The entity render dispatcher's maps: renderers by entity type and player renderers by skin (set by the host). */
    public void setEntityRenderers(Map<EntityType<?>, EntityRenderer<?>> byType, Map<String, EntityRenderer<? extends Player>> bySkin) {
        entityRenderers = byType;
        skinRenderers = bySkin;
    }

    /** Entities handed to their renderers in the last frame. */
    public int renderedEntities() {
        return renderedEntities;
    }

    /** The level's entities, each at its interpolated position relative to the camera; the viewer only when seen from outside. */
    @SuppressWarnings("unchecked")
    private void renderEntities(Camera camera, PoseStack pose, float partial, Entity viewer) {
        renderedEntities = 0;
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        for (Entity e : f_91073_.m_104735_()) {
            if (e == viewer && f_91066_.m_92176_().m_90612_()) continue;
            // Every player gets the "default" skin renderer, while Minecraft picks it by the
            // player's model name.
            EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) (e instanceof Player ? skinRenderers.get("default") : entityRenderers.get(e.m_6095_()));
            if (renderer == null) continue;
            pose.m_85836_();
            pose.m_85837_(Mth.m_14139_(partial, e.f_19790_, e.m_20185_()) - camera.m_90583_().f_82479_,
                    Mth.m_14139_(partial, e.f_19791_, e.m_20186_()) - camera.m_90583_().f_82480_,
                    Mth.m_14139_(partial, e.f_19792_, e.m_20189_()) - camera.m_90583_().f_82481_);
            // Each entity gets one fixed light value instead of the light at its position, and no
            // shouldRender or frustum culling is done.
            renderer.m_7392_(e, Mth.m_14189_(partial, e.f_19859_, e.m_146908_()), partial, pose, buffers, 15728880);
            pose.m_85849_();
            renderedEntities++;
        }
    }

    /** setLevel: the client joins a level (its particles start afresh). */
    public void m_91156_(ClientLevel level) {
        f_91073_ = level;
        f_91061_.m_107342_(level);
    }

    /** Leaves the world: Forge's LoggingOut fires, then player, level, game mode, connection and screen go. */
    public void disconnect() {
        if (f_91074_ != null || f_91073_ != null) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(f_91074_));
        }
        m_91152_(null);
        f_91074_ = null;
        f_91072_ = null;
        connection = null;
        m_91156_(null);
    }

    public Window m_91268_() {
        return window;
    }

    public float m_91296_() {
        return partialTick;
    }

    public boolean m_91104_() {
        // paused is never set here, so this is always false; Minecraft pauses in single player
        // while a pausing screen is open.
        return paused;
    }

    public Entity m_91288_() {
        // This is always the player; Minecraft returns its own camera entity, which can differ
        // from the player.
        return f_91074_;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public RenderTarget m_91385_() {
        return mainTarget;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    public void setConnection(ClientPacketListener listener) {
        connection = listener;
    }
}
