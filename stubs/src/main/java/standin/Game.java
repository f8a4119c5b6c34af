// Stand-in for the game's part (Minecraft 1.21.1 with NeoForge as loader and client): the start of
// this project. It boots the mod as the loader does, keeps one world and one player, and runs one
// command a line, calling the hooks the game calls in the game's order. It decides nothing for the mod.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.mojang.blaze3d.vertex.PoseStack;

import hu.zennerel.ZenneRelMod;
import hu.zennerel.api.DoorLookup;
import hu.zennerel.internal.api.DoorApiService;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import software.bernie.geckolib.animatable.GeoAnimatable;

/**
 * The game: {@link #boot()} loads the mod (once per JVM, as registries are global) and makes a
 * fresh world and player; {@link #run(String)} runs one command and returns what it printed.
 */
public final class Game {
    private static Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers;

    public MinecraftServer server;
    public ServerLevel level;
    public ServerPlayer player;
    public final Minecraft minecraft = Minecraft.getInstance();
    /** The client's view of the world and its own player (LocalPlayer in the game). */
    private Level clientLevel;
    private Player clientPlayer;
    /** NeoForge's block snapshot capture while an item is used on a block; null otherwise. */
    private List<Snapshot> captured;

    private record Snapshot(BlockPos pos, BlockState state, CompoundTag data, int flags) {}

    /** Loads the mod on first call, then makes a new world and player (also the client's). */
    public static synchronized Game boot() {
        if (renderers == null) loadMod();
        return new Game();
    }

