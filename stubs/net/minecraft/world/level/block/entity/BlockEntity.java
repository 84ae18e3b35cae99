// Stand-in for Minecraft's BlockEntity: the block position it stands at.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public abstract class BlockEntity {
    private final BlockPos worldPosition;

    protected BlockEntity(BlockPos worldPosition) {
        this.worldPosition = worldPosition;
    }

    public BlockPos m_58899_() {
        return worldPosition;
    }
}
