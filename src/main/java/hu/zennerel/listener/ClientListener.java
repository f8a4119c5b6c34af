/*
 * Client-side wiring for the mod's doors. It registers menu screens, block render layers,
 * block-entity renderers and a resource-reload hook on the mod bus, and registers tick and render
 * handlers on the global game bus. Block-selection outlines are redirected so that aiming at any
 * piece of a multiblock door draws one box around its controller's selection shape. The controller
 * is found either by a per-door findController search or from the controller position and type
 * string stored on a generic proxy block entity. After translucent blocks are drawn, it adds red
 * boxes for orphan proxies and linked doors, whose expiry times are kept by the item classes, and
 * colored debug boxes for nearby proxies while the debug tool is held. The DoorHighlight record, a
 * controller position plus a shape relative to it, is the common result of every highlight lookup.
 */
package hu.zennerel.listener;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import hu.zennerel.block.ArchDoorBlock;
import hu.zennerel.block.BigODoorBlock;
import hu.zennerel.block.HatchDoor1Block;
import hu.zennerel.block.HatchDoor2Block;
import hu.zennerel.block.HatchDoor3Block;
import hu.zennerel.block.HatchDoor4Block;
import hu.zennerel.block.IrisDoorBlock;
import hu.zennerel.block.RampBlock;
import hu.zennerel.block.SecurityDoor2Block;
import hu.zennerel.block.SecurityDoor3Block;
import hu.zennerel.block.SiloDoorBlock;
import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.blockentity.RampProxyBlockEntity;
import hu.zennerel.blockentity.TechDoor1BlockEntity;
import hu.zennerel.client.DoorTimerScreen;
import hu.zennerel.item.DoorControllerItem;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.item.ProxyDetectorItem;
import hu.zennerel.menu.DoorTimerMenu;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModBlocks;
import hu.zennerel.registry.ModMenus;
import hu.zennerel.renderer.ArchDoorRenderer;
import hu.zennerel.renderer.ArkDoorRenderer;
import hu.zennerel.renderer.BigODoorRenderer;
import hu.zennerel.renderer.ElevatorDoorRenderer;
import hu.zennerel.renderer.FactoryDoor1Renderer;
import hu.zennerel.renderer.FrameMaterialCache;
import hu.zennerel.renderer.G3Door3x3Renderer;
import hu.zennerel.renderer.G3Door3x3V2Renderer;
import hu.zennerel.renderer.HatchDoor1Renderer;
import hu.zennerel.renderer.HatchDoor2OutlineRenderer;
import hu.zennerel.renderer.HatchDoor2Renderer;
import hu.zennerel.renderer.HatchDoor3OutlineRenderer;
import hu.zennerel.renderer.HatchDoor3Renderer;
import hu.zennerel.renderer.HatchDoor4Renderer;
import hu.zennerel.renderer.IrisDoorRenderer;
import hu.zennerel.renderer.LabDoor1Renderer;
import hu.zennerel.renderer.LabDoor2Renderer;
import hu.zennerel.renderer.LabDoor3Renderer;
import hu.zennerel.renderer.LabDoor4Renderer;
import hu.zennerel.renderer.LabDoor5Renderer;
import hu.zennerel.renderer.LabDoor6Renderer;
import hu.zennerel.renderer.RampRenderer;
import hu.zennerel.renderer.SecurityDoor1Renderer;
import hu.zennerel.renderer.SecurityDoor2Renderer;
import hu.zennerel.renderer.SecurityDoor3Renderer;
import hu.zennerel.renderer.ShipDoorRenderer;
import hu.zennerel.renderer.SiloDoorOutlineRenderer;
import hu.zennerel.renderer.SiloDoorRenderer;
import hu.zennerel.renderer.SlidingSecurityDoorRenderer;
import hu.zennerel.renderer.TechDoor1Renderer;
import hu.zennerel.renderer.TechDoorGlassRenderer;
import hu.zennerel.util.ArchDoorGeometry;
import hu.zennerel.util.ArkDoorManager;
import hu.zennerel.util.BigODoorGeometry;
import hu.zennerel.util.ElevatorDoorManager;
import hu.zennerel.util.FactoryDoor1Manager;
import hu.zennerel.util.G3Door3x3Manager;
import hu.zennerel.util.G3Door3x3V2Manager;
import hu.zennerel.util.HatchDoor1Geometry;
import hu.zennerel.util.HatchDoor2Geometry;
import hu.zennerel.util.HatchDoor2Manager;
import hu.zennerel.util.HatchDoor3Geometry;
import hu.zennerel.util.HatchDoor3Manager;
import hu.zennerel.util.HatchDoor4Geometry;
import hu.zennerel.util.IrisDoorGeometry;
import hu.zennerel.util.LabDoor1Manager;
import hu.zennerel.util.LabDoor2Manager;
import hu.zennerel.util.LabDoor3Manager;
import hu.zennerel.util.LabDoor4Manager;
import hu.zennerel.util.LabDoor5Manager;
import hu.zennerel.util.LabDoor6Manager;
import hu.zennerel.util.PlasmaDoorManager;
import hu.zennerel.util.ProxyDebugDefaults;
import hu.zennerel.util.RampPlayerSupport;
import hu.zennerel.util.SecurityDoor1Manager;
import hu.zennerel.util.SecurityDoor2Geometry;
import hu.zennerel.util.SecurityDoor3Geometry;
import hu.zennerel.util.SecurityDoor3RowManager;
import hu.zennerel.util.SecurityDoor3Rows;
import hu.zennerel.util.ShipDoorManager;
import hu.zennerel.util.SiloDoorManager;
import hu.zennerel.util.SlidingSecurityDoorManager;
import hu.zennerel.util.TechDoor1Manager;
import hu.zennerel.util.TechDoorGlassManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * Has only static members and is never instantiated here; its handlers take effect only after
 * register has attached them to the event buses.
 */
public class ClientListener {


