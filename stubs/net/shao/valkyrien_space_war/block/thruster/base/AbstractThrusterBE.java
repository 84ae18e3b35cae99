// Stand-in for the thruster mod's thruster block entity: a connector on a ship whose client tick spawns
// a particle cube into its renderer.
package net.shao.valkyrien_space_war.block.thruster.base;

import net.minecraft.core.BlockPos;
import net.shao.valkyrien_space_war.block.base.ModConnectorBE;

public abstract class AbstractThrusterBE extends ModConnectorBE {
    private final ClientShip clientShip;
    private final ThrusterParticleRenderer particleRenderer = new ThrusterParticleRenderer();
    public int clientTicks;

    protected AbstractThrusterBE(BlockPos pos, ClientShip clientShip) {
        super(pos);
        this.clientShip = clientShip;
    }

    public ClientShip getClientShip() {
        return clientShip;
    }

    public ThrusterParticleRenderer getThrusterParticleRenderer() {
        return particleRenderer;
    }

    public void clientTick() {
        clientTicks++;
        particleRenderer.cubes.add(new Object());
    }
}
