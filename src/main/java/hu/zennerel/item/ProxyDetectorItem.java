/*
 * Scans a box around the player for door proxy blocks whose door controller can no longer be
 * found, then highlights them on the client or, when the player is sneaking, removes them on the
 * server. use() calls findOrphanedProxies, which checks each position with isProxy and then
 * findController. findController dispatches on the block class, and for the generic multiblock
 * proxy it dispatches again on the block entity's type string. Highlights are kept in a static map
 * from position to expiry tick, bound to one level through a weak reference.
 * getOrphanProxyHighlights clears that map whenever a different level asks for it.
 */
package hu.zennerel.item;

import hu.zennerel.block.ElevatorDoorProxyBlock;
import hu.zennerel.block.G3Door3x3ProxyBlock;
import hu.zennerel.block.G3Door3x3V2ProxyBlock;
import hu.zennerel.block.LabDoor1ProxyBlock;
import hu.zennerel.block.LabDoor2ProxyBlock;
import hu.zennerel.block.LabDoor3ProxyBlock;
import hu.zennerel.block.LabDoor4ProxyBlock;
import hu.zennerel.block.LabDoor5ProxyBlock;
import hu.zennerel.block.LabDoor6ProxyBlock;
import hu.zennerel.block.MultiblockProxyBlock;
import hu.zennerel.block.PlasmaDoorProxyBlock;
import hu.zennerel.block.ShipDoorProxyBlock;
import hu.zennerel.block.SiloDoorProxyBlock;
import hu.zennerel.block.SlidingSecurityDoorProxyBlock;
import hu.zennerel.block.TechDoor1ProxyBlock;
import hu.zennerel.block.TechDoorGlassProxyBlock;
import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.util.ArchDoorManager;
import hu.zennerel.util.ArkDoorManager;
import hu.zennerel.util.BigODoorManager;
import hu.zennerel.util.ElevatorDoorManager;
import hu.zennerel.util.FactoryDoor1Manager;
import hu.zennerel.util.G3Door3x3Manager;
import hu.zennerel.util.G3Door3x3V2Manager;
import hu.zennerel.util.IrisDoorManager;
import hu.zennerel.util.LabDoor1Manager;
import hu.zennerel.util.LabDoor2Manager;
import hu.zennerel.util.LabDoor3Manager;
import hu.zennerel.util.LabDoor4Manager;
import hu.zennerel.util.LabDoor5Manager;
import hu.zennerel.util.LabDoor6Manager;
import hu.zennerel.util.PlasmaDoorManager;
import hu.zennerel.util.SecurityDoor1Manager;
import hu.zennerel.util.SecurityDoor2Manager;
import hu.zennerel.util.SecurityDoor3Manager;
import hu.zennerel.util.ShipDoorManager;
import hu.zennerel.util.SiloDoorManager;
import hu.zennerel.util.SlidingSecurityDoorManager;
import hu.zennerel.util.TechDoor1Manager;
import hu.zennerel.util.TechDoorGlassManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ProxyDetectorItem extends Item {
    /**
     * The scanned box spans (2*24+1) x (2*12+1) x (2*24+1) = 49 * 25 * 49 = 60025 positions per
     * use, and each one is inspected.
     */
    private static final int HORIZONTAL_RADIUS = 24;
    private static final int VERTICAL_RADIUS = 12;
    /**
     * Added to the current game time to give each highlight's expiry tick; at the standard 20
     * ticks per second this is 10 seconds.
     */
    private static final int ORPHAN_PROXY_HIGHLIGHT_TICKS = 200;
    /**
     * Shared by every caller and returned as-is by getOrphanProxyHighlights; keys are stored
     * immutable, and each value is the game tick at which that highlight is set to expire.
     */
    private static final Map<BlockPos, Long> ORPHAN_PROXY_HIGHLIGHTS = new HashMap<>();
    /**
     * Held weakly, so this reference does not keep a level reachable; it starts empty, so the
     * first lookup from any level clears the map and binds it to that level.
     */
    private static WeakReference<Level> highlightLevel = new WeakReference<>(null);

    public ProxyDetectorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The scan runs on both sides before any side check: the client's result drives
        // highlighting and the server's result drives removal.
        List<BlockPos> orphaned = findOrphanedProxies(level, player.blockPosition(), HORIZONTAL_RADIUS, VERTICAL_RADIUS);

        // Only the server with a sneaking player removes blocks, and it returns here, so that path
        // never highlights; a sneaking client falls through and highlights like a normal use.
        if (!level.isClientSide() && player.isShiftKeyDown()) {
            int removed = 0;
            for (BlockPos pos : orphaned) {
                // Counts only removals that removeBlock reports as successful, so the message can
                // show fewer than were found.
                if (level.removeBlock(pos, false)) removed++;
            }
            player.displayClientMessage(removed == 0
                    ? Component.literal("No orphan proxy blocks removed.")
                    : Component.literal("Removed " + removed + " orphan proxy block(s)."), true);
            return InteractionResultHolder.sidedSuccess(stack, false);
        }

        // A non-sneaking use on the server does nothing beyond the return below. The client always
        // rebuilds highlights, even for an empty list, which clears earlier highlights.
        if (level.isClientSide()) {
            showOrphanProxyHighlights(level, orphaned);
            player.displayClientMessage(orphaned.isEmpty()
                    ? Component.literal("No orphan proxy blocks found.")
                    : Component.literal("Found " + orphaned.size() + " orphan proxy block(s)."), true);
        }

        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
        tooltipComponents.add(Component.literal("Right click: highlight orphan proxy blocks"));
        tooltipComponents.add(Component.literal("Shift + Right click: remove orphan proxy blocks"));
    }

    /**
     * The comparison is by identity, so a switch to any other level object drops all stored
     * highlights before the same map is returned.
     */
    public static Map<BlockPos, Long> getOrphanProxyHighlights(Level level) {
        if (highlightLevel.get() != level) {
            ORPHAN_PROXY_HIGHLIGHTS.clear();
            highlightLevel = new WeakReference<>(level);
        }
        return ORPHAN_PROXY_HIGHLIGHTS;
    }

    /**
     * The lookup's result is ignored and it runs only to rebind the map to this level; then the
     * map is fully replaced, so each scan supersedes the last, and every entry gets the same
     * expiry (game time 1000 gives 1200).
     */
    private static void showOrphanProxyHighlights(Level level, List<BlockPos> positions) {
        getOrphanProxyHighlights(level);
        long expireAt = level.getGameTime() + ORPHAN_PROXY_HIGHLIGHT_TICKS;
        ORPHAN_PROXY_HIGHLIGHTS.clear();
        for (BlockPos pos : positions) {
            ORPHAN_PROXY_HIGHLIGHTS.put(pos.immutable(), expireAt);
        }
    }

    /**
     * Walks offsets in x, then y, then z order and collects immutable positions in that order;
     * positions above or below build height or in unloaded chunks are skipped, not reported.
     */
    public static List<BlockPos> findOrphanedProxies(Level level, BlockPos center, int horizontalRadius, int verticalRadius) {
        List<BlockPos> orphaned = new ArrayList<>();
        for (int x = -horizontalRadius; x <= horizontalRadius; x++) {
            for (int y = -verticalRadius; y <= verticalRadius; y++) {
                for (int z = -horizontalRadius; z <= horizontalRadius; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)) continue;
                    BlockState state = level.getBlockState(pos);
                    if (!isProxy(state)) continue;
                    // For a proxy with a block entity, the proxy is skipped unless its stored
                    // controller's chunk is loaded, so an unloaded controller is not mistaken for
                    // a missing one.
                    if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy) {
                        if (!level.hasChunkAt(proxy.getControllerPos())) continue;
                    } else if (!level.hasChunksAt(pos.offset(-16, 0, -16), pos.offset(16, 0, 16))) {
                        continue;
                    }
                    // A null controller is the only thing that marks a proxy as orphaned.
                    if (findController(level, pos, state) == null) orphaned.add(pos.immutable());
                }
            }
        }
        return orphaned;
    }

    /**
     * Sixteen block classes; every class listed here needs a branch in findController, or its
     * proxies would fall through to null there and be reported and removed as orphans.
     */
    private static boolean isProxy(BlockState state) {
        return state.getBlock() instanceof LabDoor1ProxyBlock
                || state.getBlock() instanceof LabDoor2ProxyBlock
                || state.getBlock() instanceof LabDoor3ProxyBlock
                || state.getBlock() instanceof LabDoor4ProxyBlock
                || state.getBlock() instanceof LabDoor5ProxyBlock
                || state.getBlock() instanceof LabDoor6ProxyBlock
                || state.getBlock() instanceof ElevatorDoorProxyBlock
                || state.getBlock() instanceof MultiblockProxyBlock
                || state.getBlock() instanceof SlidingSecurityDoorProxyBlock
                || state.getBlock() instanceof G3Door3x3ProxyBlock
                || state.getBlock() instanceof G3Door3x3V2ProxyBlock
                || state.getBlock() instanceof SiloDoorProxyBlock
                || state.getBlock() instanceof PlasmaDoorProxyBlock
                || state.getBlock() instanceof ShipDoorProxyBlock
                || state.getBlock() instanceof TechDoor1ProxyBlock
                || state.getBlock() instanceof TechDoorGlassProxyBlock;
    }

    /**
     * Tests run in the same order as isProxy, and the first matching instanceof wins. The final
     * null is reached only by blocks that isProxy rejects, and the scan never passes those.
     */
    private static BlockPos findController(Level level, BlockPos pos, BlockState state) {
        if (state.getBlock() instanceof LabDoor1ProxyBlock) return LabDoor1Manager.findController(level, pos);
        if (state.getBlock() instanceof LabDoor2ProxyBlock) return LabDoor2Manager.findController(level, pos);
        if (state.getBlock() instanceof LabDoor3ProxyBlock) return LabDoor3Manager.findController(level, pos);
        if (state.getBlock() instanceof LabDoor4ProxyBlock) return LabDoor4Manager.findController(level, pos);
        if (state.getBlock() instanceof LabDoor5ProxyBlock) return LabDoor5Manager.findController(level, pos);
        if (state.getBlock() instanceof LabDoor6ProxyBlock) return LabDoor6Manager.findController(level, pos);
        if (state.getBlock() instanceof ElevatorDoorProxyBlock) return ElevatorDoorManager.findController(level, pos);
        if (state.getBlock() instanceof MultiblockProxyBlock) return findMultiblockController(level, pos);
        if (state.getBlock() instanceof SlidingSecurityDoorProxyBlock) return SlidingSecurityDoorManager.findController(level, pos);
        if (state.getBlock() instanceof G3Door3x3ProxyBlock) return G3Door3x3Manager.findController(level, pos);
        if (state.getBlock() instanceof G3Door3x3V2ProxyBlock) return G3Door3x3V2Manager.findController(level, pos);
        if (state.getBlock() instanceof SiloDoorProxyBlock) return SiloDoorManager.findController(level, pos);
        if (state.getBlock() instanceof PlasmaDoorProxyBlock) return PlasmaDoorManager.findController(level, pos);
        if (state.getBlock() instanceof ShipDoorProxyBlock) return ShipDoorManager.findController(level, pos);
        if (state.getBlock() instanceof TechDoor1ProxyBlock) return TechDoor1Manager.findController(level, pos);
        if (state.getBlock() instanceof TechDoorGlassProxyBlock) return TechDoorGlassManager.findController(level, pos);
        return null;
    }

    private static BlockPos findMultiblockController(Level level, BlockPos pos) {
        // A multiblock proxy without its block entity has no type to dispatch on and counts as
        // orphaned.
        if (!(level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy)) return null;
        if (proxy.isType("security_door2")) return SecurityDoor2Manager.findController(level, pos);
        if (proxy.isType("securitydoor3")) return SecurityDoor3Manager.findController(level, pos);
        if (proxy.isType("iris")) return IrisDoorManager.findController(level, pos);
        if (proxy.isType("arch_door")) return ArchDoorManager.findController(level, pos);
        if (proxy.isType("bigo")) return BigODoorManager.findController(level, pos);
        if (proxy.isType("elevator_door")) return ElevatorDoorManager.findController(level, pos);
        if (proxy.isType("sliding_security_door")) return SlidingSecurityDoorManager.findController(level, pos);
        if (proxy.isType("plasma_door")) return PlasmaDoorManager.findController(level, pos);
        if (proxy.isType("g3_door_3x3")) return G3Door3x3Manager.findController(level, pos);
        if (proxy.isType("g3_door_3x3_v2")) return G3Door3x3V2Manager.findController(level, pos);
        if (proxy.isType("factory_door1")) return FactoryDoor1Manager.findController(level, pos);
        if (proxy.isType("security_door1")) return SecurityDoor1Manager.findController(level, pos);
        if (proxy.isType("silo_door")) return SiloDoorManager.findController(level, pos);
        if (proxy.isType("tech_door1")) return TechDoor1Manager.findController(level, pos);
        if (proxy.isType("tech_door_glass")) return TechDoorGlassManager.findController(level, pos);
        // Several type strings share one manager: both ship collision types here, and both ark
        // types on the next line.
        if (proxy.isType("ship_door_open_collision") || proxy.isType("ship_door_collision")) return ShipDoorManager.findController(level, pos);
        if (proxy.isType("ark") || proxy.isType("ark_open_control")) return ArkDoorManager.findController(level, pos);
        if (proxy.isType("lab_door1")) return LabDoor1Manager.findController(level, pos);
        if (proxy.isType("lab_door2")) return LabDoor2Manager.findController(level, pos);
        if (proxy.isType("lab_door3")) return LabDoor3Manager.findController(level, pos);
        if (proxy.isType("lab_door4")) return LabDoor4Manager.findController(level, pos);
        if (proxy.isType("lab_door5")) return LabDoor5Manager.findController(level, pos);
        if (proxy.isType("lab_door6")) return LabDoor6Manager.findController(level, pos);
        // Unknown proxy types are never reported as orphaned
        return pos;
    }
}
