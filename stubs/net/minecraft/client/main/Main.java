// Stand-in for the Forge client that loads this mod. It does the loader's part (constructs the mod,
// registers its client event subscriber on the game bus, posts client setup on the mod bus), then
// ticks a small world: the player and the camera at the origin, and for each argument a ship at that
// x distance carrying one thruster with a trail that starts at the ship. The thruster's block sits in
// ship space, far from the world's origin, and the ship's transform carries it to that x.
package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.pelveno.vsswclient.ThrusterCullHandler;
import net.pelveno.vsswclient.VsswClientFix;
import net.shao.valkyrien_space_war.block.thruster.base.AbstractThrusterBE;
import net.shao.valkyrien_space_war.block.thruster.base.ClientShip;
import net.shao.valkyrien_space_war.block.thruster.base.ThrusterTrail;
import org.joml.Matrix4d;

public class Main {
    public static final EventBus GAME_BUS = new EventBus();

    public static void main(String[] args) {
        start();
        Minecraft.m_91087_().player = new Entity(new Vec3(0, 0, 0));
        List<AbstractThrusterBE> thrusters = new ArrayList<>();
        List<ThrusterTrail> trails = new ArrayList<>();
        for (String arg : args) {
            double x = Double.parseDouble(arg);
            thrusters.add(thruster(x));
            trails.add(new ThrusterTrail(new Vec3(x, 0, 0)));
        }
        for (int tick = 0; tick < 3; tick++) tick(thrusters, trails);
        for (int i = 0; i < args.length; i++) {
            AbstractThrusterBE thruster = thrusters.get(i);
            System.out.printf("ship at %s blocks: culled=%s cubes=%d clientTicks=%d particleFrames=%d trailFrames=%d%n",
                    args[i], ThrusterCullHandler.isBeingCulled(thruster),
                    thruster.getThrusterParticleRenderer().cubes.size(), thruster.clientTicks,
                    thruster.getThrusterParticleRenderer().frames, trails.get(i).frames);
        }
    }

    public static void start() {
        new VsswClientFix();
        Mod.EventBusSubscriber subscriber = ThrusterCullHandler.class.getAnnotation(Mod.EventBusSubscriber.class);
        if (Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) GAME_BUS.register(ThrusterCullHandler.class);
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLClientSetupEvent());
    }

    public static AbstractThrusterBE thruster(double x) {
        // The real Main has no such helper. Here the block at 12,000,000 is carried by the
        // translation to world x, so a thruster at 50 is at 50 only through its ship.
        BlockPos pos = new BlockPos(12_000_000, 0, 12_000_000);
        return new AbstractThrusterBE(pos, new ClientShip(new Matrix4d().translation(x - 12_000_000, 0, -12_000_000))) {
        };
    }

    public static void tick(List<AbstractThrusterBE> thrusters, List<ThrusterTrail> trails) {
        GAME_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        GAME_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        for (AbstractThrusterBE thruster : thrusters) thruster.clientTick();
        for (int i = 0; i < thrusters.size(); i++) {
            AbstractThrusterBE thruster = thrusters.get(i);
            thruster.getThrusterParticleRenderer().renderTick(thruster, new PoseStack(), new MultiBufferSource.BufferSource());
            trails.get(i).render(new PoseStack(), new MultiBufferSource.BufferSource(), 0f);
        }
    }
}
