/*
 * Holds the site identifier of one reliquary, saved with the block and sent to clients. setSite
 * marks the entity changed and, once it is in a level, pushes a block update so clients receive
 * the update tag built from saveCustomOnly.
 */
package dev.alvar.echoespast.block;

import dev.alvar.echoespast.EchoesShowThePast;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class RelicReliquaryBlockEntity extends BlockEntity {
    private static final String SITE_TAG = "site";
    /**
     * Null until set or loaded; RelicReliquaryBlock reads it on each click.
     */
    private Identifier site;

    public RelicReliquaryBlockEntity(BlockPos position, BlockState state) {
        super(EchoesShowThePast.RELIC_RELIQUARY_BLOCK_ENTITY.get(), position, state);
    }

    public Identifier site() {
        return site;
    }

    public void setSite(Identifier site) {
        this.site = site;
        setChanged();
        // The level is null before the entity is placed, so only the stored field and the dirty
        // flag change then.
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing tag loads as null, matching saveAdditional, which writes nothing for a null
        // site.
        site = input.read(SITE_TAG, Identifier.CODEC).orElse(null);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (site != null) {
            output.store(SITE_TAG, Identifier.CODEC, site);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends only the entity's custom data, which here is the site tag, so clients see the same
        // site as the server.
        return saveCustomOnly(registries);
    }
}
