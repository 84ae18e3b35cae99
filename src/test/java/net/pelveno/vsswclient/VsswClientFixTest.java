package net.pelveno.vsswclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.shao.valkyrien_space_war.block.base.ModConnectorBE;
import net.shao.valkyrien_space_war.block.thruster.base.AbstractThrusterBE;
import net.shao.valkyrien_space_war.block.thruster.base.ThrusterTrail;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Runs on classes woven by the stand-in loader; the working directory is target/, so config/ lands there.
class VsswClientFixTest {
    private static final Path CONFIG = Path.of("config", "vssw_client_fix.properties");

    @BeforeAll
    static void startClient() {
        // Run only once: each call registers ThrusterCullHandler on GAME_BUS again, and the stub
        // bus keeps every registration, so the handler would be called several times per tick
        // event.
        Main.start();
    }

    @BeforeEach
    void resetWorld() throws Exception {
        Files.deleteIfExists(CONFIG);
        clientSetup();
        // Every ModConnectorBE adds itself to this list in its constructor, so thrusters from
        // earlier tests would otherwise stay in it.
        ModConnectorBE.ALL_CONNECTOR_BE.clear();
        ThrusterCullHandler.CULLED_THRUSTERS.clear();
        // One test sets the player to null, so put it back at the origin.
        Minecraft.m_91087_().player = new Entity(new Vec3(0, 0, 0));
    }

    /**
     * Returns what setup printed, and System.out is restored in finally even if a listener throws.
     */
    private static String clientSetup() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            FMLJavaModLoadingContext.get().getModEventBus().post(new FMLClientSetupEvent());
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /**
     * A thruster whose ClientShip is null, which the tests expect to be culled and skipped like a
     * far one.
     */
    private static AbstractThrusterBE shipless() {
        return new AbstractThrusterBE(new BlockPos(0, 0, 0), null) {
        };
    }

    @Test
    void clientSetupLoadsCullDistanceAndWritesConfigBack() throws Exception {
        // 200 blocks gives 200 * 200 = 40000 for each squared distance; the value is written back
        // as a double, and at least one line precedes it in the file.
        Files.writeString(CONFIG, "cullDistance=200\n");
        assertEquals("[VsswClientFix] Loaded. Cull distance: 200.0 blocks.", clientSetup().trim());
        assertEquals(40000.0, VsswClientFix.CLIENT_TICK_CULL_DISTANCE_SQ);
        assertEquals(40000.0, VsswClientFix.TRAIL_CULL_DISTANCE_SQ);
        assertEquals(40000.0, VsswClientFix.PARTICLE_CULL_DISTANCE_SQ);
        assertTrue(Files.readString(CONFIG).endsWith("\ncullDistance=200.0\n"));
    }

    @Test
    void malformedCullDistanceFallsBackTo100() throws Exception {
        // A value that does not parse falls back to 100, which gives 100 * 100 = 10000, and the
        // fallback replaces the bad value in the file.
        Files.writeString(CONFIG, "cullDistance=far\n");
        clientSetup();
        assertEquals(10000.0, VsswClientFix.CLIENT_TICK_CULL_DISTANCE_SQ);
        assertTrue(Files.readString(CONFIG).endsWith("\ncullDistance=100.0\n"));
    }

    @Test
    void endOfClientTickCullsFarAndShiplessThrustersAndClearsTheirCubes() {
        // Against the default limit of 10000, the squared distances are 2500, 10000 and 22500.
        // Edge sits exactly at the limit and is kept, so only a distance beyond the limit culls.
        AbstractThrusterBE near = Main.thruster(50), edge = Main.thruster(100), far = Main.thruster(150);
        AbstractThrusterBE shipless = shipless();
        // A connector that is not a thruster must stay out of the culled set.
        ModConnectorBE connector = new ModConnectorBE(new BlockPos(0, 0, 0));
        for (AbstractThrusterBE thruster : List.of(near, edge, far, shipless)) thruster.clientTick();

        // The START phase must not cull; only END fills the set.
        Main.GAME_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        assertEquals(Set.of(), ThrusterCullHandler.CULLED_THRUSTERS);
        Main.GAME_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertEquals(Set.of(far, shipless), ThrusterCullHandler.CULLED_THRUSTERS);
        assertEquals(1, near.getThrusterParticleRenderer().cubes.size());
        assertEquals(0, far.getThrusterParticleRenderer().cubes.size());
        assertEquals(0, shipless.getThrusterParticleRenderer().cubes.size());

        // With no player the set of the last tick stays, though the far ship is gone.
        Minecraft.m_91087_().player = null;
        ModConnectorBE.ALL_CONNECTOR_BE.remove(far);
        Main.GAME_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertTrue(ThrusterCullHandler.isBeingCulled(far));
    }

    @Test
    void renderTickIsCancelledForCulledThrustersOnly() {
        // Both thrusters stand at 50 blocks, so only membership in the culled set decides the
        // cancel.
        AbstractThrusterBE culled = Main.thruster(50), shown = Main.thruster(50);
        ThrusterCullHandler.CULLED_THRUSTERS.add(culled);
        for (AbstractThrusterBE thruster : List.of(culled, shown)) {
            thruster.getThrusterParticleRenderer().renderTick(thruster, new PoseStack(), new MultiBufferSource.BufferSource());
        }
        assertEquals(0, culled.getThrusterParticleRenderer().frames);
        assertEquals(1, shown.getThrusterParticleRenderer().frames);
    }

    @Test
    void clientTickIsSkippedForFarAndShiplessThrusters() {
        AbstractThrusterBE near = Main.thruster(50), far = Main.thruster(150), shipless = shipless();
        // The seeded cubes show that a skipped tick also empties existing cubes, rather than just
        // adding none.
        far.getThrusterParticleRenderer().cubes.add(new Object());
        shipless.getThrusterParticleRenderer().cubes.add(new Object());
        for (AbstractThrusterBE thruster : List.of(near, far, shipless)) thruster.clientTick();
        assertEquals(1, near.clientTicks);
        assertEquals(1, near.getThrusterParticleRenderer().cubes.size());
        assertEquals(0, far.clientTicks + shipless.clientTicks);
        assertEquals(0, far.getThrusterParticleRenderer().cubes.size() + shipless.getThrusterParticleRenderer().cubes.size());
    }

    @Test
    void trailRenderIsCancelledWhenItsFirstPointIsFar() {
        // Only the first point counts: this trail is cancelled even though its second point is in
        // range, and a trail with no points still renders.
        ThrusterTrail far = new ThrusterTrail(new Vec3(150, 0, 0), new Vec3(50, 0, 0));
        ThrusterTrail near = new ThrusterTrail(new Vec3(50, 0, 0)), empty = new ThrusterTrail();
        for (ThrusterTrail trail : List.of(far, near, empty)) trail.render(new PoseStack(), new MultiBufferSource.BufferSource(), 0f);
        assertEquals(0, far.frames);
        assertEquals(1, near.frames);
        assertEquals(1, empty.frames);
    }
}
