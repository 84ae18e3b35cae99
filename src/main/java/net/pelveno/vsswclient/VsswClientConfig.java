/*
 * Reads the cull distance from a properties file in the game's config directory, squares it into
 * the three distance thresholds on VsswClientFix, and writes the file back with the value in
 * effect. A missing or unreadable file leaves the default in place.
 */
package net.pelveno.vsswclient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraftforge.fml.loading.FMLPaths;

public class VsswClientConfig {

    private static final String CONFIG_FILE = "vssw_client_fix.properties";

    public static void load() {
        Path configFile = FMLPaths.CONFIGDIR.get().resolve(CONFIG_FILE);
        Properties props = new Properties();
        if (Files.exists(configFile)) {
            try (InputStream in = Files.newInputStream(configFile)) {
                props.load(in);
            } catch (IOException e) {
                System.err.println("[VsswClientFix] Could not read config: " + e.getMessage());
            }
        }

        // A missing key or text that isn't a number gives 100; for example, "cullDistance=64" sets
        // each threshold to 4096.
        double cullDistance = readDouble(props, "cullDistance", 100.0);
        VsswClientFix.CLIENT_TICK_CULL_DISTANCE_SQ = cullDistance * cullDistance;
        VsswClientFix.TRAIL_CULL_DISTANCE_SQ = cullDistance * cullDistance;
        VsswClientFix.PARTICLE_CULL_DISTANCE_SQ = cullDistance * cullDistance;

        // Always write config back
        String content = "# VSSW Client Fix\n" +
                "# Thrusters on ships beyond this distance (in blocks) skip their\n" +
                "# expensive per-frame VS2 ship matrix lookups. Default: 100\n" +
                "# Set to 99999 to disable.\n" +
                "cullDistance=" + cullDistance + "\n";
        try {
            // The file is written on every load, so a missing file is created and a value such as
            // "64" is saved back as "64.0".
            Files.writeString(configFile, content);
        } catch (IOException e) {
            System.err.println("[VsswClientFix] Could not write config: " + e.getMessage());
        }
    }

    private static double readDouble(Properties props, String key, double def) {
        try {
            // trim drops surrounding whitespace before parsing.
            return Double.parseDouble(props.getProperty(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
