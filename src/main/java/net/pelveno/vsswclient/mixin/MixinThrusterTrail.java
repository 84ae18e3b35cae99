/*
 * Skips a thruster trail's whole render call when its first recorded point is farther from the
 * camera than the trail cull distance; later points are never checked. The points are read through
 * the shadowed trailPositions field.
 */
package net.pelveno.vsswclient.mixin;

import java.lang.reflect.Field;
import java.util.ArrayList;

import net.pelveno.vsswclient.VsswClientFix;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.shao.valkyrien_space_war.block.thruster.base.ThrusterTrail", remap = false)
public abstract class MixinThrusterTrail {

    @Shadow private ArrayList trailPositions;

    // ──────────────────────────────────────────────
    // render(): cull entire trail if its first point is too far away
    // ──────────────────────────────────────────────

    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;F)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void vsswclient$cullDistantTrail(@Coerce Object poseStack,
                                              @Coerce Object bufferSource,
                                              float partialTick, CallbackInfo ci) {
        // A null or empty list renders normally, since there is no point to measure from.
        if (trailPositions == null || trailPositions.isEmpty()) return;

        try {
            Object firstDot = trailPositions.get(0);
            // getField needs a public field named "pos"; if it is absent or isn't a Vec3, the
            // exception is swallowed and the trail renders.
            Field posField = firstDot.getClass().getField("pos");
            Vec3 pos = (Vec3) posField.get(firstDot);
            if (pos == null) return;

            Minecraft mc = Minecraft.m_91087_();
            Vec3 cam = mc.gameRenderer.m_109153_().m_90583_();

            double dx = pos.x - cam.x;
            double dy = pos.y - cam.y;
            double dz = pos.z - cam.z;
            double distSq = dx * dx + dy * dy + dz * dz;

            // With a distance of 100 the threshold is 10000, so a first point offset (0, 100, 1)
            // from the camera gives 10001 and the trail is skipped.
            if (distSq > VsswClientFix.TRAIL_CULL_DISTANCE_SQ) {
                ci.cancel();
            }
        } catch (Exception ignored) {
        }
    }
}
