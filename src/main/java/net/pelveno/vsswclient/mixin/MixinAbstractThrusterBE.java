/*
 * Injected at the head of the thruster block entity's clientTick, this cancels the tick when the
 * thruster has no ship, or when its world position is beyond the client-tick cull distance from
 * the camera. It empties the particle cubes first so they don't stay on screen. Methods are
 * resolved by reflection on every call, with no caching, and any exception lets the normal tick
 * run unchanged.
 */
package net.pelveno.vsswclient.mixin;

import java.lang.reflect.Field;
import java.util.HashSet;

import net.pelveno.vsswclient.VsswClientFix;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4dc;
import org.joml.Vector3d;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.shao.valkyrien_space_war.block.thruster.base.AbstractThrusterBE", remap = false, priority = 1001)
public abstract class MixinAbstractThrusterBE {

    // ──────────────────────────────────────────────
    // clientTick(): skipped for thrusters on distant ships
    // ──────────────────────────────────────────────

    @Inject(method = "clientTick()V", at = @At("HEAD"), cancellable = true, remap = false)
    private void vsswclient$skipDistantClientTick(CallbackInfo ci) {
        // Get the thruster's world position from its ship's render transform
        try {
            // getMethod finds only public methods, including inherited ones, and resolves them on
            // the runtime class each tick.
            Object clientShip = getClass().getMethod("getClientShip").invoke(this);
            if (clientShip == null) {
                // No ship – hide particles
                clearParticles();
                ci.cancel();
                return;
            }

            Object renderTransform = clientShip.getClass().getMethod("getRenderTransform").invoke(clientShip);
            Object mat = renderTransform.getClass().getMethod("getShipToWorld").invoke(renderTransform);

            // The thruster's block position is in ship space; the ship-to-world matrix maps it into
            // the world.
            BlockPos pos = ((BlockEntity) (Object) this).m_58899_();
            // The ship-space block position is mapped into world coordinates; for example, (1, 2,
            // 3) under a translation by (1000, 64, -500) becomes (1001, 66, -497).
            Vector3d world = ((Matrix4dc) mat).transformPosition(new Vector3d(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));

            Minecraft mc = Minecraft.m_91087_();
            // Distance here is measured from the camera, while ThrusterCullHandler measures from
            // the player entity, so in a detached camera view the two can disagree near the
            // threshold.
            Vec3 cam = mc.gameRenderer.m_109153_().m_90583_();

            double dx = world.x - cam.x;
            double dy = world.y - cam.y;
            double dz = world.z - cam.z;
            double distSq = dx * dx + dy * dy + dz * dz;

            // The comparison is strict, so a thruster exactly at the cull distance keeps ticking.
            if (distSq > VsswClientFix.CLIENT_TICK_CULL_DISTANCE_SQ) {
                clearParticles();
                ci.cancel();
            }
        } catch (Exception ignored) {
            // If reflection fails, do nothing — thruster works normally
        }
    }

    // ──────────────────────────────────────────────
    // Particle clearing
    // ──────────────────────────────────────────────

    /**
     * Wipe all particle cubes from this thruster so they don't linger visually.
     */
    private void clearParticles() {
        try {
            Object particleRenderer = getClass().getMethod("getThrusterParticleRenderer").invoke(this);
            if (particleRenderer == null) return;

            Field cubesField = null;
            Class<?> cls = particleRenderer.getClass();
            // The walk goes from the renderer's class upward until some class declares "cubes"; if
            // none does, the field stays null and nothing is cleared.
            while (cls != null && cubesField == null) {
                try {
                    cubesField = cls.getDeclaredField("cubes");
                } catch (NoSuchFieldException e) {
                    cls = cls.getSuperclass();
                }
            }
            if (cubesField != null) {
                cubesField.setAccessible(true);
                Object cubes = cubesField.get(particleRenderer);
                // Only a HashSet value is emptied.
                if (cubes instanceof HashSet) {
                    ((HashSet<?>) cubes).clear();
                }
            }
        } catch (Exception ignored) {
        }
    }
}
