// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The stand-in world: flat (stone below y 64, air from 64 up) unless set otherwise, build height
 * -64..319. Block states, block entities, entities, redstone power set by the host, scheduled
 * ticks and game time live in a World store that a client-side Level can share (one process
 * plays client and server). Sounds, particles and level events print one line each.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.<Level>createRegistryKey("dimension"), ResourceLocation.withDefaultNamespace("overworld"));
    public static final int GROUND_Y = 64;

    static {
        // The vanilla blocks are registered before anyone looks a block up by id.
        Blocks.AIR.getClass();
    }

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create(0L);
    protected final World world;
    private final ChunkSource chunkSource;

    /** The shared store of one world. */
    protected static final class World {
        final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();
        final Set<Long> unloaded = new HashSet<>();
        final List<Entity> entities = new ArrayList<>();
        final Map<BlockPos, Integer> power = new HashMap<>();
        final List<ScheduledTick> scheduled = new ArrayList<>();
        final WorldBorder border = new WorldBorder();
        Consumer<LevelChunk> chunkLoadListener;
        long gameTime;
        long tickOrder;
    }

    private record ScheduledTick(BlockPos pos, Block block, long due, long order) {}

    /** A level with its own world (sharedWith null) or a view of another level's world. */
    protected Level(boolean isClientSide, Level sharedWith) {
        this.isClientSide = isClientSide;
        this.world = sharedWith != null ? sharedWith.world : new World();
        this.chunkSource = createChunkSource();
    }

    protected ChunkSource createChunkSource() { return new ChunkSource(this); }

    public ChunkSource getChunkSource() { return chunkSource; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    public ResourceKey<Level> dimension() { return OVERWORLD; }

    public MinecraftServer getServer() { return null; }

    @Override
    public WorldBorder getWorldBorder() { return world.border; }

    @Override
    public int getHeight() { return 384; }

    @Override
    public int getMinBuildHeight() { return -64; }

    @Override
    public long getGameTime() { return world.gameTime; }

    public boolean mayInteract(Player player, BlockPos pos) { return true; }

    /** The registries for saving and loading data (empty in the stand-in). */
    public HolderLookup.Provider registryAccess() { return REGISTRIES; }

    private static final HolderLookup.Provider REGISTRIES = HolderLookup.Provider.create(java.util.stream.Stream.empty());

    // ---- chunks ----

    /** The flat world's state at height y where nothing was set. */
    public BlockState defaultStateAt(int y) {
        return y < GROUND_Y && y >= getMinBuildHeight() ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    /** Stand-in: the host's hook that runs for every chunk when it is created (e.g. posts ChunkEvent.Load). */
    public void setChunkLoadListener(Consumer<LevelChunk> listener) { world.chunkLoadListener = listener; }

    /** The chunk at chunk coordinates x, z, created (and loaded) on first use. */
    public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = world.chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
            world.chunks.put(key, chunk);
            if (world.chunkLoadListener != null) world.chunkLoadListener.accept(chunk);
        }
        return chunk;
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** Stand-in: marks a chunk unloaded (hasChunkAt false) or loaded again; its blocks are kept. */
    public void setChunkLoaded(int x, int z, boolean loaded) {
        if (loaded) world.unloaded.remove(ChunkPos.asLong(x, z));
        else world.unloaded.add(ChunkPos.asLong(x, z));
    }

    /** Every chunk counts as loaded unless the host unloaded it. */
    public boolean hasChunk(int x, int z) { return !world.unloaded.contains(ChunkPos.asLong(x, z)); }

    @Override
    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public boolean hasChunksAt(BlockPos from, BlockPos to) {
        for (int x = Math.min(from.getX(), to.getX()) >> 4; x <= Math.max(from.getX(), to.getX()) >> 4; x++) {
            for (int z = Math.min(from.getZ(), to.getZ()) >> 4; z <= Math.max(from.getZ(), to.getZ()) >> 4; z++) {
                if (!hasChunk(x, z)) return false;
            }
        }
        return true;
    }

    public int getHeight(Heightmap.Types type, int x, int z) { return getChunk(x >> 4, z >> 4).getHeight(type, x, z) + 1; }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = world.chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk != null ? chunk.getBlockState(pos) : defaultStateAt(pos.getY());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = world.chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk != null ? chunk.getBlockEntity(pos) : null;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * Sets a state. The old state's onRemove and the new one's onPlace run (server side), the block
     * entity is created, kept or removed, flag 1 tells the six neighbours (neighborChanged), and
     * unless flag 16 the neighbours' updateShape runs.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.getBlockState(pos);
        if (old == state) return false;
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        chunk.storeBlockState(pos, state);
        if (!isClientSide) {
            old.onRemove(this, pos, state, moved);
        } else if (!old.is(state.getBlock()) && old.hasBlockEntity()) {
            removeBlockEntity(pos);
        }
        if (!chunk.getBlockState(pos).is(state.getBlock())) return false;
        if (!isClientSide) state.onPlace(this, pos, old, moved);
        BlockEntity existing = chunk.getBlockEntity(pos);
        if (state.hasBlockEntity()) {
            if (existing != null && !existing.getBlockState().is(state.getBlock())) {
                removeBlockEntity(pos);
                existing = null;
            }
            if (existing == null) {
                BlockEntity created = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (created != null) setBlockEntity(created);
            } else {
                existing.setBlockState(state);
            }
        } else if (existing != null) {
            removeBlockEntity(pos);
        }
        if (chunk.getBlockState(pos) != state) return true;
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, old.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int shapeFlags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = pos.relative(direction);
                BlockState neighbor = getBlockState(neighborPos);
                BlockState updated = neighbor.updateShape(direction.getOpposite(), state, this, neighborPos, pos);
                if (updated != neighbor) {
                    if (updated.isAir()) {
                        if (!neighbor.isAir()) destroyBlock(neighborPos, (shapeFlags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft - 1);
                    } else {
                        setBlock(neighborPos, updated, shapeFlags & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft - 1);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        FluidState fluid = getFluidState(pos);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) { return destroyBlock(pos, dropBlock, entity, 512); }

    /** Removes the block (its fluid stays); with dropBlock its drops are printed. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        if (dropBlock) Block.dropResources(state, this, pos, getBlockEntity(pos), entity, ItemStack.EMPTY);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        LevelChunk chunk = getChunkAt(pos);
        BlockEntity old = chunk.getBlockEntities().put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = world.chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        BlockEntity removed = chunk != null ? chunk.getBlockEntities().remove(pos) : null;
        if (removed != null) removed.setRemoved();
    }

    /**
     * Stand-in for quitting the world of {@code saved} and opening its save in this new level: the
     * old block entities are saved, then unloaded (onChunkUnloaded, setRemoved); block states,
     * redstone sources, scheduled block ticks and game time are copied; then chunk by chunk the
     * block entities are made again from their data (onLoad runs) and the chunk load hook runs.
     */
    public void load(Level saved) {
        Map<LevelChunk, Map<BlockPos, CompoundTag>> blockEntities = new LinkedHashMap<>();
        for (Map.Entry<Long, LevelChunk> entry : saved.world.chunks.entrySet()) {
            LevelChunk chunk = new LevelChunk(this, entry.getValue().getPos());
            entry.getValue().storedStates().forEach(chunk::storeBlockState);
            world.chunks.put(entry.getKey(), chunk);
            Map<BlockPos, CompoundTag> data = new LinkedHashMap<>();
            for (BlockEntity old : new ArrayList<>(entry.getValue().getBlockEntities().values())) {
                data.put(old.getBlockPos(), old.saveWithoutMetadata(registryAccess()));
                old.onChunkUnloaded();
                old.setRemoved();
            }
            blockEntities.put(chunk, data);
        }
        world.power.putAll(saved.world.power);
        world.scheduled.addAll(saved.world.scheduled);
        world.gameTime = saved.world.gameTime;
        world.tickOrder = saved.world.tickOrder;
        blockEntities.forEach((chunk, data) -> {
            data.forEach((pos, tag) -> {
                BlockEntity fresh = BlockEntity.loadStatic(pos, getBlockState(pos), tag, registryAccess());
                if (fresh != null) setBlockEntity(fresh);
            });
            if (world.chunkLoadListener != null) world.chunkLoadListener.accept(chunk);
        });
    }

    /** Clients would be sent the change; here both sides read the same world. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    /** Tells the six neighbours of pos that the block there changed. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : Direction.values()) neighborChanged(pos.relative(direction), block, pos);
    }

    public void neighborChanged(BlockPos pos, Block neighborBlock, BlockPos neighborPos) {
        if (isClientSide) return;
        getBlockState(pos).handleNeighborChanged(this, pos, neighborBlock, neighborPos, false);
    }

    // ---- ticks ----

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        BlockPos key = pos.immutable();
        for (ScheduledTick tick : world.scheduled) {
            if (tick.pos().equals(key) && tick.block() == block) return;
        }
        world.scheduled.add(new ScheduledTick(key, block, world.gameTime + delay, world.tickOrder++));
    }

    /** Stand-in tick step: game time +1. */
    protected void tickTime() { world.gameTime++; }

    /** Stand-in tick step: runs the scheduled block ticks that are due, in the order they were made. */
    protected void runScheduledTicks() {
        List<ScheduledTick> due = world.scheduled.stream().filter(t -> t.due() <= world.gameTime)
                .sorted((a, b) -> a.due() != b.due() ? Long.compare(a.due(), b.due()) : Long.compare(a.order(), b.order())).toList();
        world.scheduled.removeAll(due);
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (state.is(tick.block()) && this instanceof ServerLevel serverLevel) state.tick(serverLevel, tick.pos(), random);
        }
    }

    /** Stand-in tick step: every block entity with a ticker from its block's getTicker ticks once. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        List<BlockEntity> all = new ArrayList<>();
        for (LevelChunk chunk : world.chunks.values()) all.addAll(chunk.getBlockEntities().values());
        for (BlockEntity blockEntity : all) {
            if (blockEntity.isRemoved()) continue;
            BlockPos pos = blockEntity.getBlockPos();
            BlockState state = getBlockState(pos);
            if (!blockEntity.getType().isValid(state)) continue;
            BlockEntityTicker ticker = state.getTicker(this, blockEntity.getType());
            if (ticker != null) ticker.tick(this, pos, state, blockEntity);
        }
    }

    // ---- redstone ----

    /** Stand-in: a redstone source of the given strength (0 removes it) at pos; the six neighbours are told. */
    public void setPower(BlockPos pos, int power) {
        BlockPos key = pos.immutable();
        int old = getPower(key);
        if (power <= 0) world.power.remove(key);
        else world.power.put(key, Math.min(15, power));
        if (old != getPower(key)) updateNeighborsAt(key, getBlockState(key).getBlock());
    }

    /** Stand-in: the host-set power at pos. */
    public int getPower(BlockPos pos) { return world.power.getOrDefault(pos, 0); }

    /** The signal that pos sends towards its neighbour on the side opposite to direction. */
    public int getSignal(BlockPos pos, Direction direction) {
        return Math.max(getPower(pos), getBlockState(pos).getSignal(this, pos, direction));
    }

    public boolean hasSignal(BlockPos pos, Direction direction) { return getSignal(pos, direction) > 0; }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (hasSignal(pos.relative(direction), direction)) return true;
        }
        return false;
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) best = Math.max(best, getSignal(pos.relative(direction), direction));
        return best;
    }

    // ---- light ----

    /** Sky: 15 unless a light-blocking state is above pos; block: the strongest emission at or next to pos, minus 1 per step. */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            LevelChunk chunk = world.chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
            int top = chunk != null ? chunk.getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()) + 1 : GROUND_Y;
            for (int y = pos.getY() + 1; y < top; y++) {
                BlockPos above = new BlockPos(pos.getX(), y, pos.getZ());
                if (getBlockState(above).getLightBlock(this, above) >= 15) return 0;
            }
            return 15;
        }
        int light = getLightEmission(pos);
        for (Direction direction : Direction.values()) light = Math.max(light, getLightEmission(pos.relative(direction)) - 1);
        return Math.max(0, light);
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        if (!world.entities.contains(entity)) world.entities.add(entity);
        return true;
    }

    /** Stand-in: every entity in the world. */
    public List<Entity> getAllEntities() { return new ArrayList<>(world.entities); }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : world.entities) if (entity instanceof Player player) players.add(player);
        return players;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : new ArrayList<>(world.entities)) {
            if (entity != except && entity.getBoundingBox().intersects(box) && predicate.test(entity)) found.add(entity);
        }
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, entity -> true); }

    /** No entity in the stand-in has a collision shape of its own (boats, shulkers). */
    @Override
    public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) { return List.of(); }

    @Override
    public boolean isUnobstructed(Entity except, VoxelShape shape) {
        if (shape.isEmpty()) return true;
        for (Entity entity : getEntities(except, shape.bounds())) {
            if (!entity.isSpectator() && Shapes.joinIsNotEmpty(shape, Shapes.create(entity.getBoundingBox()), BooleanOp.AND)) return false;
        }
        return true;
    }

    @Override
    public List<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        List<VoxelShape> shapes = new ArrayList<>();
        int x0 = (int) Math.floor(box.minX - 1.0E-7), x1 = (int) Math.floor(box.maxX + 1.0E-7);
        int y0 = (int) Math.floor(box.minY - 1.0E-7), y1 = (int) Math.floor(box.maxY + 1.0E-7);
        int z0 = (int) Math.floor(box.minZ - 1.0E-7), z1 = (int) Math.floor(box.maxZ + 1.0E-7);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = getBlockState(pos);
                    if (state.isAir()) continue;
                    VoxelShape shape = state.getCollisionShape(this, pos, context);
                    if (!shape.isEmpty()) shapes.add(shape.move(x, y, z));
                }
            }
        }
        return shapes;
    }

    // ---- sounds, particles, events (printed) ----

    @Override
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        System.out.println("[sound] " + sound + " at " + fmt(x, y, z) + " volume " + volume + " pitch " + pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        System.out.println("[local sound] " + sound + " at " + fmt(x, y, z) + " volume " + volume + " pitch " + pitch);
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        System.out.println("[particle] " + particle + " at " + fmt(x, y, z));
    }

    protected static String fmt(double x, double y, double z) {
        return String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", x, y, z);
    }
}
