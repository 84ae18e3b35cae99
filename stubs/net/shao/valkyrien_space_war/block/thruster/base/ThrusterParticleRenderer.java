// Stand-in for the thruster mod's particle renderer: its cubes, and a count of the frames it drew.
package net.shao.valkyrien_space_war.block.thruster.base;

import java.util.HashSet;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;

public class ThrusterParticleRenderer {
    public final HashSet<Object> cubes = new HashSet<>();
    public int frames;

    public void renderTick(AbstractThrusterBE be, PoseStack poseStack, MultiBufferSource bufferSource) {
        frames++;
    }
}
