// Stand-in for the thruster mod's connector block entity, at its block in ship space; every one on the
// client is in ALL_CONNECTOR_BE.
package net.shao.valkyrien_space_war.block.base;

import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ModConnectorBE extends BlockEntity {
    public static final CopyOnWriteArrayList<ModConnectorBE> ALL_CONNECTOR_BE = new CopyOnWriteArrayList<>();

    public ModConnectorBE(BlockPos pos) {
        super(pos);
        ALL_CONNECTOR_BE.add(this);
    }
}
