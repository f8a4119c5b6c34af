/*
 * Lets a creative-mode player edit the collision profiles of multiblock proxy block entities,
 * keeping one profile for the controller's open state and one for its closed state. Right-clicking
 * air cycles a mode stored in the stack's custom data. Right-clicking a proxy applies that mode:
 * move, grow or shrink its box by one sixteenth, toggle passability, or add a neighbouring proxy.
 * Shift-clicking resets the profile and breaking removes the proxy, each pushing the result to
 * ProxyDebugDefaults and exporting. Edited proxies are logged in the stack's custom data, read
 * through copyTag and written back with setCustomTag, until shift-right-click in air saves them
 * all and clears the log.
 */
package hu.zennerel.item;

import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.util.ProxyDebugDefaults;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ProxyDebugToolItem extends Item {
	private static final String TAG_MODE = "Mode";
	private static final String TAG_EDITED_PROFILES = "EditedProfiles";
	private static final String TAG_EDITED_ARK_DOORS = "EditedArkDoors";
	private static final String TAG_LAST_PROXY_X = "LastProxyX";
	private static final String TAG_LAST_PROXY_Y = "LastProxyY";
	private static final String TAG_LAST_PROXY_Z = "LastProxyZ";
	/**
	 * One sixteenth of a block, the amount each move, grow or shrink shifts a face by. MIN_SIZE
	 * keeps every side of the box at least this long, and the limits let the box reach up to four
	 * blocks beyond its own block space on either side.
	 */
	private static final double STEP = 1.0D / 16.0D;
	private static final double MIN_SIZE = STEP;
	private static final double MIN_LIMIT = -4.0D;
	private static final double MAX_LIMIT = 5.0D;

	public ProxyDebugToolItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		Level level = context.getLevel();
		BlockPos proxyPos = context.getClickedPos();
		if (!(level.getBlockEntity(proxyPos) instanceof MultiblockProxyBlockEntity proxy))
			return InteractionResult.PASS;

		Player player = context.getPlayer();
		if (player == null || !player.isCreative())
			return InteractionResult.PASS;

		if (!level.isClientSide()) {
			// The controller's current open flag picks which of the two profiles every branch
			// below edits, resets or logs.
			boolean open = proxy.isControllerOpen();
			if (player.isShiftKeyDown()) {
				// Logs the ark door before clearing, so a later save still rescans its proxies.
				rememberArkDoor(context.getItemInHand(), proxy, open);
				proxy.clearProfile(open);
				if (level instanceof ServerLevel serverLevel) {
					ProxyDebugDefaults defaults = ProxyDebugDefaults.get(serverLevel);
					// Restores the proxy's defaults entry for this state before saving the
					// now-cleared profile into it, then exports.
					defaults.restoreProxy(proxy.getProxyType(), proxy.getControllerFacingName(), proxy.getLocalOffset(), open);
					defaults.saveProfile(proxy, open);
					defaults.export();
				}
				player.displayClientMessage(Component.literal("Proxy " + stateName(open) + " profile reset."), true);
			} else {
				Mode mode = getMode(context.getItemInHand());
				if (mode == Mode.ADD) {
					addProxy(level, proxyPos, context.getClickedFace(), proxy);
				} else if (mode == Mode.PASSABLE) {
					// The block's current collision shape, or its outline shape, is passed as the
					// starting shape to edit.
					proxy.initializeProfile(open, getEditableFallback(level, proxyPos));
					proxy.toggleProfilePassable(open);
					player.displayClientMessage(Component.literal("Proxy " + stateName(open) + " is " + (proxy.isProfilePassable(open) ? "passable." : "solid.")), true);
				} else {
					proxy.initializeProfile(open, getEditableFallback(level, proxyPos));
					editShape(proxy, open, context.getClickedFace(), mode);
					// For an ark proxy whose other state has no shape yet, copies the just-edited
					// snapshot into it so both states start from the same box.
					if (proxy.isType("ark") && !proxy.hasProfileShape(!open)) {
						proxy.applyProfileSnapshot(!open, proxy.getProfileSnapshot(open));
					}
					player.displayClientMessage(Component.literal("Proxy " + stateName(open) + ": " + mode.label()), true);
				}
				rememberProxy(context.getItemInHand(), proxyPos);
				rememberArkDoor(context.getItemInHand(), proxy, open);
				// An 8-tick cooldown throttles repeated edits while the use button is held.
				player.getCooldowns().addCooldown(this, 8);
				// ADD is not logged, since addProxy has already saved and exported the new proxy's
				// profiles.
				if (mode != Mode.ADD)
					rememberEditedProfile(context.getItemInHand(), proxyPos, open);
			}
		}
		return InteractionResult.sidedSuccess(level.isClientSide());
	}

	@Override
	public boolean onBlockStartBreak(ItemStack stack, BlockPos pos, Player player) {
		if (!player.isCreative() || player.level().isClientSide() || !(player.level().getBlockEntity(pos) instanceof MultiblockProxyBlockEntity))
			return false;
		if (player.level() instanceof ServerLevel serverLevel && player.level().getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy) {
			ProxyDebugDefaults defaults = ProxyDebugDefaults.get(serverLevel);
			boolean open = proxy.isControllerOpen();
			rememberArkDoor(stack, proxy, open);
			// Removes the defaults entry while the block entity still exists, since removeBlock
			// below discards it.
			defaults.removeProxy(proxy, open);
			// Both branches remove the block; only the message changes, depending on whether
			// ProxyDebugDefaults treats the type as stateful.
			if (isStatefulProfileProxy(proxy)) {
				player.level().removeBlock(pos, false);
				player.displayClientMessage(Component.literal("Proxy " + stateName(open) + " profile removed."), true);
			} else {
				player.level().removeBlock(pos, false);
				player.displayClientMessage(Component.literal("Proxy removed."), true);
			}
			defaults.export();
			return true;
		}
		return false;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		if (!player.isCreative())
			return InteractionResultHolder.pass(stack);
		if (player.isShiftKeyDown()) {
			if (!level.isClientSide()) {
				int saved = saveEditedProfiles(level, stack);
				player.displayClientMessage(Component.literal("Saved " + saved + " proxy profiles."), true);
			}
		} else {
			Mode mode = nextMode(getMode(stack));
			setMode(stack, mode);
			if (!level.isClientSide())
				player.displayClientMessage(Component.literal("Proxy debug mode: " + mode.label()), true);
		}
		return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
		// The tooltip shows the mode as read from the stack, so it follows setMode immediately.
		tooltipComponents.add(Component.literal("Mode: " + getMode(stack).label()).withStyle(ChatFormatting.AQUA));
		tooltipComponents.add(Component.literal("Right click air: change mode"));
		tooltipComponents.add(Component.literal("Right click proxy: edit current open/closed profile"));
		tooltipComponents.add(Component.literal("Shift + right click proxy: reset current profile"));
		tooltipComponents.add(Component.literal("Left click proxy: remove one proxy"));
		tooltipComponents.add(Component.literal("Add mode: place matching proxy on clicked side"));
	}

	public static boolean isDebugTool(ItemStack stack) {
		return stack.getItem() instanceof ProxyDebugToolItem;
	}

	/**
	 * For callers holding only a stack: false for any item that is not this tool, whatever its
	 * custom data.
	 */
	public static boolean isAddMode(ItemStack stack) {
		return isDebugTool(stack) && getMode(stack) == Mode.ADD;
	}

	public static boolean isPassableMode(ItemStack stack) {
		return isDebugTool(stack) && getMode(stack) == Mode.PASSABLE;
	}

	/**
	 * The target is the neighbour on the clicked face. An occupied target is only handled when it
	 * is a proxy of the same type and controller, in which case its current-state profile is
	 * re-enabled and saved. Any other occupied target is left alone.
	 */
	private static void addProxy(Level level, BlockPos sourcePos, Direction face, MultiblockProxyBlockEntity sourceProxy) {
		BlockPos targetPos = sourcePos.relative(face);
		BlockState targetState = level.getBlockState(targetPos);
		if (!targetState.canBeReplaced()) {
			if (level.getBlockEntity(targetPos) instanceof MultiblockProxyBlockEntity targetProxy && targetProxy.isType(sourceProxy.getProxyType())
					&& targetProxy.getControllerPos().equals(sourceProxy.getControllerPos())) {
				boolean open = sourceProxy.isControllerOpen();
				targetProxy.setProfileEnabled(open, true);
				if (level instanceof ServerLevel serverLevel) {
					ProxyDebugDefaults defaults = ProxyDebugDefaults.get(serverLevel);
					defaults.restoreProxy(targetProxy.getProxyType(), targetProxy.getControllerFacingName(), targetProxy.getLocalOffset(), open);
					defaults.saveProfile(targetProxy, open);
					defaults.export();
				}
			}
			return;
		}

		BlockState sourceState = level.getBlockState(sourcePos);
		BlockPos controllerPos = sourceProxy.getControllerPos();
		// The offset is taken from the controller, not the clicked proxy. For example, controller
		// (10,64,10) and target (12,65,9) give offset (2,1,-1).
		BlockPos localOffset = new BlockPos(targetPos.getX() - controllerPos.getX(), targetPos.getY() - controllerPos.getY(), targetPos.getZ() - controllerPos.getZ());
		if (level instanceof ServerLevel serverLevel) {
			ProxyDebugDefaults defaults = ProxyDebugDefaults.get(serverLevel);
			// The defaults entry at the new offset is restored before the block is placed.
			defaults.restoreProxy(sourceProxy.getProxyType(), sourceProxy.getControllerFacingName(), localOffset, sourceProxy.isControllerOpen());
			defaults.export();
		}
		// Places the source's block type with its default state, so the source's block state
		// properties are not carried over.
		level.setBlock(targetPos, sourceState.getBlock().defaultBlockState(), Block.UPDATE_ALL);
		BlockEntity targetEntity = level.getBlockEntity(targetPos);
		if (targetEntity instanceof MultiblockProxyBlockEntity targetProxy) {
			targetProxy.configure(sourceProxy.getProxyType(), controllerPos, localOffset);
			if (level instanceof ServerLevel serverLevel)
				ProxyDebugDefaults.get(serverLevel).addProxy(targetProxy);
			boolean open = sourceProxy.isControllerOpen();
			// Seeds the new proxy from the source block's shape, then enables only the current
			// state's profile and saves both states.
			targetProxy.initializeProfile(open, getEditableFallback(level, sourcePos));
			targetProxy.setProfileEnabled(!open, false);
			targetProxy.setProfileEnabled(open, true);
			if (level instanceof ServerLevel serverLevel) {
				ProxyDebugDefaults defaults = ProxyDebugDefaults.get(serverLevel);
				defaults.saveProfile(targetProxy, !open);
				defaults.saveProfile(targetProxy, open);
				defaults.export();
			}
		}
	}

	/**
	 * Falls back to the outline shape when the collision shape is empty, so a passable block still
	 * gives a box to edit.
	 */
	private static VoxelShape getEditableFallback(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		VoxelShape collision = state.getCollisionShape(level, pos);
		return collision.isEmpty() ? state.getShape(level, pos) : collision;
	}

	/**
	 * Works on the bounding box of the profile (a full block if none), so a shape made of several
	 * boxes becomes one box. MOVE shifts both faces along the clicked face's normal; GROW moves
	 * the clicked face outward and SHRINK moves it inward. For example, with maxX 1.0, GROW on the
	 * east face gives 1.0625 and SHRINK gives 0.9375. GROW on the west face moves minX from 0 to
	 * -0.0625.
	 */
	private static void editShape(MultiblockProxyBlockEntity proxy, boolean open, Direction face, Mode mode) {
		AABB bounds = proxy.getProfileShape(open, Shapes.block()).bounds();
		double minX = bounds.minX;
		double minY = bounds.minY;
		double minZ = bounds.minZ;
		double maxX = bounds.maxX;
		double maxY = bounds.maxY;
		double maxZ = bounds.maxZ;

		double sign = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? STEP : -STEP;
		Direction.Axis axis = face.getAxis();
		if (mode == Mode.MOVE) {
			if (axis == Direction.Axis.X) {
				minX += sign;
				maxX += sign;
			} else if (axis == Direction.Axis.Y) {
				minY += sign;
				maxY += sign;
			} else {
				minZ += sign;
				maxZ += sign;
			}
		} else {
			double sizeSign = mode == Mode.GROW ? sign : -sign;
			boolean positive = face.getAxisDirection() == Direction.AxisDirection.POSITIVE;
			if (axis == Direction.Axis.X) {
				if (positive)
					maxX += sizeSign;
				else
					minX += sizeSign;
			} else if (axis == Direction.Axis.Y) {
				if (positive)
					maxY += sizeSign;
				else
					minY += sizeSign;
			} else {
				if (positive)
					maxZ += sizeSign;
				else
					minZ += sizeSign;
			}
		}

		// Mins are clamped against their max first, then maxes against the new min, keeping each
		// side at least one step and inside -4..5. Shrinking a box spanning 0 to 0.0625 from the
		// east face gives maxX 0, so minX becomes -0.0625 and the box shifts west instead of
		// vanishing.
		minX = clamp(minX, MIN_LIMIT, maxX - MIN_SIZE);
		minY = clamp(minY, MIN_LIMIT, maxY - MIN_SIZE);
		minZ = clamp(minZ, MIN_LIMIT, maxZ - MIN_SIZE);
		maxX = clamp(maxX, minX + MIN_SIZE, MAX_LIMIT);
		maxY = clamp(maxY, minY + MIN_SIZE, MAX_LIMIT);
		maxZ = clamp(maxZ, minZ + MIN_SIZE, MAX_LIMIT);
		proxy.editProfile(open, minX, minY, minZ, maxX, maxY, maxZ);
	}

	/**
	 * Stores the last clicked proxy position. saveEditedProfiles uses it when no ark door has been
	 * logged.
	 */
	private static void rememberProxy(ItemStack stack, BlockPos pos) {
		CompoundTag tag = getOrCreateCustomTag(stack);
		tag.putInt(TAG_LAST_PROXY_X, pos.getX());
		tag.putInt(TAG_LAST_PROXY_Y, pos.getY());
		tag.putInt(TAG_LAST_PROXY_Z, pos.getZ());
		setCustomTag(stack, tag);
	}

	/**
	 * The key packs the position with the state, so repeated edits of the same proxy and state
	 * overwrite one entry. The nested tag is put back into the root so a newly created log is
	 * kept.
	 */
	private static void rememberEditedProfile(ItemStack stack, BlockPos pos, boolean open) {
		CompoundTag root = getOrCreateCustomTag(stack);
		CompoundTag edited = root.getCompound(TAG_EDITED_PROFILES);
		CompoundTag entry = new CompoundTag();
		entry.putInt("X", pos.getX());
		entry.putInt("Y", pos.getY());
		entry.putInt("Z", pos.getZ());
		entry.putBoolean("Open", open);
		edited.put(pos.asLong() + "_" + (open ? "open" : "closed"), entry);
		root.put(TAG_EDITED_PROFILES, edited);
		setCustomTag(stack, root);
	}

	/**
	 * Keyed by controller position, so every proxy of one ark door shares a single entry per
	 * state.
	 */
	private static void rememberArkDoor(ItemStack stack, MultiblockProxyBlockEntity proxy, boolean open) {
		if (!proxy.isType("ark"))
			return;
		BlockPos controllerPos = proxy.getControllerPos();
		CompoundTag root = getOrCreateCustomTag(stack);
		CompoundTag editedDoors = root.getCompound(TAG_EDITED_ARK_DOORS);
		CompoundTag entry = new CompoundTag();
		entry.putInt("X", controllerPos.getX());
		entry.putInt("Y", controllerPos.getY());
		entry.putInt("Z", controllerPos.getZ());
		entry.putBoolean("Open", open);
		editedDoors.put(controllerPos.asLong() + "_" + (open ? "open" : "closed"), entry);
		root.put(TAG_EDITED_ARK_DOORS, editedDoors);
		setCustomTag(stack, root);
	}

	/**
	 * Returns 0 on the client or when the stack has no custom data. Ark doors are rescanned and
	 * saved whole, so ark entries in the per-proxy log are skipped. Positions that no longer hold
	 * a proxy are neither saved nor counted.
	 */
	private static int saveEditedProfiles(Level level, ItemStack stack) {
		if (!(level instanceof ServerLevel serverLevel))
			return 0;
		CompoundTag root = getCustomTag(stack);
		if (root == null)
			return 0;
		ProxyDebugDefaults defaults = ProxyDebugDefaults.get(serverLevel);
		int saved = 0;
		CompoundTag editedDoors = root.getCompound(TAG_EDITED_ARK_DOORS);
		// With no door logged, falls back to the last clicked proxy when it is an ark proxy.
		if (editedDoors.isEmpty() && root.contains(TAG_LAST_PROXY_X)) {
			BlockPos lastProxyPos = new BlockPos(root.getInt(TAG_LAST_PROXY_X), root.getInt(TAG_LAST_PROXY_Y), root.getInt(TAG_LAST_PROXY_Z));
			if (level.getBlockEntity(lastProxyPos) instanceof MultiblockProxyBlockEntity proxy && proxy.isType("ark"))
				saved += saveArkDoorProfiles(serverLevel, proxy.getControllerPos(), defaults);
		}
		for (String key : editedDoors.getAllKeys()) {
			CompoundTag entry = editedDoors.getCompound(key);
			BlockPos controllerPos = new BlockPos(entry.getInt("X"), entry.getInt("Y"), entry.getInt("Z"));
			saved += saveArkDoorProfiles(serverLevel, controllerPos, defaults);
		}
		if (root.contains(TAG_EDITED_PROFILES)) {
			CompoundTag edited = root.getCompound(TAG_EDITED_PROFILES);
			for (String key : edited.getAllKeys()) {
				CompoundTag entry = edited.getCompound(key);
				BlockPos pos = new BlockPos(entry.getInt("X"), entry.getInt("Y"), entry.getInt("Z"));
				if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy && !proxy.isType("ark")) {
					defaults.saveProfile(proxy, entry.getBoolean("Open"));
					saved++;
				}
			}
		}
		defaults.export();
		// Both logs are cleared after export, but the mode and last proxy position stay.
		root.remove(TAG_EDITED_PROFILES);
		root.remove(TAG_EDITED_ARK_DOORS);
		setCustomTag(stack, root);
		return saved;
	}

	private static int saveArkDoorProfiles(ServerLevel level, BlockPos controllerPos, ProxyDebugDefaults defaults) {
		int saved = 0;
		// Scans 33 by 19 by 33 positions, 16 blocks out in X and Z and from 2 below to 16 above
		// the controller. It saves the base entry and both states for each ark proxy bound to this
		// controller.
		for (BlockPos pos : BlockPos.betweenClosed(controllerPos.offset(-16, -2, -16), controllerPos.offset(16, 16, 16))) {
			if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy && proxy.isType("ark") && proxy.getControllerPos().equals(controllerPos)) {
				defaults.saveArkBaseProxy(proxy);
				defaults.saveProfile(proxy, false);
				defaults.saveProfile(proxy, true);
				saved++;
			}
		}
		return saved;
	}

	private static boolean isStatefulProfileProxy(MultiblockProxyBlockEntity proxy) {
		return ProxyDebugDefaults.isStatefulProfileProxyType(proxy.getProxyType());
	}

	private static String stateName(boolean open) {
		return open ? "open" : "closed";
	}

	private static Mode getMode(ItemStack stack) {
		CompoundTag tag = getCustomTag(stack);
		// No custom data, or no Mode key, reads as id 0, which is MOVE.
		return Mode.byId(tag == null ? 0 : tag.getInt(TAG_MODE));
	}

	private static void setMode(ItemStack stack, Mode mode) {
		CompoundTag tag = getOrCreateCustomTag(stack);
		tag.putInt(TAG_MODE, mode.ordinal());
		setCustomTag(stack, tag);
	}

	private static Mode nextMode(Mode mode) {
		Mode[] modes = Mode.values();
		// Wraps from ADD back to MOVE.
		return modes[(mode.ordinal() + 1) % modes.length];
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	private static CompoundTag getOrCreateCustomTag(ItemStack stack) {
		// Returns an editable tag even when the stack has none. Changes only reach the stack
		// through setCustomTag.
		net.minecraft.world.item.component.CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY);
		return data.copyTag();
	}

	private static CompoundTag getCustomTag(ItemStack stack) {
		// Null, unlike getOrCreateCustomTag, lets callers tell a stack without custom data apart.
		net.minecraft.world.item.component.CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		return data == null ? null : data.copyTag();
	}

	private static void setCustomTag(ItemStack stack, CompoundTag tag) {
		stack.set(DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(tag));
	}

	/**
	 * The ordinal is what setMode stores, so reordering these constants changes the mode that
	 * existing stacks read back.
	 */
	private enum Mode {
		MOVE("move"),
		GROW("grow"),
		SHRINK("shrink"),
		PASSABLE("passable"),
		ADD("add");

		private final String label;

		Mode(String label) {
			this.label = label;
		}

		private String label() {
			return label;
		}

		/**
		 * floorMod maps any stored int to a mode. For example, 7 gives 7 mod 5 = 2, SHRINK, and -1
		 * gives 4, ADD.
		 */
		private static Mode byId(int id) {
			Mode[] modes = values();
			return modes[Math.floorMod(id, modes.length)];
		}
	}
}
