package net.pelveno.vsswclient;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("vssw_client_fix")
public class VsswClientFix {
    public static final String MOD_ID = "vssw_client_fix";

    /** Squared distance beyond which AbstractThrusterBE client work is skipped (~100 blocks). */
    public static double CLIENT_TICK_CULL_DISTANCE_SQ = 100.0 * 100.0;
    /** Squared distance beyond which ThrusterTrail render() is skipped (~100 blocks). */
    public static double TRAIL_CULL_DISTANCE_SQ = 100.0 * 100.0;
    /** Squared particle cull distance (~100 blocks). */
    public static double PARTICLE_CULL_DISTANCE_SQ = 100.0 * 100.0;

    public VsswClientFix() {
        // The listener is registered only on the physical client, so a dedicated server never
        // loads the config or touches client classes.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onClientSetup)
        );
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        VsswClientConfig.load();
        // Shows the effective distance, recovered from the squared value.
        System.out.println("[VsswClientFix] Loaded. Cull distance: " + Math.sqrt(CLIENT_TICK_CULL_DISTANCE_SQ) + " blocks.");
    }
}