    /** What the loader does: construct the mod, fire registration, setup and client registration. */
    private static void loadMod() {
        // The game's bootstrap registers the vanilla items before the loader starts.
        Items.AIR.getClass();
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        // The side is fixed to the client here, whereas NeoForge's loader sets FMLEnvironment.dist
        // from how the game was launched, so code that branches on a dedicated server never takes
        // that branch in this run.
        FMLEnvironment.dist = Dist.CLIENT;
        new ZenneRelMod(modBus, new ModContainer(ZenneRelMod.MOD_ID));
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) modBus.post(new RegisterEvent(registry));
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterMenuScreensEvent());
        RegisterClientReloadListenersEvent reload = modBus.post(new RegisterClientReloadListenersEvent());
        ResourceManager clientResources = Minecraft.getInstance().getResourceManager();
        for (ResourceManagerReloadListener listener : reload.getListeners()) listener.onResourceManagerReload(clientResources);
        // Block entity renderers are built once per JVM here and kept through the reload command,
        // whereas the game builds them again each time client resources reload.
        renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context());
    }

    private Game() {
        open(null);
    }

    /** A new server and world (or the one {@code saved} opens to), the player, and the client's view. */
    private void open(ServerLevel saved) {
        server = new MinecraftServer(ResourceManager.fromClasspath("data"));
        level = new ServerLevel(server) {
            @Override
            public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
                if (captured != null) {
                    BlockEntity blockEntity = getBlockEntity(pos);
                    captured.add(new Snapshot(pos.immutable(), getBlockState(pos),
                            blockEntity == null ? null : blockEntity.saveWithoutMetadata(registryAccess()), flags));
                }
                return super.setBlock(pos, state, flags, recursionLeft);
            }
        };
        // Every chunk load is posted with the new-chunk flag set, even after reopening a saved
        // world, whereas in NeoForge that flag is true only for a chunk that was just generated.
        level.setChunkLoadListener(chunk -> NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, true)));
        if (saved != null) level.load(saved);
        player = new ServerPlayer(level);
        player.setPos(0.5, 64, 0.5);
        level.addNewPlayer(player);
        player.connection = new ClientConnection();
        // What the client predicts is overwritten by the server's state, so its view sets no block.
        clientLevel = new Level(true, level) {
            @Override
            public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
                // The game's client level does apply a predicted block change until the server's
                // update replaces it, so client-side code that reads back a block it just set
                // finds the old state here.
                return false;
            }
        };
        clientPlayer = new Player(clientLevel) {
        };
        minecraft.level = clientLevel;
        minecraft.player = clientPlayer;
        minecraft.gameMode = new MultiPlayerGameMode(minecraft) {
            @Override
            public void handleInventoryButtonClick(int containerId, int buttonId) {
                player.handleContainerButtonClick(containerId, buttonId);
            }
        };
        minecraft.setScreen(null);
        minecraft.gameRenderer.getMainCamera().setPosition(eyes());
    }

    /** The server's player as the client has it: position, facing, sneaking, game mode, held items. */
    private void mirror() {
        clientPlayer.setPos(player.getX(), player.getY(), player.getZ());
        clientPlayer.setYRot(player.getDirection().toYRot());
        clientPlayer.setShiftKeyDown(player.isShiftKeyDown());
        clientPlayer.getAbilities().instabuild = player.getAbilities().instabuild;
        for (InteractionHand hand : InteractionHand.values()) clientPlayer.setItemInHand(hand, player.getItemInHand(hand).copy());
    }

    /** The client's end of the player's connection: screens open, get data and close as packets arrive. */
    private final class ClientConnection implements ServerPlayer.Connection {
        @Override
        public void openScreen(int containerId, MenuType<?> type, Component title) {
            MenuScreens.create(type, minecraft, containerId, title);
        }

        @Override
        public void setData(int containerId, int index, int value) {
            AbstractContainerMenu menu = clientMenu();
            if (menu != null && menu.containerId == containerId) menu.setData(index, value);
        }

        @Override
        public void closeScreen(int containerId) {
            AbstractContainerMenu menu = clientMenu();
            if (menu != null && menu.containerId == containerId) minecraft.setScreen(null);
        }
    }

    private AbstractContainerMenu clientMenu() {
        return minecraft.screen instanceof AbstractContainerScreen<?> screen ? screen.getMenu() : null;
    }

    /** Runs one command line; what it printed is also returned. */
    public String run(String line) {
        PrintStream console = System.out;
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                copy.write(b);
                console.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        try {
            String command = line.contains("#") ? line.substring(0, line.indexOf('#')) : line;
            if (!command.isBlank()) {
                mirror();
                execute(command.trim());
            }
        } catch (RuntimeException | Error e) {
            System.out.println("error: " + e);
            throw e;
        } finally {
            System.out.flush();
            System.setOut(console);
        }
        return copy.toString(StandardCharsets.UTF_8);
    }

    private void execute(String command) {
        String[] a = command.split("\\s+");
        switch (a[0]) {
            case "hold" -> hold(a[1]);
            case "stand" -> stand(pos(a, 1), Direction.byName(a[4]), a.length > 5 && a[5].equals("sneak"));
            case "set" -> {
                Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(a[4]));
                if (block == null) throw new IllegalArgumentException("unknown block " + a[4]);
                level.setBlock(pos(a, 1), block.defaultBlockState(), Block.UPDATE_ALL);
                System.out.println("set: " + describe(pos(a, 1)));
            }
            case "place" -> place(pos(a, 1), face(a, 4));
            case "use" -> {
                if (a.length > 1) use(pos(a, 1), face(a, 4));
                else useInAir();
            }
            case "break" -> breakBlock(pos(a, 1));
            case "power" -> {
                level.setPower(pos(a, 1), Integer.parseInt(a[4]));
                System.out.println("power: " + Integer.parseInt(a[4]) + " at " + str(pos(a, 1)));
            }
            case "explode" -> explode(pos(a, 1), Float.parseFloat(a[4]));
            case "flow" -> flow(pos(a, 1), Direction.byName(a[4]));
            case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "show" -> show(pos(a, 1), a.length > 6 ? pos(a, 4) : pos(a, 1));
            case "menu" -> menu(Integer.parseInt(a[1]));
            case "screen" -> screen(a.length > 1 ? a[1] : "", command.replaceFirst("^screen\\s+\\S+\\s?", ""));
            case "render" -> render(pos(a, 1));
            case "tab" -> tab();
            case "gamemode" -> {
                // Only the instabuild ability stands for the game mode here, whereas the game
                // switches the player's game type, which also changes flying, invulnerability and
                // what isCreative reports.
                player.getAbilities().instabuild = a[1].equals("creative");
                System.out.println("gamemode: " + (player.isCreative() ? "creative" : "survival"));
            }
            case "tooltip" -> tooltip();
            case "pick" -> pick(pos(a, 1));
            case "reload" -> reload();
            case "unload", "load" -> {
                level.setChunkLoaded(Integer.parseInt(a[1]) >> 4, Integer.parseInt(a[2]) >> 4, a[0].equals("load"));
                System.out.println(a[0] + ": chunk " + (Integer.parseInt(a[1]) >> 4) + " " + (Integer.parseInt(a[2]) >> 4));
            }
            case "api" -> api(a[1], pos(a, 2));
            default -> throw new IllegalArgumentException("unknown command " + a[0]);
        }
    }

    // ---- player ----

    private void hold(String id) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        if (item == null) throw new IllegalArgumentException("unknown item " + id);
        player.setItemInHand(InteractionHand.MAIN_HAND, item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item));
        System.out.println("hold: " + player.getMainHandItem());
    }

    private void stand(BlockPos pos, Direction facing, boolean sneak) {
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        player.setYRot(facing.toYRot());
        player.setShiftKeyDown(sneak);
        minecraft.gameRenderer.getMainCamera().setPosition(eyes());
        System.out.println("stand: " + str(pos) + " facing " + player.getDirection() + (sneak ? " sneaking" : ""));
    }

    private Vec3 eyes() {
        return new Vec3(player.getX(), player.getY() + 1.62, player.getZ());
    }

    private static BlockHitResult hitOn(BlockPos pos, Direction face) {
        return new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5),
                face, pos, false);
    }

    // ---- using items and blocks ----

    private void place(BlockPos pos, Direction face) {
        System.out.println("place: " + useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hitOn(pos, face))));
    }

    /** Right-click on a block: the client's half on its view of the world, then the server's. */
    private void use(BlockPos pos, Direction face) {
        use(clientLevel, clientPlayer, pos, face, "use: client ");
        use(level, player, pos, face, "use: ");
    }

    /** Right-click in the air: the item's use on the client, then on the server. */
    private void useInAir() {
        useItem(clientLevel, clientPlayer, "use: client ");
        useItem(level, player, "use: ");
    }

    /** One side's right-click on a block, as that side's game mode handles it. */
    private void use(Level level, Player player, BlockPos pos, Direction face, String log) {
        BlockHitResult hit = hitOn(pos, face);
        // Only the main hand is tried, whereas the game tries the main hand first and then the off
        // hand when the first one passes.
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);
        // Only cancellation is read from the event, whereas NeoForge also lets a listener deny the
        // block's use or the item's use separately through the event, skipping just that step.
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) {
            System.out.println(log + "RightClickBlock cancelled, " + event.getCancellationResult());
            return;
        }
        boolean haveItem = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isShiftKeyDown() && haveItem)) {
            BlockState state = level.getBlockState(pos);
            ItemInteractionResult itemResult = state.useItemOn(stack, level, player, hand, hit);
            System.out.println(log + "useItemOn " + itemResult);
            if (itemResult.consumesAction()) return;
            if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                InteractionResult blockResult = state.useWithoutItem(level, player, hit);
                System.out.println(log + "useWithoutItem " + blockResult);
                if (blockResult.consumesAction()) return;
            }
        }
        // An item on cooldown is neither used on the block nor in the air.
        if (stack.isEmpty() || onCooldown(stack)) return;
        InteractionResult useOnResult = useOn(new UseOnContext(player, hand, hit));
        System.out.println(log + "useOn " + useOnResult);
        if (useOnResult.consumesAction() || useOnResult == InteractionResult.FAIL) return;
        useItem(level, player, log);
    }

    private void useItem(Level level, Player player, String log) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty() || onCooldown(stack)) return;
        InteractionResultHolder<ItemStack> used = stack.use(level, player, hand);
        if (used.getObject() != stack) player.setItemInHand(hand, used.getObject());
        System.out.println(log + "use " + used.getResult());
    }

    /** The server's cooldowns, which it also sends to the client. */
    private boolean onCooldown(ItemStack stack) {
        return player.getCooldowns().isOnCooldown(stack.getItem());
    }

    /**
     * ItemStack.useOn (a creative player keeps the count); on the server with NeoForge's hook: the blocks
     * set meanwhile are captured, then BlockEvent.EntityPlaceEvent is posted for the first; cancelled,
     * they are restored in reverse.
     */
    private InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        int count = stack.getCount();
        if (context.getLevel().isClientSide()) {
            InteractionResult result = stack.useOn(context);
            if (context.getPlayer().isCreative()) stack.setCount(count);
            return result;
        }
        List<Snapshot> snapshots = new ArrayList<>();
        captured = snapshots;
        InteractionResult result;
        try {
            result = stack.useOn(context);
        } finally {
            captured = null;
        }
        if (player.isCreative()) stack.setCount(count);
        if (!result.consumesAction() || snapshots.isEmpty()) return result;
        // A single EntityPlaceEvent is posted for the first captured position, whereas NeoForge
        // posts an EntityMultiPlaceEvent covering every snapshot when the use set more than one
        // block.
        BlockPos pos = snapshots.get(0).pos();
        BlockState against = level.getBlockState(pos.relative(context.getClickedFace().getOpposite()));
        if (!NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, level.getBlockState(pos), against, player)).isCanceled()) {
            return result;
        }
        System.out.println("place event cancelled: restoring " + snapshots.size() + " block(s)");
        for (Snapshot snapshot : snapshots.reversed()) {
            level.setBlock(snapshot.pos(), snapshot.state(), snapshot.flags() | Block.UPDATE_CLIENTS);
            BlockEntity blockEntity = level.getBlockEntity(snapshot.pos());
            if (blockEntity != null && snapshot.data() != null) blockEntity.loadWithComponents(snapshot.data(), level.registryAccess());
        }
        stack.setCount(count);
        return InteractionResult.FAIL;
    }

    /** The player breaks a block, as the server's game mode does it. */
    private void breakBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
            System.out.println("break: BreakEvent cancelled");
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        ItemStack tool = player.getMainHandItem();
        if (!tool.isEmpty() && tool.getItem().onBlockStartBreak(tool, pos, player)) {
            System.out.println("break: stopped by the held item");
            return;
        }
        BlockState destroyed = state.getBlock().playerWillDestroy(level, pos, state, player);
        boolean harvest = !player.isCreative() && player.hasCorrectToolForDrops(destroyed);
        boolean removed = level.setBlock(pos, level.getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
        // The game's server game mode also calls the tool's mineBlock here, which wears it down,
        // but this leaves the held tool untouched and hands playerDestroy a copy.
        if (removed && harvest) destroyed.getBlock().playerDestroy(level, player, pos, destroyed, blockEntity, tool.copy());
        System.out.println("break: " + (removed ? "removed" : "removal changed nothing") + ", now " + describe(pos));
    }

    /** The held item's hover text, as the client shows it. */
    private void tooltip() {
        ItemStack stack = clientPlayer.getMainHandItem();
        List<Component> lines = new ArrayList<>();
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        System.out.println("tooltip: " + stack);
        for (Component line : lines) System.out.println("  " + line.getString());
    }

    /** Middle-click: the client picks the block's item; a creative player is given it in the main hand. */
    private void pick(BlockPos pos) {
        ItemStack picked = clientLevel.getBlockState(pos).getBlock().getCloneItemStack(clientLevel, pos, clientLevel.getBlockState(pos));
        if (player.isCreative() && !picked.isEmpty()) player.setItemInHand(InteractionHand.MAIN_HAND, picked);
        // Outside creative the game moves a matching stack from the inventory into the hand when
        // there is one, but here nothing happens outside creative.
        System.out.println("pick: " + picked + (player.isCreative() ? "" : ", not given outside creative"));
    }

    /** Quitting and opening the world again: the player comes back where it was, with its game mode and items. */
    private void reload() {
        ServerPlayer old = player;
        if (old.containerMenu != old.inventoryMenu) old.closeContainer();
        open(level);
        player.setPos(old.getX(), old.getY(), old.getZ());
        player.setYRot(old.getDirection().toYRot());
        player.getAbilities().instabuild = old.getAbilities().instabuild;
        // Only position, facing, instabuild and the two held stacks carry over, and the stacks
        // carry over as the same objects, whereas the game saves the player to NBT and reads back
        // its whole inventory, exact rotation and all its abilities.
        for (InteractionHand hand : InteractionHand.values()) player.setItemInHand(hand, old.getItemInHand(hand));
        minecraft.gameRenderer.getMainCamera().setPosition(eyes());
        System.out.println("reload: game time " + level.getGameTime());
    }

    // ---- world ----

    private void explode(BlockPos pos, float radius) {
        Vec3 centre = Vec3.atCenterOf(pos);
        Explosion explosion = new Explosion(level, null, centre.x, centre.y, centre.z, radius);
        // The game posts ExplosionEvent.Start before the explosion runs and lets a listener cancel
        // it, but here only Detonate is posted.
        explosion.explode();
        // The mod reads only the affected blocks, so no entity list is gathered.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, List.of()));
        explosion.finalizeExplosion(true);
    }

    private void flow(BlockPos pos, Direction face) {
        BlockEvent.FluidPlaceBlockEvent event = NeoForge.EVENT_BUS.post(
                new BlockEvent.FluidPlaceBlockEvent(level, pos, pos.relative(face), Blocks.WATER.defaultBlockState()));
        if (event.isCanceled()) {
            System.out.println("flow: FluidPlaceBlockEvent cancelled");
            return;
        }
        level.setBlock(pos, event.getNewState(), Block.UPDATE_ALL);
        System.out.println("flow: " + describe(pos));
    }

    /** Game ticks: the server level (time, scheduled ticks, block entities), then the player, then the client. */
    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Only the Post level tick event is posted, whereas the game also posts
            // LevelTickEvent.Pre before each level tick and ClientTickEvent.Pre before each client
            // tick.
            level.tick();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            player.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            if (minecraft.screen != null) minecraft.screen.tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        System.out.println("tick: " + ticks + ", game time " + level.getGameTime());
    }

    /** One line per position: state, then block entity data if any; air is listed only for a single position. */
    private void show(BlockPos from, BlockPos to) {
        boolean single = from.equals(to);
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            BlockState state = level.getBlockState(pos);
            if (single || !state.isAir()) System.out.println(describe(pos)
                    + (state.hasAnalogOutputSignal() ? " comparator " + state.getAnalogOutputSignal(level, pos) : ""));
        }
    }

    private String describe(BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return str(pos) + " " + level.getBlockState(pos)
                + (blockEntity == null ? "" : " " + blockEntity.saveWithoutMetadata(level.registryAccess()));
    }

    // ---- menus and screens ----

    /** A click on a menu button reaches the server's open menu as the client's packet would. */
    private void menu(int button) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == player.inventoryMenu) {
            System.out.println("menu: none open");
            return;
        }
        boolean accepted = player.handleContainerButtonClick(menu.containerId, button);
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < menu.getDataSlotCount(); i++) data.append(' ').append(menu.getData(i));
        System.out.println("menu: button " + button + (accepted ? " accepted" : " refused") + ", data" + data);
    }

    private void screen(String action, String text) {
        Screen screen = minecraft.screen;
        if (screen == null) {
            System.out.println("screen: none");
            return;
        }
        if (action.equals("type")) {
            EditBox box = (EditBox) screen.children().stream().filter(w -> w instanceof EditBox).findFirst()
                    .orElseThrow(() -> new IllegalStateException("no text box"));
            screen.mouseClicked(box.getX() + box.getWidth() / 2.0, box.getY() + box.getHeight() / 2.0, 0);
            for (char c : text.toCharArray()) screen.charTyped(c, 0);
        } else if (action.equals("press")) {
            AbstractWidget button = screen.children().stream()
                    .filter(w -> w instanceof Button && collapse(w.getMessage().getString()).equals(collapse(text))).findFirst()
                    .orElseThrow(() -> new IllegalStateException("no button " + text));
            boolean clicked = screen.mouseClicked(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0, 0);
            System.out.println("screen: pressed \"" + text + "\"" + (clicked ? "" : " (no effect)"));
        }
        screen = minecraft.screen;
        if (screen == null) {
            System.out.println("screen: closed");
            return;
        }
        System.out.println("screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        for (AbstractWidget widget : screen.children()) {
            String state = (widget.active ? "" : " inactive") + (widget.visible ? "" : " hidden") + (widget.isFocused() ? " focused" : "");
            if (widget instanceof EditBox box) System.out.println("  text box \"" + box.getValue() + "\"" + state);
            else System.out.println("  " + (widget instanceof Button ? "button" : widget.getClass().getSimpleName())
                    + " \"" + widget.getMessage().getString() + "\"" + state);
        }
    }

    // ---- client rendering ----

    /** One frame's worth for one block: its block entity renderer, the block highlight, one level stage. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void render(BlockPos pos) {
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        buffers.clear();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        BlockEntity blockEntity = level.getBlockEntity(pos);
        BlockEntityRenderer renderer = blockEntity == null ? null : renderers.get(blockEntity.getType());
        if (renderer == null) {
            System.out.println("render: no block entity renderer");
        } else if (Vec3.atCenterOf(pos).distanceTo(cam) >= renderer.getViewDistance()) {
            System.out.println("render: " + renderer.getClass().getSimpleName() + " out of view distance");
        } else {
            PoseStack poseStack = new PoseStack();
            poseStack.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
            // The partial tick is always 0 here, whereas the game passes the fraction of the
            // current tick that has passed at this frame, so anything interpolated shows its state
            // at the tick's start.
            renderer.render(blockEntity, 0.0F, poseStack, buffers, LevelRenderer.getLightColor(level, pos), OverlayTexture.NO_OVERLAY);
            System.out.println("render: " + renderer.getClass().getSimpleName());
            if (blockEntity instanceof GeoAnimatable animatable) {
                for (Object controller : animatable.getAnimatableInstanceCache().getManagerForId(0).getAnimationControllers().values()) {
                    System.out.println("  " + controller);
                }
            }
        }
        Vec3 toCamera = cam.subtract(Vec3.atCenterOf(pos));
        Direction face = Direction.getNearest(toCamera.x, toCamera.y, toCamera.z);
        RenderHighlightEvent.Block highlight = NeoForge.EVENT_BUS.post(
                new RenderHighlightEvent.Block(camera, hitOn(pos, face), new PoseStack(), buffers));
        System.out.println("render: highlight " + (highlight.isCanceled() ? "cancelled" : "left to the game"));
        // The game posts every render stage each frame, but here only this one stage is posted.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack()));
        buffers.endBatch();
        if (!buffers.toString().isEmpty()) System.out.println(buffers);
    }

    private void tab() {
        for (Map.Entry<ResourceLocation, CreativeModeTab> entry : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) {
            if (!entry.getKey().getNamespace().equals(ZenneRelMod.MOD_ID)) continue;
            System.out.println("tab " + entry.getKey() + " \"" + entry.getValue().getDisplayName().getString() + "\"");
            for (ItemStack stack : entry.getValue().getDisplayItems()) {
                System.out.println("  " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + (stack.getCount() > 1 ? " x" + stack.getCount() : ""));
            }
        }
    }

    /** Another mod's calls into the door API. */
    private void api(String call, BlockPos pos) {
        switch (call) {
            case "lookup" -> {
                DoorLookup lookup = DoorApiService.lookup(level, pos);
                System.out.println("api lookup: " + lookup.status());
                lookup.snapshot().ifPresent(s -> System.out.println("  type " + s.doorType() + ", main " + str(s.mainPos())
                        + ", phase " + s.phase() + ", target " + s.targetOpen().map(String::valueOf).orElse("none")
                        + ", restrictions " + new TreeSet<>(s.restrictions()) + ", group "
                        + s.group().map(g -> g.members().size() + " members").orElse("none")
                        + ", queued target " + (s.supportsQueuedTarget() ? "supported" : "unsupported")));
            }
            case "open" -> System.out.println("api open: " + DoorApiService.request(level, pos, true));
            case "close" -> System.out.println("api close: " + DoorApiService.request(level, pos, false));
            case "auto" -> System.out.println("api auto: " + DoorApiService.requestAutomaticClose(level, pos));
            default -> throw new IllegalArgumentException("unknown api call " + call);
        }
    }

    // ---- parsing ----

    private static BlockPos pos(String[] a, int i) {
        return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private static Direction face(String[] a, int i) {
        return a.length > i ? Direction.byName(a[i]) : Direction.UP;
    }

    private static String collapse(String label) {
        return label.trim().replaceAll("\\s+", " ");
    }

    private static String str(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    /** Boots, then runs each line of standard input; an error is printed and the next line runs. */
    public static void main(String[] args) throws Exception {
        Game game = boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            System.out.println("> " + line.trim());
            try {
                game.run(line);
            } catch (RuntimeException | Error e) {
                e.printStackTrace();
            }
        }
        System.out.flush();
    }
}
