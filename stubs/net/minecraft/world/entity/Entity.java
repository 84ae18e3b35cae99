// Stand-in for a Minecraft entity, such as the client's player: its position.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class Entity {
    private final Vec3 position;

    public Entity(Vec3 position) {
        this.position = position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }
}