    /**
     * Empties FrameMaterialCache on every client resource reload, so nothing cached from the
     * previously loaded resources outlives the reload. The cast to ResourceManagerReloadListener
     * turns the lambda into a reload listener that runs its single method when the reload
     * completes.
     */
    public static void registerFrameReload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> FrameMaterialCache.clear());
    }

    /**
     * Red dust of scale 2.2 whose color (1.0, 0.05, 0.05) matches the linked-door boxes drawn in
     * onRenderLevelStage. Every linked-door marker spawn reuses this one options object.
     */
    private static final DustParticleOptions LINKED_DOOR_DUST = new DustParticleOptions(new Vector3f(1.0F, 0.05F, 0.05F), 2.2F);

    /**
     * Setup, menu-screen, reload-listener and renderer registration events go on the mod bus
     * passed in. Per-tick and per-frame events go on NeoForge.EVENT_BUS. Each event type is posted
     * on only one of these buses, so a handler attached to the wrong bus would never be called.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(ClientListener::onClientSetup);
        modBus.addListener(ClientListener::registerTimerScreen);
        modBus.addListener(ClientListener::registerFrameReload);
        modBus.addListener(ClientListener::registerRenderers);
        NeoForge.EVENT_BUS.addListener(ClientListener::onClientTick);
        NeoForge.EVENT_BUS.addListener(ClientListener::onRampPlayerPreTick);
        NeoForge.EVENT_BUS.addListener(ClientListener::onRampPlayerPostTick);
        NeoForge.EVENT_BUS.addListener(ClientListener::onRenderBlockHighlight);
        NeoForge.EVENT_BUS.addListener(ClientListener::onRenderLevelStage);
    }

    /**
     * Binds the DOOR_TIMER menu type to DoorTimerScreen. The cast relies on every menu opened
     * under that type being a DoorTimerMenu.
     */
    public static void registerTimerScreen(RegisterMenuScreensEvent event) {
        event.register(ModMenus.DOOR_TIMER.get(), (menu, inventory, title) -> new DoorTimerScreen((DoorTimerMenu) menu, inventory, title));
    }

    /**
     * Runs before each player tick. Together with onRampPlayerPostTick it lets RampPlayerSupport
     * see the player entity both before and after the tick. The event is not filtered by side or
     * by player here.
     */
    public static void onRampPlayerPreTick(PlayerTickEvent.Pre event) {
        RampPlayerSupport.beforeTick(event.getEntity());
    }

    /**
     * Second half of the pair: it runs after the player's tick has finished.
     */
    public static void onRampPlayerPostTick(PlayerTickEvent.Post event) {
        RampPlayerSupport.afterTick(event.getEntity());
    }
    
    /**
     * enqueueWork runs the body on the main thread instead of the parallel setup thread. The iron,
     * trapdoor and simple doors use cutout, where texels are either opaque or fully discarded. The
     * plasma door and the tech door glass use translucent, which blends partial alpha. Blocks not
     * listed keep whatever layer their model or the default assigns.
     */
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.IRON_DOOR_1.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.IRON_DOOR_2.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.IRON_DOOR_3.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.IRON_DOOR_4.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.IRON_TRAPDOOR_1.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.IRON_TRAPDOOR_2.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SIMPLE_DOOR_1.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SIMPLE_DOOR_2.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SIMPLE_DOOR_3.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SIMPLE_DOOR_4.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SIMPLE_DOOR_5.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.PLASMA_DOOR.get(), RenderType.translucent());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.TECH_DOOR_GLASS.get(), RenderType.translucent());
        });
    }

    /**
     * Each factory ignores the context and builds a new renderer with no arguments, one per
     * block-entity type. A block-entity type left out of this list gets no dynamic rendering.
     */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.RAMP.get(), context -> new RampRenderer());
        event.registerBlockEntityRenderer(ModBlockEntities.SLIDING_SECURITY_DOOR.get(), context -> new SlidingSecurityDoorRenderer());
        event.registerBlockEntityRenderer(ModBlockEntities.G3_DOOR_3X3.get(), context -> new G3Door3x3Renderer());
        event.registerBlockEntityRenderer(ModBlockEntities.G3_DOOR_3X3_V2.get(), context -> new G3Door3x3V2Renderer());
        event.registerBlockEntityRenderer(ModBlockEntities.FACTORY_DOOR1.get(), context -> new FactoryDoor1Renderer());
        event.registerBlockEntityRenderer(ModBlockEntities.SECURITY_DOOR1.get(), context -> new SecurityDoor1Renderer());
        event.registerBlockEntityRenderer(ModBlockEntities.TECH_DOOR1.get(), context -> new TechDoor1Renderer());
        event.registerBlockEntityRenderer(ModBlockEntities.TECH_DOOR_GLASS.get(), context -> new TechDoorGlassRenderer());
        event.registerBlockEntityRenderer(ModBlockEntities.HATCH_DOOR4.get(), context -> new HatchDoor4Renderer());
        event.registerBlockEntityRenderer(ModBlockEntities.HATCH_DOOR1.get(), context -> new HatchDoor1Renderer());
        event.registerBlockEntityRenderer(ModBlockEntities.HATCH_DOOR3.get(), context -> new HatchDoor3Renderer());
        event.registerBlockEntityRenderer(ModBlockEntities.HATCH_DOOR2.get(), context -> new HatchDoor2Renderer());
        event.registerBlockEntityRenderer(ModBlockEntities.SILO_DOOR.get(), context -> new SiloDoorRenderer());
        event.registerBlockEntityRenderer(ModBlockEntities.SHIP_DOOR.get(), context -> new ShipDoorRenderer());
        event.registerBlockEntityRenderer(ModBlockEntities.ARK.get(), context -> new ArkDoorRenderer());
        event.registerBlockEntityRenderer(ModBlockEntities.BIGO.get(), context -> new BigODoorRenderer());
        event.registerBlockEntityRenderer(ModBlockEntities.SECURITY_DOOR2.get(), context -> new SecurityDoor2Renderer());
        event.registerBlockEntityRenderer(ModBlockEntities.SECURITY_DOOR3.get(), context -> new SecurityDoor3Renderer());
        event.registerBlockEntityRenderer(ModBlockEntities.IRIS.get(), context -> new IrisDoorRenderer());
        event.registerBlockEntityRenderer(ModBlockEntities.ARCH_DOOR.get(), context -> new ArchDoorRenderer());
        event.registerBlockEntityRenderer(ModBlockEntities.ELEVATOR_DOOR.get(), context -> new ElevatorDoorRenderer());
        event.registerBlockEntityRenderer(ModBlockEntities.LAB_DOOR1.get(), context -> new LabDoor1Renderer());
        event.registerBlockEntityRenderer(ModBlockEntities.LAB_DOOR2.get(), context -> new LabDoor2Renderer());
        event.registerBlockEntityRenderer(ModBlockEntities.LAB_DOOR3.get(), context -> new LabDoor3Renderer());
        event.registerBlockEntityRenderer(ModBlockEntities.LAB_DOOR4.get(), context -> new LabDoor4Renderer());
        event.registerBlockEntityRenderer(ModBlockEntities.LAB_DOOR5.get(), context -> new LabDoor5Renderer());
        event.registerBlockEntityRenderer(ModBlockEntities.LAB_DOOR6.get(), context -> new LabDoor6Renderer());
    }


    /**
     * Counts client ticks between tech-door refresh scans. It is reset to 0 whenever there is no
     * player or level, so the first scan after entering a world waits the full interval.
     */
    private static int techDoorPulseTicker = 0;
    /**
     * Forces a re-render of every TechDoor1 block entity near the player. It passes the same state
     * as both old and new, so the call asks for a redraw without reporting any change of block.
     * The flag value 8 is handed to sendBlockUpdated unchanged.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            techDoorPulseTicker = 0;
            return;
        }
        // Trace: on the first tick the ticker becomes 1, which is below 2, so the method returns.
        // On the next tick it becomes 2, the scan runs and the ticker is set back to 0.
        if (++techDoorPulseTicker < 2) return; // ~every 2 ticks
        techDoorPulseTicker = 0;
        BlockPos player = mc.player.blockPosition();
        // x and z each run from -24 to 24 (49 values) and y runs from -12 to 12 (25 values), so
        // each scan performs 49 * 25 * 49 = 60,025 block-entity lookups centered on the player's
        // block.
        int radius = 24;
        int vRadius = 12;
        for (int x = -radius; x <= radius; ++x) {
            for (int y = -vRadius; y <= vRadius; ++y) {
                for (int z = -radius; z <= radius; ++z) {
                    BlockPos pos = player.offset(x, y, z);
                    // The block-entity type is tested first, so the block state is read only for
                    // positions that hold a tech door.
                    if (mc.level.getBlockEntity(pos) instanceof TechDoor1BlockEntity) {
                        BlockState state = mc.level.getBlockState(pos);
                        mc.level.sendBlockUpdated(pos, state, state, 8);
                    }
                }
            }
        }
    }

    /**
     * The checks run in a fixed order: ramp, hatch 3, hatch 2, silo, a fixed list of blocks that
     * never get an outline, then the generic proxy lookup. Canceling the event suppresses the
     * vanilla outline, and each branch that draws its own outline cancels first. Returning without
     * canceling leaves the vanilla outline in place.
     */
    public static void onRenderBlockHighlight(RenderHighlightEvent.Block event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        BlockPos targetPos = event.getTarget().getBlockPos();
        BlockState targetState = minecraft.level.getBlockState(targetPos);
        BlockPos controller = null;
        // The controller is the target itself for a RAMP block, or the controller stored on a ramp
        // proxy's block entity. If neither leads to a RAMP block, the method returns without
        // canceling and the vanilla outline stays.
        if (targetState.is(ModBlocks.RAMP.get()) || targetState.is(ModBlocks.RAMP_PROXY.get())) {
            controller = targetState.is(ModBlocks.RAMP.get())
                    ? targetPos
                    : minecraft.level.getBlockEntity(targetPos) instanceof RampProxyBlockEntity proxy
                    ? proxy.controller()
                    : null;
            if (controller == null || !minecraft.level.getBlockState(controller).is(ModBlocks.RAMP.get())) {
                return;
            }

            // Turns the hit point into offsets from the controller block's minimum corner, then
            // rotates them into the ramp's own axes according to its facing. The default case,
            // which includes NORTH, uses x and z unchanged. Example: facing EAST with the hit at
            // controller + (0.2, 0.5, 3.0) gives localX = 3.0 and localZ = 1.0 - 0.2 = 0.8.
            Vec3 hit = event.getTarget().getLocation();
            double x = hit.x - controller.getX();
            double y = hit.y - controller.getY();
            double z = hit.z - controller.getZ();
            Direction facing = minecraft.level.getBlockState(controller).getValue(RampBlock.FACING);
            double localX = switch (facing) {
                case EAST -> z;
                case WEST -> 1.0 - z;
                case SOUTH -> 1.0 - x;
                default -> x;
            };
            double localZ = switch (facing) {
                case EAST -> 1.0 - x;
                case WEST -> x;
                case SOUTH -> 1.0 - z;
                default -> z;
            };

            // The vanilla outline is kept only when the hit lies within the controller block's
            // height and within 0.5 of the footprint edges tested here: localX at most 0.5 or at
            // least 3.5, or localZ at most 0.5 or at least 6.5. The 0.00001 margins absorb
            // floating-point error on face hits. Example: localX 2.0, localZ 3.0, y 0.5 is not a
            // frame hit, so the outline is canceled and nothing is drawn.
            boolean frame = y >= -0.00001 && y <= 1.00001
                    && (localX <= 0.50001 || localX >= 3.49999 || localZ <= 0.50001 || localZ >= 6.49999);
            if (!frame) {
                event.setCanceled(true);
            }
            // The ramp branch returns in every case, so ramp blocks never reach the door lookups
            // below.
            return;
        }
        // For hatch 3 the outline renderer is given the facing, the wall value, whether ANIMATION
        // equals 2, and the camera position. If no controller is found, the target falls through.
        // Neither hatch block is in the later cancel list or in isProxyBlock, so in that case the
        // vanilla outline stays.
        if (targetState.is(ModBlocks.HATCH_DOOR3.get()) || targetState.is(ModBlocks.HATCH_DOOR3_PROXY.get())) {
            controller = HatchDoor3Manager.findController(minecraft.level, targetPos);
            if (controller != null) {
                BlockState controllerState = minecraft.level.getBlockState(controller);
                event.setCanceled(true);
                HatchDoor3OutlineRenderer.render(
                        event.getPoseStack(),
                        event.getMultiBufferSource().getBuffer(RenderType.lines()),
                        controller,
                        controllerState.getValue(HatchDoor3Block.FACING),
                        controllerState.getValue(HatchDoor3Block.ANIMATION) == 2,
                        controllerState.getValue(HatchDoor3Block.WALL),
                        event.getCamera().getPosition()
                );
                return;
            }
        }
        // Same handling as hatch 3, using hatch 2's manager, properties and outline renderer.
        if (targetState.is(ModBlocks.HATCH_DOOR2.get()) || targetState.is(ModBlocks.HATCH_DOOR2_PROXY.get())) {
            controller = HatchDoor2Manager.findController(minecraft.level, targetPos);
            if (controller != null) {
                BlockState controllerState = minecraft.level.getBlockState(controller);
                event.setCanceled(true);
                HatchDoor2OutlineRenderer.render(
                        event.getPoseStack(),
                        event.getMultiBufferSource().getBuffer(RenderType.lines()),
                        controller,
                        controllerState.getValue(HatchDoor2Block.FACING),
                        controllerState.getValue(HatchDoor2Block.ANIMATION) == 2,
                        controllerState.getValue(HatchDoor2Block.WALL),
                        event.getCamera().getPosition()
                );
                return;
            }
        }
        // A target counts as part of a silo door if it is the silo controller, a silo proxy, or a
        // generic multiblock proxy whose type is "silo_door". The custom outline is drawn only
        // when the controller found is really a SILO_DOOR. Otherwise the proxies fall through to
        // getDoorHighlight, and are canceled there as proxies if that also fails.
        boolean siloLocal = targetState.is(ModBlocks.SILO_DOOR.get())
                || targetState.is(ModBlocks.SILO_DOOR_PROXY.get())
                || targetState.is(ModBlocks.MULTIBLOCK_PROXY.get()) && minecraft.level.getBlockEntity(targetPos) instanceof MultiblockProxyBlockEntity siloProxy && siloProxy.isType("silo_door");
        if (siloLocal) {
            controller = SiloDoorManager.findController(minecraft.level, targetPos);
            if (controller != null) {
                BlockState controllerState = minecraft.level.getBlockState(controller);
                if (controllerState.is(ModBlocks.SILO_DOOR.get())) {
                    event.setCanceled(true);
                    SiloDoorOutlineRenderer.render(
                            event.getPoseStack(),
                            event.getMultiBufferSource().getBuffer(RenderType.lines()),
                            controller,
                            controllerState.getValue(SiloDoorBlock.FACING),
                            controllerState.getValue(SiloDoorBlock.ANIMATION) == 2,
                            event.getCamera().getPosition()
                    );
                    return;
                }
            }
        }
        // These blocks never show an outline: the event is canceled with nothing drawn, before any
        // shape lookup. Only the BigO proxy is listed, so the BigO controller block reaches
        // getDoorHighlight, gets null and keeps the vanilla outline.
        if (targetState.is(ModBlocks.BIGO_PROXY.get())
                || targetState.is(ModBlocks.ARCH_DOOR_PROXY.get())
                || targetState.is(ModBlocks.SECURITY_DOOR2.get())
                || targetState.is(ModBlocks.SECURITY_DOOR2_PROXY.get())
                || targetState.is(ModBlocks.SECURITY_DOOR3.get())
                || targetState.is(ModBlocks.SECURITY_DOOR3_PROXY.get())
                || targetState.is(ModBlocks.IRIS.get())
                || targetState.is(ModBlocks.IRIS_PROXY.get())
                || targetState.is(ModBlocks.ARCH_DOOR.get())) {
            event.setCanceled(true);
            return;
        }
        // Every proxy type listed in isProxyBlock, including MULTIBLOCK_PROXY, that does not
        // resolve to a controller highlight has its outline suppressed here with nothing drawn.
        DoorHighlight highlight = getDoorHighlight(minecraft, targetPos, targetState);
        if (highlight == null && isProxyBlock(targetState)) {
            event.setCanceled(true);
            return;
        }
        // A block that is not a proxy and has no highlight, such as an ordinary block or a door
        // controller, keeps the vanilla outline, because getDoorHighlight resolves only proxies.
        if (highlight == null) {
            return;
        }

        event.setCanceled(true);
        // The shape is relative to the controller, so it is first moved to the controller's world
        // position. It is then inflated by 0.002 so the lines sit just outside the block faces,
        // and finally shifted by minus the camera position to match the camera-relative pose. Only
        // the bounds are used, so a shape of several boxes is drawn as one enclosing box, in black
        // at alpha 0.4.
        AABB box = highlight.shape().bounds()
                .move(highlight.controllerPos())
                .inflate(0.002)
                .move(-event.getCamera().getPosition().x, -event.getCamera().getPosition().y, -event.getCamera().getPosition().z);
        VertexConsumer buffer = event.getMultiBufferSource().getBuffer(RenderType.lines());
        LevelRenderer.renderLineBox(event.getPoseStack(), buffer, box, 0.0F, 0.0F, 0.0F, 0.4F);
    }

    /**
     * Resolves a targeted proxy block to its controller's selection shape. Dedicated proxy blocks
     * are resolved by each manager's findController search, then the lab proxy blocks, then
     * generic MULTIBLOCK_PROXY entities by their stored controller position and type string. Every
     * per-door helper re-checks the block at the controller position, so a search result or stored
     * position that no longer holds the expected controller yields null.
     */
    private static DoorHighlight getDoorHighlight(Minecraft minecraft, BlockPos targetPos, BlockState targetState) {
        if (targetState.is(ModBlocks.ELEVATOR_DOOR_PROXY.get())) {
            BlockPos controllerPos = ElevatorDoorManager.findController(minecraft.level, targetPos);
            return controllerPos == null ? null : elevatorHighlight(minecraft, controllerPos);
        }

        if (targetState.is(ModBlocks.SLIDING_SECURITY_DOOR_PROXY.get())) {
            BlockPos controllerPos = SlidingSecurityDoorManager.findController(minecraft.level, targetPos);
            return controllerPos == null ? null : slidingSecurityHighlight(minecraft, controllerPos);
        }

        if (targetState.is(ModBlocks.PLASMA_DOOR_PROXY.get())) {
            BlockPos controllerPos = PlasmaDoorManager.findController(minecraft.level, targetPos);
            return controllerPos == null ? null : plasmaHighlight(minecraft, controllerPos);
        }

        if (targetState.is(ModBlocks.SHIP_DOOR_PROXY.get())) {
            BlockPos controllerPos = ShipDoorManager.findController(minecraft.level, targetPos);
            return controllerPos == null ? null : shipDoorHighlight(minecraft, controllerPos);
        }

        if (targetState.is(ModBlocks.G3_DOOR_3X3_PROXY.get())) {
            BlockPos controllerPos = G3Door3x3Manager.findController(minecraft.level, targetPos);
            return controllerPos == null ? null : g3Door3x3Highlight(minecraft, controllerPos);
        }

        if (targetState.is(ModBlocks.G3_DOOR_3X3_V2_PROXY.get())) {
            BlockPos controllerPos = G3Door3x3V2Manager.findController(minecraft.level, targetPos);
            return controllerPos == null ? null : g3Door3x3V2Highlight(minecraft, controllerPos);
        }

        if (targetState.is(ModBlocks.SILO_DOOR_PROXY.get())) {
            BlockPos controllerPos = SiloDoorManager.findController(minecraft.level, targetPos);
            return controllerPos == null ? null : siloDoorHighlight(minecraft, controllerPos);
        }

        if (targetState.is(ModBlocks.TECH_DOOR1_PROXY.get())) {
            BlockPos controllerPos = TechDoor1Manager.findController(minecraft.level, targetPos);
            return controllerPos == null ? null : techDoor1Highlight(minecraft, controllerPos);
        }

        if (targetState.is(ModBlocks.TECH_DOOR_GLASS_PROXY.get())) {
            BlockPos controllerPos = TechDoorGlassManager.findController(minecraft.level, targetPos);
            return controllerPos == null ? null : techDoorGlassHighlight(minecraft, controllerPos);
        }

        DoorHighlight labLegacyHighlight = getLabLegacyHighlight(minecraft, targetPos, targetState);
        if (labLegacyHighlight != null) {
            return labLegacyHighlight;
        }

        // From here on, only generic multiblock proxies are handled. Any other block that matched
        // nothing above gets null.
        if (!targetState.is(ModBlocks.MULTIBLOCK_PROXY.get())) {
            return null;
        }

        if (!(minecraft.level.getBlockEntity(targetPos) instanceof MultiblockProxyBlockEntity proxy)) {
            return null;
        }

        // The controller position is taken as stored on the proxy, with no search. The type string
        // then picks the helper, and the helper checks that the block at that position matches.
        // Note that the type "ship_door_open_collision" maps to the ship door highlight. An
        // unrecognised type that is not a lab type returns null.
        BlockPos controllerPos = proxy.getControllerPos();
        if (proxy.isType("elevator_door")) {
            return elevatorHighlight(minecraft, controllerPos);
        }
        if (proxy.isType("sliding_security_door")) {
            return slidingSecurityHighlight(minecraft, controllerPos);
        }
        if (proxy.isType("plasma_door")) {
            return plasmaHighlight(minecraft, controllerPos);
        }
        if (proxy.isType("g3_door_3x3")) {
            return g3Door3x3Highlight(minecraft, controllerPos);
        }
        if (proxy.isType("g3_door_3x3_v2")) {
            return g3Door3x3V2Highlight(minecraft, controllerPos);
        }
        if (proxy.isType("factory_door1")) {
            return factoryDoor1Highlight(minecraft, controllerPos);
        }
        if (proxy.isType("security_door1")) {
            return securityDoor1Highlight(minecraft, controllerPos);
        }
        if (proxy.isType("ark")) {
            return arkHighlight(minecraft, controllerPos);
        }
        if (proxy.isType("silo_door")) {
            return siloDoorHighlight(minecraft, controllerPos);
        }
        if (proxy.isType("tech_door1")) {
            return techDoor1Highlight(minecraft, controllerPos);
        }
        if (proxy.isType("tech_door_glass")) {
            return techDoorGlassHighlight(minecraft, controllerPos);
        }
        if (proxy.isType("ship_door_open_collision")) {
            return shipDoorHighlight(minecraft, controllerPos);
        }
        DoorHighlight labHighlight = getLabMultiblockHighlight(minecraft, proxy, controllerPos);
        if (labHighlight != null) {
            return labHighlight;
        }
        return null;
    }

    /**
     * Every helper of this form reads the block at controllerPos and returns null unless it is the
     * expected controller block. Otherwise it pairs that position with the manager's selection
     * shape for the controller's current state, so the box follows the door's state.
     */
    private static DoorHighlight elevatorHighlight(Minecraft minecraft, BlockPos controllerPos) {
        BlockState controllerState = minecraft.level.getBlockState(controllerPos);
        if (!controllerState.is(ModBlocks.ELEVATOR_DOOR.get())) {
            return null;
        }
        return new DoorHighlight(controllerPos, ElevatorDoorManager.getControllerSelectionShape(controllerState));
    }

    private static DoorHighlight slidingSecurityHighlight(Minecraft minecraft, BlockPos controllerPos) {
        BlockState controllerState = minecraft.level.getBlockState(controllerPos);
        if (!controllerState.is(ModBlocks.SLIDING_SECURITY_DOOR.get())) {
            return null;
        }
        return new DoorHighlight(controllerPos, SlidingSecurityDoorManager.getControllerSelectionShape(controllerState));
    }

    private static DoorHighlight plasmaHighlight(Minecraft minecraft, BlockPos controllerPos) {
        BlockState controllerState = minecraft.level.getBlockState(controllerPos);
        if (!controllerState.is(ModBlocks.PLASMA_DOOR.get())) {
            return null;
        }
        return new DoorHighlight(controllerPos, PlasmaDoorManager.getControllerSelectionShape(controllerState));
    }

    private static DoorHighlight shipDoorHighlight(Minecraft minecraft, BlockPos controllerPos) {
        BlockState controllerState = minecraft.level.getBlockState(controllerPos);
        if (!controllerState.is(ModBlocks.SHIP_DOOR.get())) {
            return null;
        }
        return new DoorHighlight(controllerPos, ShipDoorManager.getControllerSelectionShape(controllerState));
    }

    private static DoorHighlight g3Door3x3Highlight(Minecraft minecraft, BlockPos controllerPos) {
        BlockState controllerState = minecraft.level.getBlockState(controllerPos);
        if (!controllerState.is(ModBlocks.G3_DOOR_3X3.get())) {
            return null;
        }
        return new DoorHighlight(controllerPos, G3Door3x3Manager.getControllerSelectionShape(controllerState));
    }

    private static DoorHighlight g3Door3x3V2Highlight(Minecraft minecraft, BlockPos controllerPos) {
        BlockState controllerState = minecraft.level.getBlockState(controllerPos);
        if (!controllerState.is(ModBlocks.G3_DOOR_3X3_V2.get())) {
            return null;
        }
        return new DoorHighlight(controllerPos, G3Door3x3V2Manager.getControllerSelectionShape(controllerState));
    }

    private static DoorHighlight factoryDoor1Highlight(Minecraft minecraft, BlockPos controllerPos) {
        BlockState controllerState = minecraft.level.getBlockState(controllerPos);
        if (!controllerState.is(ModBlocks.FACTORY_DOOR1.get())) {
            return null;
        }
        return new DoorHighlight(controllerPos, FactoryDoor1Manager.getControllerSelectionShape(controllerState));
    }

    private static DoorHighlight securityDoor1Highlight(Minecraft minecraft, BlockPos controllerPos) {
        BlockState controllerState = minecraft.level.getBlockState(controllerPos);
        if (!controllerState.is(ModBlocks.SECURITY_DOOR1.get())) {
            return null;
        }
        return new DoorHighlight(controllerPos, SecurityDoor1Manager.getControllerSelectionShape(controllerState));
    }

    private static DoorHighlight arkHighlight(Minecraft minecraft, BlockPos controllerPos) {
        BlockState controllerState = minecraft.level.getBlockState(controllerPos);
        if (!controllerState.is(ModBlocks.ARK.get())) {
            return null;
        }
        return new DoorHighlight(controllerPos, ArkDoorManager.getControllerSelectionShape(controllerState));
    }

    private static DoorHighlight siloDoorHighlight(Minecraft minecraft, BlockPos controllerPos) {
        BlockState controllerState = minecraft.level.getBlockState(controllerPos);
        if (!controllerState.is(ModBlocks.SILO_DOOR.get())) {
            return null;
        }
        return new DoorHighlight(controllerPos, SiloDoorManager.getControllerSelectionShape(controllerState));
    }

    private static DoorHighlight techDoor1Highlight(Minecraft minecraft, BlockPos controllerPos) {
        BlockState controllerState = minecraft.level.getBlockState(controllerPos);
        if (!controllerState.is(ModBlocks.TECH_DOOR1.get())) {
            return null;
        }
        return new DoorHighlight(controllerPos, TechDoor1Manager.getControllerSelectionShape(controllerState));
    }

    private static DoorHighlight techDoorGlassHighlight(Minecraft minecraft, BlockPos controllerPos) {
        BlockState controllerState = minecraft.level.getBlockState(controllerPos);
        if (!controllerState.is(ModBlocks.TECH_DOOR_GLASS.get())) {
            return null;
        }
        return new DoorHighlight(controllerPos, TechDoorGlassManager.getControllerSelectionShape(controllerState));
    }

    /**
     * Handles the dedicated LAB_DOORn_PROXY blocks by searching for their controllers. Generic
     * proxies with lab type strings are handled separately by getLabMultiblockHighlight. Both
     * paths end in the same labDoorNHighlight checks.
     */
    private static DoorHighlight getLabLegacyHighlight(Minecraft minecraft, BlockPos targetPos, BlockState targetState) {
        if (targetState.is(ModBlocks.LAB_DOOR1_PROXY.get())) {
            BlockPos controllerPos = LabDoor1Manager.findController(minecraft.level, targetPos);
            return controllerPos == null ? null : labDoor1Highlight(minecraft, controllerPos);
        }
        if (targetState.is(ModBlocks.LAB_DOOR2_PROXY.get())) {
            BlockPos controllerPos = LabDoor2Manager.findController(minecraft.level, targetPos);
            return controllerPos == null ? null : labDoor2Highlight(minecraft, controllerPos);
        }
        if (targetState.is(ModBlocks.LAB_DOOR3_PROXY.get())) {
            BlockPos controllerPos = LabDoor3Manager.findController(minecraft.level, targetPos);
            return controllerPos == null ? null : labDoor3Highlight(minecraft, controllerPos);
        }
        if (targetState.is(ModBlocks.LAB_DOOR4_PROXY.get())) {
            BlockPos controllerPos = LabDoor4Manager.findController(minecraft.level, targetPos);
            return controllerPos == null ? null : labDoor4Highlight(minecraft, controllerPos);
        }
        if (targetState.is(ModBlocks.LAB_DOOR5_PROXY.get())) {
            BlockPos controllerPos = LabDoor5Manager.findController(minecraft.level, targetPos);
            return controllerPos == null ? null : labDoor5Highlight(minecraft, controllerPos);
        }
        if (targetState.is(ModBlocks.LAB_DOOR6_PROXY.get())) {
            BlockPos controllerPos = LabDoor6Manager.findController(minecraft.level, targetPos);
            return controllerPos == null ? null : labDoor6Highlight(minecraft, controllerPos);
        }
        return null;
    }

    /**
     * Maps the type strings "lab_door1" through "lab_door6" to their helpers, using the controller
     * position already read from the proxy. Any other type gives null.
     */
    private static DoorHighlight getLabMultiblockHighlight(Minecraft minecraft, MultiblockProxyBlockEntity proxy, BlockPos controllerPos) {
        if (proxy.isType("lab_door1")) {
            return labDoor1Highlight(minecraft, controllerPos);
        }
        if (proxy.isType("lab_door2")) {
            return labDoor2Highlight(minecraft, controllerPos);
        }
        if (proxy.isType("lab_door3")) {
            return labDoor3Highlight(minecraft, controllerPos);
        }
        if (proxy.isType("lab_door4")) {
            return labDoor4Highlight(minecraft, controllerPos);
        }
        if (proxy.isType("lab_door5")) {
            return labDoor5Highlight(minecraft, controllerPos);
        }
        if (proxy.isType("lab_door6")) {
            return labDoor6Highlight(minecraft, controllerPos);
        }
        return null;
    }

    /**
     * Written as a single ternary but performs the same controller-block check as the helpers
     * above. The lab door 2 to 6 variants below differ only in the block and manager used.
     */
    private static DoorHighlight labDoor1Highlight(Minecraft minecraft, BlockPos controllerPos) {
        BlockState controllerState = minecraft.level.getBlockState(controllerPos);
        return controllerState.is(ModBlocks.LAB_DOOR1.get()) ? new DoorHighlight(controllerPos, LabDoor1Manager.getControllerSelectionShape(controllerState)) : null;
    }

    private static DoorHighlight labDoor2Highlight(Minecraft minecraft, BlockPos controllerPos) {
        BlockState controllerState = minecraft.level.getBlockState(controllerPos);
        return controllerState.is(ModBlocks.LAB_DOOR2.get()) ? new DoorHighlight(controllerPos, LabDoor2Manager.getControllerSelectionShape(controllerState)) : null;
    }

    private static DoorHighlight labDoor3Highlight(Minecraft minecraft, BlockPos controllerPos) {
        BlockState controllerState = minecraft.level.getBlockState(controllerPos);
        return controllerState.is(ModBlocks.LAB_DOOR3.get()) ? new DoorHighlight(controllerPos, LabDoor3Manager.getControllerSelectionShape(controllerState)) : null;
    }

    private static DoorHighlight labDoor4Highlight(Minecraft minecraft, BlockPos controllerPos) {
        BlockState controllerState = minecraft.level.getBlockState(controllerPos);
        return controllerState.is(ModBlocks.LAB_DOOR4.get()) ? new DoorHighlight(controllerPos, LabDoor4Manager.getControllerSelectionShape(controllerState)) : null;
    }

    private static DoorHighlight labDoor5Highlight(Minecraft minecraft, BlockPos controllerPos) {
        BlockState controllerState = minecraft.level.getBlockState(controllerPos);
        return controllerState.is(ModBlocks.LAB_DOOR5.get()) ? new DoorHighlight(controllerPos, LabDoor5Manager.getControllerSelectionShape(controllerState)) : null;
    }

    private static DoorHighlight labDoor6Highlight(Minecraft minecraft, BlockPos controllerPos) {
        BlockState controllerState = minecraft.level.getBlockState(controllerPos);
        return controllerState.is(ModBlocks.LAB_DOOR6.get()) ? new DoorHighlight(controllerPos, LabDoor6Manager.getControllerSelectionShape(controllerState)) : null;
    }

    /**
     * controllerPos is a world position, and shape is expressed relative to it. Every caller uses
     * only shape.bounds(), never the individual boxes.
     */
    private record DoorHighlight(BlockPos controllerPos, VoxelShape shape) {
    }

    /**
     * Draws world overlays once per frame, at the AFTER_TRANSLUCENT_BLOCKS stage only. Positions
     * come from the main camera, and all lines go into the main buffer source's lines buffer,
     * which is flushed at the end. The highlight maps pair a position with an expiry game time and
     * are pruned before drawing.
     */
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.lines());
        double camX = minecraft.gameRenderer.getMainCamera().getPosition().x;
        double camY = minecraft.gameRenderer.getMainCamera().getPosition().y;
        double camZ = minecraft.gameRenderer.getMainCamera().getPosition().z;
        long gameTime = minecraft.level.getGameTime();

        // An entry is removed once its expiry is below the current game time. Example: an entry
        // with value 1000 is still drawn while gameTime is 1000 and is removed when gameTime
        // reaches 1001. removeIf works on the entry sets that the item classes return.
        ProxyDetectorItem.getOrphanProxyHighlights(minecraft.level).entrySet().removeIf(entry -> entry.getValue() < gameTime);
        DoorControllerItem.getLinkedDoorHighlights(minecraft.level).entrySet().removeIf(entry -> entry.getValue() < gameTime);

        // Each orphan proxy is drawn as a full-block box, inflated by 0.01 and colored light red
        // (1.0, 0.15, 0.15) at full alpha.
        for (BlockPos pos : ProxyDetectorItem.getOrphanProxyHighlights(minecraft.level).keySet()) {
            AABB box = new AABB(pos).inflate(0.01).move(-camX, -camY, -camZ);
            LevelRenderer.renderLineBox(poseStack, buffer, box, 1.0F, 0.15F, 0.15F, 1.0F);
        }

        // Each entry is treated as a controller position. Entries whose block is not a known
        // controller are skipped, so nothing is drawn for them and no particles spawn.
        for (BlockPos pos : DoorControllerItem.getLinkedDoorHighlights(minecraft.level).keySet()) {
            DoorHighlight highlight = getControllerDoorHighlight(minecraft, pos);
            if (highlight == null) {
                continue;
            }

            AABB worldBox = highlight.shape().bounds().move(highlight.controllerPos());
            // This runs every frame, so during each game tick divisible by 3 markers are spawned
            // on every frame rendered within that tick.
            if (gameTime % 3L == 0L) {
                spawnLinkedDoorMarker(minecraft, worldBox);
            }

            AABB box = worldBox.inflate(0.01).move(-camX, -camY, -camZ);
            LevelRenderer.renderLineBox(poseStack, buffer, box, 1.0F, 0.05F, 0.05F, 1.0F);
        }

        // Debug boxes share this buffer, so they are flushed by the same endBatch call.
        renderProxyDebugBoxes(minecraft, poseStack, buffer, camX, camY, camZ);

        // Flushes the lines buffer so everything queued above is drawn during this stage.
        bufferSource.endBatch(RenderType.lines());
    }

    /**
     * Marks a linked door with dust at the box center and at plus and minus a radius on each axis:
     * seven still dust particles. It also adds three slowly rising smoke particles near the
     * center. Each radius is 22% of the box's extent on that axis, clamped to 0.35..1.4 for x and
     * z and to 0.55..1.8 for y. Example: a box 3 wide, 4 tall and 1 deep gives radii 0.66, 0.88
     * and 0.35, where 0.22 was raised to the minimum.
     */
    private static void spawnLinkedDoorMarker(Minecraft minecraft, AABB worldBox) {
        double centerX = (worldBox.minX + worldBox.maxX) * 0.5;
        double centerY = (worldBox.minY + worldBox.maxY) * 0.5;
        double centerZ = (worldBox.minZ + worldBox.maxZ) * 0.5;
        double radiusX = Math.min(1.4, Math.max(0.35, (worldBox.maxX - worldBox.minX) * 0.22));
        double radiusY = Math.min(1.8, Math.max(0.55, (worldBox.maxY - worldBox.minY) * 0.22));
        double radiusZ = Math.min(1.4, Math.max(0.35, (worldBox.maxZ - worldBox.minZ) * 0.22));

        minecraft.level.addParticle(LINKED_DOOR_DUST, centerX, centerY, centerZ, 0.0, 0.0, 0.0);
        minecraft.level.addParticle(LINKED_DOOR_DUST, centerX + radiusX, centerY, centerZ, 0.0, 0.0, 0.0);
        minecraft.level.addParticle(LINKED_DOOR_DUST, centerX - radiusX, centerY, centerZ, 0.0, 0.0, 0.0);
        minecraft.level.addParticle(LINKED_DOOR_DUST, centerX, centerY + radiusY, centerZ, 0.0, 0.0, 0.0);
        minecraft.level.addParticle(LINKED_DOOR_DUST, centerX, centerY - radiusY, centerZ, 0.0, 0.0, 0.0);
        minecraft.level.addParticle(LINKED_DOOR_DUST, centerX, centerY, centerZ + radiusZ, 0.0, 0.0, 0.0);
        minecraft.level.addParticle(LINKED_DOOR_DUST, centerX, centerY, centerZ - radiusZ, 0.0, 0.0, 0.0);

        minecraft.level.addParticle(ParticleTypes.SMOKE, centerX, centerY + 0.15, centerZ, 0.0, 0.03, 0.0);
        minecraft.level.addParticle(ParticleTypes.SMOKE, centerX + radiusX * 0.5, centerY, centerZ + radiusZ * 0.5, 0.0, 0.02, 0.0);
        minecraft.level.addParticle(ParticleTypes.SMOKE, centerX - radiusX * 0.5, centerY, centerZ - radiusZ * 0.5, 0.0, 0.02, 0.0);
    }

    /**
     * Draws debug boxes for generic multiblock proxies near the player, only while the debug tool
     * is held in either hand. The add and passable modes are read from both hands before the
     * holding check.
     */
    private static void renderProxyDebugBoxes(Minecraft minecraft, PoseStack poseStack, VertexConsumer buffer, double camX, double camY, double camZ) {
        Player player = minecraft.player;
        if (player == null) {
            return;
        }

        boolean addMode = ProxyDebugToolItem.isAddMode(player.getMainHandItem()) || ProxyDebugToolItem.isAddMode(player.getOffhandItem());
        boolean passableMode = ProxyDebugToolItem.isPassableMode(player.getMainHandItem()) || ProxyDebugToolItem.isPassableMode(player.getOffhandItem());
        if (!isHoldingProxyDebugTool(player)) {
            return;
        }

        BlockPos center = player.blockPosition();
        // Scans 33 x 17 x 33 = 17,985 positions around the player. betweenClosed yields a reused
        // mutable position, so pos is only used within its own iteration.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-16, -8, -16), center.offset(16, 8, 16))) {
            BlockState state = minecraft.level.getBlockState(pos);
            if (!(minecraft.level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy)) {
                continue;
            }

            boolean hasDebugShape = proxy.hasDebugShape();
            boolean open = proxy.isControllerOpen();
            // A stateful-profile proxy is skipped when, for the controller's current open state,
            // its profile is disabled and has no shape, and it has no debug shape either.
            if (ProxyDebugDefaults.isStatefulProfileProxyType(proxy.getProxyType()) && !proxy.isProfileEnabled(open) && !proxy.hasProfileShape(open) && !hasDebugShape) {
                continue;
            }

            // A proxy counts as colliding when its profile for the current open state is enabled
            // and not passable. Ark frame proxies are always treated as colliding.
            boolean colliding = !proxy.isProfilePassable(open) && proxy.isProfileEnabled(open);
            if (proxy.isType("ark") && ArkDoorManager.isFrameProxy(minecraft.level, pos)) {
                colliding = true;
            }

            VoxelShape shape = getProxyDebugShape(minecraft, pos, state);
            if (shape.isEmpty()) {
                continue;
            }

            float red;
            float green;
            float blue;
            // Color priority: passable mode shows colliding proxies red and passable ones green;
            // add mode shows amber; proxies with a debug shape show cyan; all others show pale
            // blue.
            if (passableMode) {
                red = colliding ? 1.0F : 0.1F;
                green = colliding ? 0.1F : 1.0F;
                blue = 0.1F;
            } else if (addMode) {
                red = 1.0F;
                green = 0.8F;
                blue = 0.1F;
            } else if (hasDebugShape) {
                red = 0.1F;
                green = 0.9F;
                blue = 1.0F;
            } else {
                red = 0.8F;
                green = 0.8F;
                blue = 1.0F;
            }

            // Unlike the selection highlight, every box of the shape is drawn separately. Each box
            // is moved to the proxy's position, inflated by 0.004 and shifted to camera-relative
            // coordinates.
            shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> {
                AABB box = new AABB(minX, minY, minZ, maxX, maxY, maxZ)
                        .move(pos)
                        .inflate(0.004)
                        .move(-camX, -camY, -camZ);
                LevelRenderer.renderLineBox(poseStack, buffer, box, red, green, blue, 1.0F);
            });
        }
    }

    /**
     * The proxy blocks whose outline is suppressed when no controller highlight resolves. The
     * hatch, BigO, arch, security door 2 and 3, and iris proxies are not in this list; those
     * handled earlier in onRenderBlockHighlight never reach it.
     */
    private static boolean isProxyBlock(BlockState state) {
        return state.is(ModBlocks.MULTIBLOCK_PROXY.get())
                || state.is(ModBlocks.SLIDING_SECURITY_DOOR_PROXY.get())
                || state.is(ModBlocks.G3_DOOR_3X3_PROXY.get())
                || state.is(ModBlocks.G3_DOOR_3X3_V2_PROXY.get())
                || state.is(ModBlocks.TECH_DOOR1_PROXY.get())
                || state.is(ModBlocks.TECH_DOOR_GLASS_PROXY.get())
                || state.is(ModBlocks.SILO_DOOR_PROXY.get())
                || state.is(ModBlocks.PLASMA_DOOR_PROXY.get())
                || state.is(ModBlocks.SHIP_DOOR_PROXY.get())
                || state.is(ModBlocks.ELEVATOR_DOOR_PROXY.get())
                || state.is(ModBlocks.LAB_DOOR1_PROXY.get())
                || state.is(ModBlocks.LAB_DOOR2_PROXY.get())
                || state.is(ModBlocks.LAB_DOOR3_PROXY.get())
                || state.is(ModBlocks.LAB_DOOR4_PROXY.get())
                || state.is(ModBlocks.LAB_DOOR5_PROXY.get())
                || state.is(ModBlocks.LAB_DOOR6_PROXY.get());
    }

    /**
     * Shape sources in priority order: an explicit debug shape; then, if the profile is enabled
     * for the current open state or the tool is held, the profile shape for that state (given the
     * block's outline shape as an argument) or else the default shape; finally the collision
     * shape, or the outline shape when the collision shape is empty. renderProxyDebugBoxes calls
     * this only while the tool is held, so from there the second condition always holds.
     */
    private static VoxelShape getProxyDebugShape(Minecraft minecraft, BlockPos pos, BlockState state) {
        if (minecraft.level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy && proxy.hasDebugShape()) {
            return proxy.getDebugShape();
        }

        if (minecraft.level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && (proxy.isProfileEnabled(proxy.isControllerOpen()) || isHoldingProxyDebugTool(minecraft.player))) {
            boolean open = proxy.isControllerOpen();
            if (proxy.hasProfileShape(open)) {
                return proxy.getProfileShape(open, state.getShape(minecraft.level, pos));
            }
            if (proxy.hasDefaultShape()) {
                return proxy.getDefaultShape();
            }
        }
        VoxelShape collisionShape = state.getCollisionShape(minecraft.level, pos);
        return collisionShape.isEmpty() ? state.getShape(minecraft.level, pos) : collisionShape;
    }

    /**
     * Builds the highlight for a controller position taken from the linked-door map. Hatch 4 and
     * hatch 1 use selection shapes that depend on their state. Security door 2, iris, arch and
     * BigO take the union of their part shapes. Security door 3 takes the union across its row
     * members. The remaining door types delegate to the per-door helpers, and any other block
     * gives null.
     */
    private static DoorHighlight getControllerDoorHighlight(Minecraft minecraft, BlockPos controllerPos) {
        BlockState controllerState = minecraft.level.getBlockState(controllerPos);
        if (controllerState.is(ModBlocks.HATCH_DOOR4.get())) {
            return new DoorHighlight(
                    controllerPos,
                    HatchDoor4Geometry.selectionShape(
                            controllerState.getValue(HatchDoor4Block.FACING),
                            controllerState.getValue(HatchDoor4Block.WALL),
                            controllerState.getValue(HatchDoor4Block.HALF)
                    )
            );
        }

        if (controllerState.is(ModBlocks.HATCH_DOOR1.get())) {
            return new DoorHighlight(
                    controllerPos,
                    HatchDoor1Geometry.selectionShape(
                            controllerState.getValue(HatchDoor1Block.FACING),
                            controllerState.getValue(HatchDoor1Block.WALL),
                            controllerState.getValue(HatchDoor1Block.HALF)
                    )
            );
        }

        if (controllerState.is(ModBlocks.HATCH_DOOR3.get())) {
            // This does not depend on the controller's state: it uses the selection shape for
            // arguments (0, 0), and expandTowards(1, 0, 1) grows the maximum x and z by 1.
            // Example: bounds spanning 0..2 in x become 0..3.
            AABB bounds = HatchDoor3Geometry.selectionShape(0, 0).bounds().expandTowards(1.0, 0.0, 1.0);
            return new DoorHighlight(controllerPos, Shapes.create(bounds));
        }

        if (controllerState.is(ModBlocks.HATCH_DOOR2.get())) {
            AABB bounds = HatchDoor2Geometry.selectionShape(0, 0).bounds().expandTowards(1.0, 0.0, 1.0);
            return new DoorHighlight(controllerPos, Shapes.create(bounds));
        }

        if (controllerState.is(ModBlocks.SECURITY_DOOR2.get())) {
            Direction facing = controllerState.getValue(SecurityDoor2Block.FACING);
            int pose = SecurityDoor2Block.getProxyAnimation(controllerState);
            AABB bounds = null;
            // Each key is a position relative to the controller, used to offset that part's
            // bounds. Empty parts are skipped because they have no bounds. Example: a part
            // spanning y 0..1 at key (0, 1, 0) becomes y 1..2, and minmax with a part at (0, 0, 0)
            // gives y 0..2. If every part is empty, bounds stays null and no highlight is
            // returned.
            for (var part : SecurityDoor2Geometry.shapes(facing, pose).entrySet()) {
                if (part.getValue().isEmpty()) {
                    continue;
                }
                AABB box = part.getValue().bounds().move(part.getKey());
                bounds = bounds == null ? box : bounds.minmax(box);
            }
            return bounds == null ? null : new DoorHighlight(controllerPos, Shapes.create(bounds));
        }

        if (controllerState.is(ModBlocks.SECURITY_DOOR3.get())) {
            AABB bounds = null;
            // Collects the union over every row member, each posed by the animation of the block
            // at its own origin.
            for (SecurityDoor3Rows.Member member : SecurityDoor3RowManager.members(minecraft.level, controllerPos)) {
                BlockState memberState = minecraft.level.getBlockState(member.origin());
                int pose = SecurityDoor3Block.getProxyAnimation(memberState);
                for (var part : SecurityDoor3Geometry.shapes(member.facing(), pose, member.mount()).entrySet()) {
                    if (part.getValue().isEmpty()) {
                        continue;
                    }
                    // The part is moved by its key, then by the member's origin minus the
                    // controller position, so every box ends up relative to the controller.
                    // Example: a member at controller + (2, 0, 0) has its parts shifted by +2 in
                    // x.
                    AABB box = part.getValue().bounds().move(part.getKey()).move(member.origin().subtract(controllerPos));
                    bounds = bounds == null ? box : bounds.minmax(box);
                }
            }
            return bounds == null ? null : new DoorHighlight(controllerPos, Shapes.create(bounds));
        }

        if (controllerState.is(ModBlocks.IRIS.get())) {
            Direction facing = controllerState.getValue(IrisDoorBlock.FACING);
            int pose = IrisDoorBlock.getProxyAnimation(controllerState);
            AABB bounds = null;
            for (var part : IrisDoorGeometry.shapes(facing, pose).entrySet()) {
                if (part.getValue().isEmpty()) {
                    continue;
                }
                AABB box = part.getValue().bounds().move(part.getKey());
                bounds = bounds == null ? box : bounds.minmax(box);
            }
            return bounds == null ? null : new DoorHighlight(controllerPos, Shapes.create(bounds));
        }

        if (controllerState.is(ModBlocks.ARCH_DOOR.get())) {
            Direction facing = controllerState.getValue(ArchDoorBlock.FACING);
            int pose = ArchDoorBlock.getProxyAnimation(controllerState);
            AABB bounds = null;
            for (var part : ArchDoorGeometry.shapes(facing, pose).entrySet()) {
                if (part.getValue().isEmpty()) {
                    continue;
                }
                AABB box = part.getValue().bounds().move(part.getKey());
                bounds = bounds == null ? box : bounds.minmax(box);
            }
            return bounds == null ? null : new DoorHighlight(controllerPos, Shapes.create(bounds));
        }

        if (controllerState.is(ModBlocks.BIGO.get())) {
            Direction facing = controllerState.getValue(BigODoorBlock.FACING);
            int pose = BigODoorBlock.getProxyAnimation(controllerState);
            AABB bounds = null;
            for (var part : BigODoorGeometry.shapes(facing, pose).entrySet()) {
                if (part.getValue().isEmpty()) {
                    continue;
                }
                AABB box = part.getValue().bounds().move(part.getKey());
                bounds = bounds == null ? box : bounds.minmax(box);
            }
            return bounds == null ? null : new DoorHighlight(controllerPos, Shapes.create(bounds));
        }

        if (controllerState.is(ModBlocks.ELEVATOR_DOOR.get())) {
            return elevatorHighlight(minecraft, controllerPos);
        }

        if (controllerState.is(ModBlocks.SLIDING_SECURITY_DOOR.get())) {
            return slidingSecurityHighlight(minecraft, controllerPos);
        }

        if (controllerState.is(ModBlocks.PLASMA_DOOR.get())) {
            return plasmaHighlight(minecraft, controllerPos);
        }

        if (controllerState.is(ModBlocks.SHIP_DOOR.get())) {
            return shipDoorHighlight(minecraft, controllerPos);
        }

        if (controllerState.is(ModBlocks.G3_DOOR_3X3.get())) {
            return g3Door3x3Highlight(minecraft, controllerPos);
        }

        if (controllerState.is(ModBlocks.G3_DOOR_3X3_V2.get())) {
            return g3Door3x3V2Highlight(minecraft, controllerPos);
        }

        if (controllerState.is(ModBlocks.FACTORY_DOOR1.get())) {
            return factoryDoor1Highlight(minecraft, controllerPos);
        }

        if (controllerState.is(ModBlocks.SECURITY_DOOR1.get())) {
            return securityDoor1Highlight(minecraft, controllerPos);
        }

        if (controllerState.is(ModBlocks.ARK.get())) {
            return arkHighlight(minecraft, controllerPos);
        }

        if (controllerState.is(ModBlocks.SILO_DOOR.get())) {
            return siloDoorHighlight(minecraft, controllerPos);
        }

        if (controllerState.is(ModBlocks.TECH_DOOR1.get())) {
            return techDoor1Highlight(minecraft, controllerPos);
        }

        if (controllerState.is(ModBlocks.TECH_DOOR_GLASS.get())) {
            return techDoorGlassHighlight(minecraft, controllerPos);
        }

        if (controllerState.is(ModBlocks.LAB_DOOR1.get())) {
            return labDoor1Highlight(minecraft, controllerPos);
        }

        if (controllerState.is(ModBlocks.LAB_DOOR2.get())) {
            return labDoor2Highlight(minecraft, controllerPos);
        }

        if (controllerState.is(ModBlocks.LAB_DOOR3.get())) {
            return labDoor3Highlight(minecraft, controllerPos);
        }

        if (controllerState.is(ModBlocks.LAB_DOOR4.get())) {
            return labDoor4Highlight(minecraft, controllerPos);
        }

        if (controllerState.is(ModBlocks.LAB_DOOR5.get())) {
            return labDoor5Highlight(minecraft, controllerPos);
        }

        if (controllerState.is(ModBlocks.LAB_DOOR6.get())) {
            return labDoor6Highlight(minecraft, controllerPos);
        }

        return null;
    }

    /**
     * True when either the main hand or the offhand holds the proxy debug tool.
     */
    private static boolean isHoldingProxyDebugTool(Player player) {
        ItemStack mainHand = player.getMainHandItem();
        ItemStack offHand = player.getOffhandItem();
        return ProxyDebugToolItem.isDebugTool(mainHand) || ProxyDebugToolItem.isDebugTool(offHand);
    }
}
