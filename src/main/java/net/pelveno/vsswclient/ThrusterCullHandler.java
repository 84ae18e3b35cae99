/*
 * At the end of each client tick, this gets the local player's position by reflection and walks
 * the global connector block-entity list. It records in a shared set every thruster that has no
 * ship, or whose block position, mapped into the world through its ship's transform, is farther
 * from the player than the configured cull distance. Culled thrusters also have their particle
 * cubes emptied. The particle-renderer mixin reads the set through isBeingCulled to cancel
 * renderTick, so rendering follows the state from the last completed tick. Reflected classes,
 * methods and fields are looked up once and cached in static fields, and any failure ends the pass
 * silently.
 */
package net.pelveno.vsswclient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4dc;
import org.joml.Vector3d;

@Mod.EventBusSubscriber(modid = "vssw_client_fix", value = Dist.CLIENT)
public class ThrusterCullHandler {

    // Thrusters outside cull distance — their renderTick should be skipped
    public static final Set<Object> CULLED_THRUSTERS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Membership uses the block entity's equals and hashCode, and the backing ConcurrentHashMap
     * lets callers query while the tick rebuilds the set without a
     * ConcurrentModificationException.
     */
    public static boolean isBeingCulled(Object te) {
        return CULLED_THRUSTERS.contains(te);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the pass happens once per tick, after that tick's work.
        if (event.phase != TickEvent.Phase.END) return;

        // ── Get player position via reflection ────────────────
        double playerX, playerY, playerZ;
        try {
            // Minecraft.getInstance()
            if (minecraftGetInstance == null) {
                Class<?> mcClass = Class.forName("net.minecraft.client.Minecraft");
                // The lookup runs only while the cache is null; findMethod tries "getInstance"
                // first and the second name only if the first isn't found.
                minecraftGetInstance = findMethod(mcClass, "getInstance", "m_91087_");
            }
            Object mc = minecraftGetInstance.invoke(null);
            if (minecraftPlayerField == null) {
                minecraftPlayerField = findField(mc.getClass(), "player", "f_91074_");
            }
            // Returning here happens before the set is cleared, so the previous tick's culled
            // thrusters stay in effect.
            if (minecraftPlayerField == null) return;
            Object player = minecraftPlayerField.get(mc);
            // With no player, the pass also stops before clearing, leaving the last set unchanged.
            if (player == null) return;

            if (entityGetX == null) entityGetX = findMethod(player.getClass(), "getX", "m_20185_");
            if (entityGetY == null) entityGetY = findMethod(player.getClass(), "getY", "m_20186_");
            if (entityGetZ == null) entityGetZ = findMethod(player.getClass(), "getZ", "m_20187_");
            if (entityGetX == null || entityGetY == null || entityGetZ == null) return;

            // invoke returns a boxed Double, which the cast unboxes.
            playerX = (double) entityGetX.invoke(player);
            playerY = (double) entityGetY.invoke(player);
            playerZ = (double) entityGetZ.invoke(player);

            // ── Get all thruster BEs ────────────────────────
            if (allConnectorBe == null) {
                Class<?> connectorBEClass = Class.forName("net.shao.valkyrien_space_war.block.base.ModConnectorBE");
                Field allField = connectorBEClass.getDeclaredField("ALL_CONNECTOR_BE");
                allField.setAccessible(true);
                // The list reference is cached once, and the loop below reads its current contents
                // each tick; iterating a CopyOnWriteArrayList works on a snapshot, so concurrent
                // changes don't throw.
                allConnectorBe = (CopyOnWriteArrayList<?>) allField.get(null);
            }
            if (allConnectorBe == null) return;

            if (abstractThrusterBEClass == null) {
                abstractThrusterBEClass = Class.forName("net.shao.valkyrien_space_war.block.thruster.base.AbstractThrusterBE");
            }

            // ── Cull check ──────────────────────────────────
            double cullSq = VsswClientFix.CLIENT_TICK_CULL_DISTANCE_SQ;
            // The set is rebuilt from scratch each pass, so a thruster that comes back within
            // range leaves it on the next tick.
            CULLED_THRUSTERS.clear();

            for (Object te : allConnectorBe) {
                if (te == null) continue;
                // Connectors that aren't thrusters are never checked or culled.
                if (!abstractThrusterBEClass.isInstance(te)) continue;

                // A failure for one thruster skips only that thruster, leaving it out of the set,
                // and the loop continues.
                try {
                    // Get ship transform position
                    if (getClientShipMethod == null) {
                        // Both names are the same, so only one name is tried, and the method
                        // resolved on the abstract class is reused for every subclass.
                        getClientShipMethod = findMethod(abstractThrusterBEClass, "getClientShip", "getClientShip");
                    }
                    Object ship = getClientShipMethod.invoke(te);
                    if (ship == null) {
                        // No ship — cull it and clear its particles
                        CULLED_THRUSTERS.add(te);
                        clearParticles(te);
                        continue;
                    }

                    if (getRenderTransformMethod == null) {
                        // getRenderTransform and getShipToWorld are resolved on the runtime class
                        // of the first ship seen and then reused for every later ship.
                        getRenderTransformMethod = ship.getClass().getMethod("getRenderTransform");
                    }
                    Object rt = getRenderTransformMethod.invoke(ship);
                    if (getShipToWorldMethod == null) {
                        getShipToWorldMethod = rt.getClass().getMethod("getShipToWorld");
                    }
                    Object mat = getShipToWorldMethod.invoke(rt);
                    // The ship-to-world matrix maps the thruster's own block position, which is in
                    // ship space, into the world.
                    BlockPos pos = ((BlockEntity) te).m_58899_();
                    // Example: block (1, 2, 3) in a ship whose matrix is a pure translation by
                    // (1000, 64, -500) lands at world (1001, 66, -497).
                    Vector3d world = ((Matrix4dc) mat).transformPosition(new Vector3d(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));

                    double dx = world.x - playerX;
                    double dy = world.y - playerY;
                    double dz = world.z - playerZ;
                    double distSq = dx * dx + dy * dy + dz * dz;

                    // Comparing squared values avoids a square root; with a distance of 100,
                    // cullSq is 10000, so an offset of (60, 0, 80) gives exactly 10000 and is
                    // kept, while (60, 0, 81) gives 10161 and is culled.
                    if (distSq > cullSq) {
                        CULLED_THRUSTERS.add(te);
                        clearParticles(te);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    // Cache for performance
    private static Class<?> abstractThrusterBEClass = null;
    /**
     * Null means not found yet; a lookup that returns null is retried on the next call.
     */
    private static Method getClientShipMethod = null;
    private static Method getRenderTransformMethod = null;
    private static Method getShipToWorldMethod = null;
    private static Method getThrusterParticleRendererMethod = null;
    private static Field cubesField = null;
    private static CopyOnWriteArrayList<?> allConnectorBe = null;
    private static Method minecraftGetInstance = null;
    private static Field minecraftPlayerField = null;
    private static Method entityGetX = null, entityGetY = null, entityGetZ = null;

    /**
     * Clear all of a thruster's particle cubes, using reflection on the HashSet.
     */
    private static void clearParticles(Object thruster) {
        try {
            if (getThrusterParticleRendererMethod == null) {
                // This depends on onClientTick having already set abstractThrusterBEClass; before
                // that, the lookup throws and the method returns without clearing anything.
                getThrusterParticleRendererMethod = findMethod(abstractThrusterBEClass, "getThrusterParticleRenderer", "getThrusterParticleRenderer");
            }
            if (getThrusterParticleRendererMethod == null) return;

            Object particleRenderer = getThrusterParticleRendererMethod.invoke(thruster);
            if (particleRenderer == null) return;

            if (cubesField == null) {
                Class<?> renderClass = particleRenderer.getClass();
                // The search goes from the renderer's runtime class up through its superclasses
                // until one declares "cubes", and the field found for the first renderer is reused
                // for every later one.
                while (renderClass != null) {
                    try {
                        cubesField = renderClass.getDeclaredField("cubes");
                        break;
                    } catch (NoSuchFieldException e) {
                        renderClass = renderClass.getSuperclass();
                    }
                }
                if (cubesField != null) cubesField.setAccessible(true);
            }
            if (cubesField != null) {
                Object cubes = cubesField.get(particleRenderer);
                // Only a HashSet value is emptied; null or any other type is left alone.
                if (cubes instanceof HashSet) {
                    ((HashSet<?>) cubes).clear();
                }
            }
        } catch (Exception ignored) {
        }
    }

    // Reflection helpers
    private static Method findMethod(Class<?> clazz, String name, String obfName) {
        // For each name in turn, this tries a public no-argument method, including inherited ones,
        // and then the declared methods of the class and each superclass, making a non-public
        // match accessible.
        for (String n : new String[]{name, obfName}) {
            try {
                return clazz.getMethod(n);
            } catch (NoSuchMethodException ignored) {
            }
            Class<?> current = clazz;
            while (current != null) {
                try {
                    Method m = current.getDeclaredMethod(n);
                    m.setAccessible(true);
                    return m;
                } catch (NoSuchMethodException ignored) {
                }
                current = current.getSuperclass();
            }
        }
        // The fallback scans the method lists by name for a zero-parameter match in the same
        // order, and the result is null when neither name matches.
        for (String n : new String[]{name, obfName}) {
            for (Method m : clazz.getMethods()) {
                if (m.getName().equals(n) && m.getParameterCount() == 0) return m;
            }
            Class<?> current = clazz;
            while (current != null) {
                for (Method m : current.getDeclaredMethods()) {
                    if (m.getName().equals(n) && m.getParameterCount() == 0) {
                        m.setAccessible(true);
                        return m;
                    }
                }
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private static Field findField(Class<?> clazz, String name, String obfName) {
        // The first name is searched through the whole class hierarchy before the second is tried;
        // a found field is made accessible, and the result is null when neither exists.
        for (String n : new String[]{name, obfName}) {
            Class<?> current = clazz;
            while (current != null) {
                try {
                    Field f = current.getDeclaredField(n);
                    f.setAccessible(true);
                    return f;
                } catch (NoSuchFieldException ignored) {
                }
                current = current.getSuperclass();
            }
        }
        return null;
    }
}
