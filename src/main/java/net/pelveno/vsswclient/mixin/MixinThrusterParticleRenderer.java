/*
 * Cancels the particle renderer's renderTick at its start for any thruster block entity that
 * ThrusterCullHandler placed in its culled set, so distant or shipless thrusters draw no
 * particles. The arguments are taken as Object through @Coerce.
 */
package net.pelveno.vsswclient.mixin;

import net.pelveno.vsswclient.ThrusterCullHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.shao.valkyrien_space_war.block.thruster.base.ThrusterParticleRenderer", remap = false, priority = 1001)
public abstract class MixinThrusterParticleRenderer {

    @Inject(method = "renderTick(Lnet/shao/valkyrien_space_war/block/thruster/base/AbstractThrusterBE;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;)V", 
            at = @At("HEAD"), cancellable = true, remap = false)
    private void vsswclient$skipDistantRenderTick(@Coerce Object be, @Coerce Object poseStack, @Coerce Object bufferSource, CallbackInfo ci) {
        // The set is rebuilt at the end of each client tick, so a thruster that moves back into
        // range renders again from the next tick.
        if (ThrusterCullHandler.isBeingCulled(be)) {
            ci.cancel();
        }
    }
}
