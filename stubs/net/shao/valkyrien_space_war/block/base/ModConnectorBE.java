// Stand-in for the thruster mod's connector block entity; every one on the client is in ALL_CONNECTOR_BE.
package net.shao.valkyrien_space_war.block.base;

import java.util.concurrent.CopyOnWriteArrayList;

public class ModConnectorBE {
    public static final CopyOnWriteArrayList<ModConnectorBE> ALL_CONNECTOR_BE = new CopyOnWriteArrayList<>();

    public ModConnectorBE() {
        ALL_CONNECTOR_BE.add(this);
    }
}
