// Stand-in for the client ship a thruster sits on: its render transform, whose ship-to-world matrix
// maps the ship-space block positions of its thrusters into the world.
package net.shao.valkyrien_space_war.block.thruster.base;

import org.joml.Matrix4d;

public class ClientShip {
    public static class ShipTransform {
        private final Matrix4d shipToWorld;

        public ShipTransform(Matrix4d shipToWorld) {
            this.shipToWorld = shipToWorld;
        }

        public Matrix4d getShipToWorld() {
            return shipToWorld;
        }
    }

    private final ShipTransform renderTransform;

    public ClientShip(Matrix4d shipToWorld) {
        renderTransform = new ShipTransform(shipToWorld);
    }

    public ShipTransform getRenderTransform() {
        return renderTransform;
    }
}
