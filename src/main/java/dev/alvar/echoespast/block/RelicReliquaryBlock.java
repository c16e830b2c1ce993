/*
 * Handles right-clicks on a reliquary block on the server, resolving the block entity's stored
 * site id to an EchoSiteType and updating the player's resonance knowledge attachment. The site is
 * always marked discovered. The first claim per site hands out a relic, stamped with the player as
 * owner, plus a matching fragment. Later uses give a small filament payout. Knowledge is read
 * once, transformed through discover and claimRelic, and written back once before the sound plays.
 */
package dev.alvar.echoespast.block;

import com.mojang.serialization.MapCodec;

import dev.alvar.echoespast.EchoesShowThePast;
import dev.alvar.echoespast.relic.RelicState;
import dev.alvar.echoespast.resonance.EchoSiteType;
import dev.alvar.echoespast.resonance.ResonanceKnowledge;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Block whose interaction logic lives here while the site it represents is held by
 * RelicReliquaryBlockEntity.
 */
public final class RelicReliquaryBlock extends BaseEntityBlock {
    public static final MapCodec<RelicReliquaryBlock> CODEC = simpleCodec(RelicReliquaryBlock::new);

    public RelicReliquaryBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new RelicReliquaryBlockEntity(position, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player,
                                               BlockHitResult hit) {
        // Only a server level with a server player runs the logic; the client reports SUCCESS, and
        // any other server-side caller gets PASS.
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        if (!(level.getBlockEntity(position) instanceof RelicReliquaryBlockEntity blockEntity)) {
            return InteractionResult.PASS;
        }
        // A reliquary without a site, or with an id byId cannot resolve, does nothing.
        EchoSiteType site = EchoSiteType.byId(blockEntity.site());
        if (site == null) {
            return InteractionResult.PASS;
        }
        ResonanceKnowledge knowledge = player.getData(EchoesShowThePast.RESONANCE_KNOWLEDGE.get())
                .discover(site);
        // The claimed check uses the knowledge after discover, so a first visit both discovers and
        // claims in one click.
        boolean alreadyClaimed = knowledge.claimedRelics().contains(site.id());
        if (alreadyClaimed) {
            // nextInt(3) yields 0 to 2, so a repeat visit gives 2 to 4 filament.
            give(serverPlayer, new ItemStack(EchoesShowThePast.RESONANT_FILAMENT.get(), 2 + level.getRandom().nextInt(3)));
            player.sendOverlayMessage(Component.translatable("message.echoes_show_the_past.reliquary_echo"));
        } else {
            knowledge = knowledge.claimRelic(site.id());
            for (ItemStack reward : firstClaimRewards(site, serverPlayer)) {
                give(serverPlayer, reward);
            }
            player.sendSystemMessage(Component.translatable("message.echoes_show_the_past.relic_claimed",
                    Component.translatable(site.translationKey())));
        }
        // Writes back the value returned by discover and, on a first claim, claimRelic; without
        // this the click would leave the stored knowledge unchanged.
        player.setData(EchoesShowThePast.RESONANCE_KNOWLEDGE.get(), knowledge);
        serverLevel.playSound(null, position, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 1.0F,
                alreadyClaimed ? 1.35F : 0.75F);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Picks the relic and fragment by comparing site ids; an unrecognised site gets 4 filament and
     * no relic.
     */
    private static List<ItemStack> firstClaimRewards(EchoSiteType site, ServerPlayer player) {
        ItemStack relic;
        ItemStack fragment;
        if (isSite(site, EchoSiteType.HORUS)) {
            relic = new ItemStack(EchoesShowThePast.EYE_OF_HORUS.get());
            fragment = new ItemStack(EchoesShowThePast.HORUS_FRAGMENT.get());
        } else if (isSite(site, EchoSiteType.MEDUSA)) {
            relic = new ItemStack(EchoesShowThePast.MEDUSA_HEAD.get());
            fragment = new ItemStack(EchoesShowThePast.MEDUSA_FRAGMENT.get());
        } else if (isSite(site, EchoSiteType.GRAIL)) {
            relic = new ItemStack(EchoesShowThePast.HOLY_GRAIL.get());
            fragment = new ItemStack(EchoesShowThePast.GRAIL_FRAGMENT.get());
        } else {
            return List.of(new ItemStack(EchoesShowThePast.RESONANT_FILAMENT.get(), 4));
        }
        // Horus and Grail relics start with 5 charges, Medusa with 0.
        int charges = isSite(site, EchoSiteType.HORUS) || isSite(site, EchoSiteType.GRAIL) ? 5 : 0;
        // The recharge day is the overworld clock divided by 24000, so a clock time of 50000 gives
        // day 2; Grail relics store -1 instead.
        long rechargeDay = isSite(site, EchoSiteType.GRAIL) ? -1L : player.level().getOverworldClockTime() / 24000L;
        relic.set(EchoesShowThePast.RELIC_STATE.get(), new RelicState(Optional.of(player.getUUID()), charges,
                rechargeDay, 0L));
        return fragment.isEmpty() ? List.of(relic) : List.of(relic, fragment);
    }

    private static boolean isSite(EchoSiteType site, EchoSiteType expected) {
        return site.id().equals(expected.id());
    }

    /**
     * Anything addItem cannot place is dropped at the player.
     */
    private static void give(ServerPlayer player, ItemStack stack) {
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }
}
