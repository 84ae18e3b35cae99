// Stand-in for the thruster mod's trail: its points, and a count of the frames it drew.
package net.shao.valkyrien_space_war.block.thruster.base;

import java.util.ArrayList;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

public class ThrusterTrail {
    public static class Dot {
        public final Vec3 pos;

        public Dot(Vec3 pos) {
            this.pos = pos;
        }
    }

    private ArrayList<Dot> trailPositions = new ArrayList<>();
    public int frames;

    public ThrusterTrail(Vec3... points) {
        for (Vec3 point : points) trailPositions.add(new Dot(point));
    }

    public void render(PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, float partialTick) {
        frames++;
    }
}
