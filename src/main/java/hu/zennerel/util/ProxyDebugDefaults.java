/*
 * Keeps one persisted, server-wide set of debug edits for multiblock proxy blocks. It stores
 * collision profiles per proxy and open or closed state, plus sets of proxy keys that were
 * removed, added, or captured as the ark base layout. Every entry is keyed by a string of proxy
 * type, controller facing and local x/y/z offset, and most edits are written for all four
 * horizontal facings at once by rotating the offset and the profile box. get() loads or creates
 * the data, seeds a world with no entry from a bundled SNBT resource, and re-imports selected key
 * prefixes from that resource whenever a stored baked version is below its constant. load() runs a
 * chain of version-gated migrations, and save() writes the markers that stop them from running
 * again.
 */
package hu.zennerel.util;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import hu.zennerel.ZenneRelMod;
import hu.zennerel.blockentity.MultiblockProxyBlockEntity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Extends SavedData so the server writes it through save() after setDirty(); public methods that
 * change state call setDirty() so the change reaches disk on the next save.
 */
public final class ProxyDebugDefaults extends SavedData {
    /**
     * Name of the entry in the overworld's data storage; a different name would find no saved
     * entry and start from the bundled defaults through the factory supplier in get().
     */
    private static final String DATA_NAME = "g3project_doors_reborn_proxy_debug_defaults";
    /**
     * Target versions of the bundled defaults per key prefix. When a world's stored number is
     * lower, get() replaces that prefix's entries with the bundled ones, so raising a value forces
     * a one-time re-import on every existing world.
     */
    private static final int BAKED_ARK_DEFAULTS_VERSION = 5;
    private static final int BAKED_TECH_GLASS_DEFAULTS_VERSION = 2;
    private static final int BAKED_FACTORY_DOOR1_DEFAULTS_VERSION = 1;
    private static final int BAKED_SECURITY_DOOR1_DEFAULTS_VERSION = 8;

    /**
     * Collision profiles keyed by proxyKey plus "_open" or "_closed", for example
     * "ark_north_8_3_-1_closed".
     */
    private final Map<String, MultiblockProxyBlockEntity.ProfileSnapshot> profiles = new HashMap<>();
    /**
     * Keys without a state suffix for built-in proxies that were deleted; addProxy and
     * restoreProxy clear entries from it again.
     */
    private final Set<String> removedProxies = new HashSet<>();
    /**
     * Keys with a state suffix whose profile for that one state was deleted while the proxy itself
     * stays.
     */
    private final Set<String> removedProfiles = new HashSet<>();
    /**
     * Keys of proxies created by edits rather than built in; kept for every horizontal facing so
     * getAddedProxyOffsets can answer for any facing.
     */
    private final Set<String> addedProxies = new HashSet<>();
    /**
     * Ark proxy keys recorded by saveArkBaseProxy after beginArkBaseProxyCapture cleared the set.
     */
    private final Set<String> arkBaseProxies = new HashSet<>();
    /**
     * Baked versions already applied to this world; read from and written to the tag, and 0 when
     * the tag lacks them.
     */
    private int bakedArkDefaultsVersion;
    private int bakedTechGlassDefaultsVersion;
    private int bakedFactoryDoor1DefaultsVersion;
    private int bakedSecurityDoor1DefaultsVersion;
    /**
     * Set to 1 by migrateStatefulProxyProfileRotations and written by save(), so that migration
     * runs once per save.
     */
    private int statefulProxyProfileRotationVersion;

    /**
     * The data is always held by the overworld's storage, so every level of a server shares one
     * instance. The factory supplier seeds an absent entry from the bundled resource; the four
     * apply calls then run on each access but return at once after their version is reached.
     */
    public static ProxyDebugDefaults get(ServerLevel level) {
        ProxyDebugDefaults defaults = level.getServer().overworld().getDataStorage().computeIfAbsent(
            new Factory<>(() -> loadBakedDefaults(level), ProxyDebugDefaults::load), DATA_NAME);
        defaults.applyBakedArkDefaultsIfNeeded(level);
        defaults.applyBakedTechGlassDefaultsIfNeeded(level);
        defaults.applyBakedFactoryDoor1DefaultsIfNeeded(level);
        defaults.applyBakedSecurityDoor1DefaultsIfNeeded(level);
        return defaults;
    }

    /**
     * Reads the bundled SNBT from the server's resource manager and parses it through load(), so
     * the bundled data passes through the same migrations as a saved tag. A missing resource, a
     * read or parse error, or any other exception yields an empty instance with all versions 0
     * instead of failing.
     */
    private static ProxyDebugDefaults loadBakedDefaults(ServerLevel level) {
        try {
            return level.getServer().getResourceManager()
                .getResource(ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "proxy_debug_defaults.snbt"))
                .map(resource -> {
                    // try-with-resources closes the stream even when parsing throws.
                    try (InputStream stream = resource.open()) {
                        // TagParser takes text, so the bytes are decoded as UTF-8 first.
                        return load(TagParser.parseTag(new String(stream.readAllBytes(), StandardCharsets.UTF_8)));
                    } catch (IOException | CommandSyntaxException exception) {
                        ZenneRelMod.LOGGER.error("Could not load baked proxy debug defaults", exception);
                        return new ProxyDebugDefaults();
                    }
                })
                .orElseGet(ProxyDebugDefaults::new);
        } catch (Exception exception) {
            ZenneRelMod.LOGGER.error("Could not access baked proxy debug defaults", exception);
            return new ProxyDebugDefaults();
        }
    }

    /**
     * Missing keys read as 0, false or empty, so an empty tag runs every migration step below, in
     * this order. The order matters: the ark rebase adds the lateral shift that isNearArkFrame and
     * rotateOffsetForProxy subtract, so it has to precede the ark steps that use them.
     */
    public static ProxyDebugDefaults load(CompoundTag tag) {
        ProxyDebugDefaults data = new ProxyDebugDefaults();
        data.bakedArkDefaultsVersion = tag.getInt("BakedArkDefaultsVersion");
        data.bakedTechGlassDefaultsVersion = tag.getInt("BakedTechGlassDefaultsVersion");
        data.bakedFactoryDoor1DefaultsVersion = tag.getInt("BakedFactoryDoor1DefaultsVersion");
        data.bakedSecurityDoor1DefaultsVersion = tag.getInt("BakedSecurityDoor1DefaultsVersion");
        data.statefulProxyProfileRotationVersion = tag.getInt("StatefulProxyProfileRotationVersion");
        CompoundTag profilesTag = tag.getCompound("Profiles");
        for (String key : profilesTag.getAllKeys()) {
            // ProfileSnapshot.load may return null; such entries are dropped instead of stored.
            MultiblockProxyBlockEntity.ProfileSnapshot snapshot = MultiblockProxyBlockEntity.ProfileSnapshot.load(profilesTag.getCompound(key));
            if (snapshot != null) {
                data.profiles.put(key, snapshot);
            }
        }
        // getList with TAG_STRING yields an empty list when the key is absent, so tags without
        // this list load with an empty set.
        ListTag removedTag = tag.getList("RemovedProxies", Tag.TAG_STRING);
        for (int index = 0; index < removedTag.size(); index++) {
            data.removedProxies.add(removedTag.getString(index));
        }
        ListTag removedProfilesTag = tag.getList("RemovedProfiles", Tag.TAG_STRING);
        for (int index = 0; index < removedProfilesTag.size(); index++) {
            data.removedProfiles.add(removedProfilesTag.getString(index));
        }
        // Entries under the RemovedArkProfiles name are merged into removedProfiles; save() writes
        // only RemovedProfiles, so this list is gone after the next save.
        ListTag legacyRemovedProfilesTag = tag.getList("RemovedArkProfiles", Tag.TAG_STRING);
        for (int index = 0; index < legacyRemovedProfilesTag.size(); index++) {
            data.removedProfiles.add(legacyRemovedProfilesTag.getString(index));
        }
        ListTag addedTag = tag.getList("AddedProxies", Tag.TAG_STRING);
        for (int index = 0; index < addedTag.size(); index++) {
            data.addedProxies.add(addedTag.getString(index));
        }
        ListTag arkBaseTag = tag.getList("ArkBaseProxies", Tag.TAG_STRING);
        for (int index = 0; index < arkBaseTag.size(); index++) {
            data.arkBaseProxies.add(arkBaseTag.getString(index));
        }
        // Fills in the other three facings for non-ark added keys; ark keys are left to the
        // ark-specific steps that follow.
        data.expandAddedProxies();
        // A missing flag reads as false, so a tag without it gets its ark keys shifted once, and
        // save() then writes the flag as true.
        if (!tag.getBoolean("ArkAnchorAtFrameCorner")) {
            data.rebaseArkProxyKeys();
        }
        // Each gate compares a stored marker with a value save() writes, so a step runs only when
        // the stored marker is lower.
        if (tag.getInt("ArkMainBlockAnchorVersion") < 3) {
            data.migrateArkMainBlockAnchor();
        }

        if (tag.getInt("ArkAddedProxyRotationVersion") < 5) {
            data.normalizeArkAddedProxyRotations();
        }
        if (tag.getInt("ArkAddedProxyProfileStateVersion") < 5) {
            data.migrateArkAddedProxyProfileStates();
        }
        if (tag.getInt("ArkCopyOpenAddedProxiesToClosedVersion") < 1) {
            data.copyArkOpenAddedProfilesToClosed();
        }
        if (tag.getInt("ArkProxyCleanupVersion") < 4) {
            data.removeLegacyArkDepthProxies();
        }
        // This marker is read into a field rather than only from the tag, because the migration
        // sets the field and save() writes the field back.
        if (data.statefulProxyProfileRotationVersion < 1) {
            data.migrateStatefulProxyProfileRotations();
        }
        return data;
    }

    /**
     * Overload taking a registry provider so the method reference in get() fits the saved-data
     * loader shape; the provider is not used.
     */
    public static ProxyDebugDefaults load(CompoundTag tag, HolderLookup.Provider registries) {
        return load(tag);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag profilesTag = new CompoundTag();
        for (Map.Entry<String, MultiblockProxyBlockEntity.ProfileSnapshot> entry : profiles.entrySet()) {
            profilesTag.put(entry.getKey(), entry.getValue().save());
        }
        tag.put("Profiles", profilesTag);
        ListTag removedTag = new ListTag();
        for (String key : removedProxies) {
            removedTag.add(StringTag.valueOf(key));
        }
        tag.put("RemovedProxies", removedTag);
        ListTag removedProfilesTag = new ListTag();
        for (String key : removedProfiles) {
            removedProfilesTag.add(StringTag.valueOf(key));
        }
        tag.put("RemovedProfiles", removedProfilesTag);

        ListTag addedTag = new ListTag();
        for (String key : addedProxies) {
            addedTag.add(StringTag.valueOf(key));
        }
        tag.put("AddedProxies", addedTag);
        ListTag arkBaseTag = new ListTag();
        for (String key : arkBaseProxies) {
            arkBaseTag.add(StringTag.valueOf(key));
        }
        tag.put("ArkBaseProxies", arkBaseTag);
        // Written as true so the ark key shift in load() runs at most once for this data.
        tag.putBoolean("ArkAnchorAtFrameCorner", true);
        tag.putInt("ArkMainBlockAnchorVersion", 3);

        tag.putInt("ArkAddedProxyRotationVersion", 5);
        tag.putInt("ArkAddedProxyProfileStateVersion", 5);
        tag.putInt("ArkCopyOpenAddedProxiesToClosedVersion", 1);
        tag.putInt("ArkProxyCleanupVersion", 7);
        tag.putInt("BakedArkDefaultsVersion", this.bakedArkDefaultsVersion);
        tag.putInt("BakedTechGlassDefaultsVersion", this.bakedTechGlassDefaultsVersion);
        tag.putInt("BakedFactoryDoor1DefaultsVersion", this.bakedFactoryDoor1DefaultsVersion);
        tag.putInt("BakedSecurityDoor1DefaultsVersion", this.bakedSecurityDoor1DefaultsVersion);
        tag.putInt("StatefulProxyProfileRotationVersion", this.statefulProxyProfileRotationVersion);
        return tag;
    }

    /**
     * Replaces every ark_ entry in the profile map and the three key sets with the bundled ones
     * and clears the whole ark base set, so edits made in the world under that prefix are lost
     * while other prefixes stay. Example: a stored version of 4 against the constant 5 triggers
     * this once; the field then becomes 5 and later get() calls return early.
     */
    private void applyBakedArkDefaultsIfNeeded(ServerLevel level) {
        if (this.bakedArkDefaultsVersion >= BAKED_ARK_DEFAULTS_VERSION) {
            return;
        }

        // The resource is read again here because an existing save holds no copy of the bundled
        // data.
        ProxyDebugDefaults baked = loadBakedDefaults(level);
        this.profiles.keySet().removeIf(key -> key.startsWith("ark_"));
        this.addedProxies.removeIf(key -> key.startsWith("ark_"));
        this.removedProxies.removeIf(key -> key.startsWith("ark_"));
        this.removedProfiles.removeIf(key -> key.startsWith("ark_"));
        // Cleared without a prefix filter; saveArkBaseProxy only records proxies for which
        // isType("ark") holds.
        this.arkBaseProxies.clear();
        baked.profiles.forEach((key, profile) -> {
            if (key.startsWith("ark_")) {
                this.profiles.put(key, profile);
            }
        });
        baked.addedProxies.stream().filter(key -> key.startsWith("ark_")).forEach(this.addedProxies::add);
        baked.removedProxies.stream().filter(key -> key.startsWith("ark_")).forEach(this.removedProxies::add);
        baked.removedProfiles.stream().filter(key -> key.startsWith("ark_")).forEach(this.removedProfiles::add);
        baked.arkBaseProxies.stream().filter(key -> key.startsWith("ark_")).forEach(this.arkBaseProxies::add);
        this.bakedArkDefaultsVersion = BAKED_ARK_DEFAULTS_VERSION;
        this.setDirty();
    }

    /**
     * Same replace-by-prefix step for keys starting with tech_door_glass_, covering profiles and
     * the added and removed proxy sets.
     */
    private void applyBakedTechGlassDefaultsIfNeeded(ServerLevel level) {
        if (this.bakedTechGlassDefaultsVersion >= BAKED_TECH_GLASS_DEFAULTS_VERSION) {
            return;
        }

        ProxyDebugDefaults baked = loadBakedDefaults(level);
        String prefix = "tech_door_glass_";
        this.profiles.keySet().removeIf(key -> key.startsWith(prefix));
        this.addedProxies.removeIf(key -> key.startsWith(prefix));
        this.removedProxies.removeIf(key -> key.startsWith(prefix));
        baked.profiles.forEach((key, profile) -> {
            if (key.startsWith(prefix)) {
                this.profiles.put(key, profile);
            }
        });
        baked.addedProxies.stream().filter(key -> key.startsWith(prefix)).forEach(this.addedProxies::add);
        baked.removedProxies.stream().filter(key -> key.startsWith(prefix)).forEach(this.removedProxies::add);
        this.bakedTechGlassDefaultsVersion = BAKED_TECH_GLASS_DEFAULTS_VERSION;
        this.setDirty();
    }

    /**
     * Same replace-by-prefix step for keys starting with factory_door1_, including removed
     * profiles.
     */
    private void applyBakedFactoryDoor1DefaultsIfNeeded(ServerLevel level) {
        if (this.bakedFactoryDoor1DefaultsVersion >= BAKED_FACTORY_DOOR1_DEFAULTS_VERSION) {
            return;
        }

        ProxyDebugDefaults baked = loadBakedDefaults(level);
        String prefix = "factory_door1_";
        this.profiles.keySet().removeIf(key -> key.startsWith(prefix));
        this.addedProxies.removeIf(key -> key.startsWith(prefix));
        this.removedProxies.removeIf(key -> key.startsWith(prefix));
        this.removedProfiles.removeIf(key -> key.startsWith(prefix));
        baked.profiles.forEach((key, profile) -> {
            if (key.startsWith(prefix)) {
                this.profiles.put(key, profile);
            }
        });
        baked.addedProxies.stream().filter(key -> key.startsWith(prefix)).forEach(this.addedProxies::add);
        baked.removedProxies.stream().filter(key -> key.startsWith(prefix)).forEach(this.removedProxies::add);
        baked.removedProfiles.stream().filter(key -> key.startsWith(prefix)).forEach(this.removedProfiles::add);
        this.bakedFactoryDoor1DefaultsVersion = BAKED_FACTORY_DOOR1_DEFAULTS_VERSION;
        this.setDirty();
    }

    /**
     * Same replace-by-prefix step for keys starting with security_door1_, including removed
     * profiles.
     */
    private void applyBakedSecurityDoor1DefaultsIfNeeded(ServerLevel level) {
        if (this.bakedSecurityDoor1DefaultsVersion >= BAKED_SECURITY_DOOR1_DEFAULTS_VERSION) {
            return;
        }

        ProxyDebugDefaults baked = loadBakedDefaults(level);
        String prefix = "security_door1_";
        this.profiles.keySet().removeIf(key -> key.startsWith(prefix));
        this.addedProxies.removeIf(key -> key.startsWith(prefix));
        this.removedProxies.removeIf(key -> key.startsWith(prefix));
        this.removedProfiles.removeIf(key -> key.startsWith(prefix));
        baked.profiles.forEach((key, profile) -> {
            if (key.startsWith(prefix)) {
                this.profiles.put(key, profile);
            }
        });
        baked.addedProxies.stream().filter(key -> key.startsWith(prefix)).forEach(this.addedProxies::add);
        baked.removedProxies.stream().filter(key -> key.startsWith(prefix)).forEach(this.removedProxies::add);
        baked.removedProfiles.stream().filter(key -> key.startsWith(prefix)).forEach(this.removedProfiles::add);
        this.bakedSecurityDoor1DefaultsVersion = BAKED_SECURITY_DOOR1_DEFAULTS_VERSION;
        this.setDirty();
    }


    /**
     * A key this set added is forgotten in all four facings. Any other key is recorded as a
     * removed built-in. Only the current facing's profiles are affected, but both state profiles
     * are dropped.
     */
    public void removeProxy(MultiblockProxyBlockEntity proxy) {
        String proxyKey = proxyKey(proxy);
        // Set.remove returns false when the key was not an added proxy, so that branch records a
        // built-in removal; on true the current facing's key is already gone and the loop clears
        // the other facings.
        if (!this.addedProxies.remove(proxyKey)) {
            this.removedProxies.add(proxyKey);
        } else {
            // A missing or vertical controller facing falls back to north as the rotation source,
            // the rule every four-facing method here uses.
            Direction sourceFacing = Direction.byName(proxy.getControllerFacingName());
            if (sourceFacing == null || !sourceFacing.getAxis().isHorizontal()) {
                sourceFacing = Direction.NORTH;
            }
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                // Example for a non-ark type facing north at offset (1,0,0): the east key is built
                // from (0,0,1), which rotateOffset gives for one quarter turn.
                BlockPos offset = rotateOffsetForProxy(proxy.getProxyType(), proxy.getLocalOffset(), sourceFacing, facing);
                this.addedProxies.remove(proxyKey(proxy.getProxyType(), facing.getName(), offset));
            }
        }
        this.profiles.remove(proxyKey + "_closed");
        this.profiles.remove(proxyKey + "_open");
        this.setDirty();
    }

    /**
     * For stateful types only the chosen state's profile is dropped and marked removed, in all
     * four facings, and the proxy stays; ark_open_control and an empty type fall back to removing
     * the whole proxy.
     */
    public void removeProxy(MultiblockProxyBlockEntity proxy, boolean open) {
        if (isStatefulProfileProxy(proxy.getProxyType())) {
            Direction sourceFacing = Direction.byName(proxy.getControllerFacingName());
            if (sourceFacing == null || !sourceFacing.getAxis().isHorizontal()) {
                sourceFacing = Direction.NORTH;
            }
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                BlockPos offset = rotateOffsetForProxy(proxy.getProxyType(), proxy.getLocalOffset(), sourceFacing, facing);
                String profileKey = proxyKey(proxy.getProxyType(), facing.getName(), offset) + (open ? "_open" : "_closed");
                // The mark makes applyProfiles disable that state even if a profile for the key is
                // stored again later.
                this.removedProfiles.add(profileKey);
                this.profiles.remove(profileKey);
            }
            this.setDirty();
            return;
        }

        this.removeProxy(proxy);
    }

    /**
     * Registers the proxy in all four facings and clears any built-in removal mark for each, so a
     * re-added built-in position is no longer reported removed. No profile is stored here;
     * saveProfile does that.
     */
    public void addProxy(MultiblockProxyBlockEntity proxy) {
        Direction sourceFacing = Direction.byName(proxy.getControllerFacingName());
        if (sourceFacing == null || !sourceFacing.getAxis().isHorizontal()) {
            sourceFacing = Direction.NORTH;
        }
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            BlockPos offset = rotateOffsetForProxy(proxy.getProxyType(), proxy.getLocalOffset(), sourceFacing, facing);
            String proxyKey = proxyKey(proxy.getProxyType(), facing.getName(), offset);
            this.addedProxies.add(proxyKey);
            this.removedProxies.remove(proxyKey);
        }
        this.setDirty();
    }

    /**
     * Recovers offsets by parsing keys that start with type_facing_. Example: type "door", facing
     * "south" and key "door_south_1_-2_3" give (1,-2,3). The trailing underscore keeps type ark
     * from matching ark_open_control keys, and the list follows HashSet order, not insertion
     * order.
     */
    public List<BlockPos> getAddedProxyOffsets(String proxyType, String facing) {
        String prefix = proxyType + "_" + facing + "_";
        List<BlockPos> offsets = new ArrayList<>();
        for (String proxyKey : this.addedProxies) {
            if (!proxyKey.startsWith(prefix)) {
                continue;
            }
            // Splitting on underscores keeps minus signs, so "-2" parses as a negative coordinate;
            // anything other than three parts is skipped.
            String[] coordinates = proxyKey.substring(prefix.length()).split("_");
            if (coordinates.length != 3) {
                continue;
            }
            try {
                offsets.add(new BlockPos(Integer.parseInt(coordinates[0]), Integer.parseInt(coordinates[1]), Integer.parseInt(coordinates[2])));
            } catch (NumberFormatException ignored) {
            }
        }
        return offsets;
    }

    /**
     * Call before a series of saveArkBaseProxy calls; it wipes the previous capture for every
     * facing.
     */
    public void beginArkBaseProxyCapture() {
        this.arkBaseProxies.clear();
        this.setDirty();
    }

    /**
     * Non-ark proxies are ignored without marking the data dirty. Each ark proxy is stored in all
     * four facings through the ark-specific offset mapping.
     */
    public void saveArkBaseProxy(MultiblockProxyBlockEntity proxy) {
        if (!proxy.isType("ark")) {
            return;
        }

        Direction sourceFacing = Direction.byName(proxy.getControllerFacingName());
        if (sourceFacing == null || !sourceFacing.getAxis().isHorizontal()) {
            sourceFacing = Direction.NORTH;
        }

        for (Direction facing : Direction.Plane.HORIZONTAL) {
            BlockPos offset = rotateOffsetForProxy(proxy.getProxyType(), proxy.getLocalOffset(), sourceFacing, facing);
            this.arkBaseProxies.add(proxyKey(proxy.getProxyType(), facing.getName(), offset));
        }
        this.setDirty();
    }

    /**
     * Same parsing as getAddedProxyOffsets, fixed to the ark_ prefix and reading the base capture
     * set.
     */
    public List<BlockPos> getArkBaseProxyOffsets(String facing) {
        String prefix = "ark_" + facing + "_";
        List<BlockPos> offsets = new ArrayList<>();
        for (String proxyKey : this.arkBaseProxies) {
            if (!proxyKey.startsWith(prefix)) {
                continue;
            }
            String[] coordinates = proxyKey.substring(prefix.length()).split("_");
            if (coordinates.length != 3) {
                continue;
            }
            try {
                offsets.add(new BlockPos(Integer.parseInt(coordinates[0]), Integer.parseInt(coordinates[1]), Integer.parseInt(coordinates[2])));
            } catch (NumberFormatException ignored) {
            }
        }
        return offsets;
    }

    /**
     * Empty after beginArkBaseProxyCapture until saveArkBaseProxy records an ark proxy.
     */
    public boolean hasArkBaseProxies() {
        return !this.arkBaseProxies.isEmpty();
    }

    /**
     * Clears only the given facing's built-in removal mark; other facings stay removed. The data
     * is marked dirty only when a mark existed.
     */
    public void restoreProxy(String proxyType, String facing, BlockPos localOffset) {
        if (this.removedProxies.remove(proxyKey(proxyType, facing, localOffset))) {
            this.setDirty();
        }
    }

    /**
     * For stateful types the facing string is the rotation source, falling back to north, and the
     * state's removal mark is cleared in all four facings.
     */
    public void restoreProxy(String proxyType, String facing, BlockPos localOffset, boolean open) {
        if (isStatefulProfileProxy(proxyType)) {
            Direction sourceFacing = Direction.byName(facing);
            if (sourceFacing == null || !sourceFacing.getAxis().isHorizontal()) {
                sourceFacing = Direction.NORTH;
            }
            boolean changed = false;
            for (Direction targetFacing : Direction.Plane.HORIZONTAL) {
                BlockPos offset = rotateOffsetForProxy(proxyType, localOffset, sourceFacing, targetFacing);
                // The |= operator still evaluates the remove call on every pass, so all four
                // facings are cleared and changed ends true if any of them had a mark.
                changed |= this.removedProfiles.remove(proxyKey(proxyType, targetFacing.getName(), offset) + (open ? "_open" : "_closed"));
            }
            if (changed) {
                this.setDirty();
            }
            return;
        }

        this.restoreProxy(proxyType, facing, localOffset);
    }

    /**
     * Checks only the built-in removal set; an added proxy that was removed has just left
     * addedProxies and is not reported here.
     */
    public boolean isProxyRemoved(MultiblockProxyBlockEntity proxy) {
        return this.removedProxies.contains(proxyKey(proxy));
    }

    public boolean isProxyRemoved(String proxyType, String facing, BlockPos localOffset) {
        return this.removedProxies.contains(proxyKey(proxyType, facing, localOffset));
    }

    public boolean isArkProfileRemoved(String facing, BlockPos localOffset, boolean open) {
        return this.isProfileRemoved("ark", facing, localOffset, open);
    }

    /**
     * Example: type "ark", facing "north", offset (8,3,-1) and open true check for
     * "ark_north_8_3_-1_open".
     */
    public boolean isProfileRemoved(String proxyType, String facing, BlockPos localOffset, boolean open) {
        return this.removedProfiles.contains(proxyKey(proxyType, facing, localOffset) + (open ? "_open" : "_closed"));
    }

    /**
     * Stores the proxy's exported profile for one state. Only the current key is written when the
     * type is not stateful and the proxy was not added, or when the facing is missing or vertical.
     * Otherwise the snapshot is rotated into all four facings, and an added proxy is also
     * registered as added in each facing with its removal mark cleared.
     */
    public void saveProfile(MultiblockProxyBlockEntity proxy, boolean open) {
        Direction sourceFacing = Direction.byName(proxy.getControllerFacingName());
        boolean addedProxy = this.addedProxies.contains(proxyKey(proxy));
        if ((!shouldRotateProfileForAllFacings(proxy) && !addedProxy) || sourceFacing == null || !sourceFacing.getAxis().isHorizontal()) {
            this.profiles.put(key(proxy, open), proxy.getExportProfileSnapshot(open));
        } else {
            // Exported once and rotated per facing, so every facing's box derives from the same
            // source snapshot.
            MultiblockProxyBlockEntity.ProfileSnapshot snapshot = proxy.getExportProfileSnapshot(open);
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                BlockPos offset = rotateOffsetForProxy(proxy.getProxyType(), proxy.getLocalOffset(), sourceFacing, facing);
                String rotatedKey = proxyKey(proxy.getProxyType(), facing.getName(), offset);
                if (addedProxy) {
                    this.addedProxies.add(rotatedKey);
                    this.removedProxies.remove(rotatedKey);
                }
                // rotatedKey plus the state suffix matches what key() builds, so applyProfiles
                // finds this entry when a proxy sits in that facing.
                this.profiles.put(rotatedKey + "_" + (open ? "open" : "closed"), rotateSnapshotForProxy(proxy.getProxyType(), snapshot, sourceFacing, facing));
            }
        }
        this.setDirty();
    }

    private static boolean shouldRotateProfileForAllFacings(MultiblockProxyBlockEntity proxy) {
        return isStatefulProfileProxyType(proxy.getProxyType());
    }

    /**
     * Every non-empty type except ark_open_control counts as stateful, ark included; stateful
     * types get per-state removal and restoration across all facings and rotated profile saves.
     */
    public static boolean isStatefulProfileProxyType(String proxyType) {
        return !proxyType.isEmpty() && !proxyType.equals("ark_open_control");
    }

    private static boolean isStatefulProfileProxy(String proxyType) {
        return isStatefulProfileProxyType(proxyType);
    }

    /**
     * Writes the current data as SNBT text to the loader's config directory, replacing any earlier
     * file. An empty registry provider is passed because save() does not read it, and a write
     * failure is only logged.
     */
    public void export() {
        Path exportPath = FMLPaths.CONFIGDIR.get().resolve("g3project_doors_reborn_proxy_debug_defaults.snbt");
        try {
            // createDirectories succeeds without change when the directory already exists.
            Files.createDirectories(exportPath.getParent());
            Files.writeString(
                exportPath,
                this.save(new CompoundTag(), HolderLookup.Provider.create(Stream.empty())).toString(),
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
            );
        } catch (IOException exception) {
            ZenneRelMod.LOGGER.warn("Could not export proxy debug defaults", exception);
        }
    }

    /**
     * Pushes stored profiles onto a proxy for both states. For stateful types a removed state gets
     * a disabled copy, or a disabled full-block default when nothing is stored. A closed profile
     * stored as disabled is switched back on for built-in proxies but stays disabled for added
     * ones.
     */
    public void applyProfiles(MultiblockProxyBlockEntity proxy) {
        MultiblockProxyBlockEntity.ProfileSnapshot closed = this.profiles.get(key(proxy, false));
        MultiblockProxyBlockEntity.ProfileSnapshot open = this.profiles.get(key(proxy, true));
        boolean closedRemoved = isStatefulProfileProxy(proxy.getProxyType()) && this.isProfileRemoved(
            proxy.getProxyType(), proxy.getControllerFacingName(), proxy.getLocalOffset(), false
        );
        if (closedRemoved) {
            closed = disabledProfile(closed);
        } else if (isStatefulProfileProxy(proxy.getProxyType()) && closed != null && !closed.enabled() && !this.addedProxies.contains(proxyKey(proxy))) {
            closed = enabledProfile(closed);
        }
        if (isStatefulProfileProxy(proxy.getProxyType()) && this.isProfileRemoved(proxy.getProxyType(), proxy.getControllerFacingName(), proxy.getLocalOffset(), true)) {
            open = disabledProfile(open);
        }
        if (closed != null) {
            proxy.applyProfileSnapshot(false, closed);
        }
        if (open != null) {
            proxy.applyProfileSnapshot(true, open);
        } else if (closed != null && proxy.isType("ark") && this.addedProxies.contains(proxyKey(proxy))) {
            proxy.applyProfileSnapshot(true, closed);
            this.profiles.put(key(proxy, true), closed);
            this.setDirty();
        }
    }

    /**
     * Each quarter turn maps (x, z) to (-z, x), and the turn count is the clockwise distance
     * between the facings. Example: north to east is one turn, so (1, y, 0) becomes (0, y, 1);
     * east to north is floorMod(-1, 4) = 3 turns. Y never changes.
     */
    private static BlockPos rotateOffset(BlockPos offset, Direction from, Direction to) {
        int turns = Math.floorMod(horizontalIndex(to) - horizontalIndex(from), 4);
        int x = offset.getX();
        int z = offset.getZ();
        for (int index = 0; index < turns; index++) {
            int nextX = -z;
            z = x;
            x = nextX;
        }
        return new BlockPos(x, offset.getY(), z);
    }

    /**
     * Ark offsets go through a lateral and depth pair instead of a rotation about the origin:
     * lateral is the coordinate along the frame minus 6, depth the signed coordinate across it.
     * Example: north (8,3,-1) gives lateral 2 and depth 1, which become (8,3,1) for south, (1,3,8)
     * for east and (-1,3,8) for west; mapping east (1,3,8) back to north gives (8,3,-1) again.
     */
    private static BlockPos rotateOffsetForProxy(String proxyType, BlockPos offset, Direction from, Direction to) {
        if (!proxyType.equals("ark")) {
            return rotateOffset(offset, from, to);
        }

        int lateral;
        int depth;
        switch (from) {
            case NORTH -> {
                lateral = offset.getX() - 6;
                depth = -offset.getZ();
            }
            case SOUTH -> {
                lateral = offset.getX() - 6;
                depth = offset.getZ();
            }
            case EAST -> {
                lateral = offset.getZ() - 6;
                depth = offset.getX();
            }
            case WEST -> {
                lateral = offset.getZ() - 6;
                depth = -offset.getX();
            }
            default -> {
                return offset;
            }
        }

        return switch (to) {
            case NORTH -> new BlockPos(lateral + 6, offset.getY(), -depth);
            case SOUTH -> new BlockPos(lateral + 6, offset.getY(), depth);
            case EAST -> new BlockPos(depth, offset.getY(), lateral + 6);
            case WEST -> new BlockPos(-depth, offset.getY(), lateral + 6);
            default -> offset;
        };
    }

    /**
     * Rotates a box inside the unit block by quarter turns about its center: each turn sets x to 1
     * minus the old z and z to the old x, swapping min and max on the flipped axis so min stays
     * below max. Example: x 0..1 with z 0..0.25 becomes x 0.75..1 with z 0..1 after one turn.
     * Flags and the y range are copied.
     */
    private static MultiblockProxyBlockEntity.ProfileSnapshot rotateSnapshot(MultiblockProxyBlockEntity.ProfileSnapshot snapshot, Direction from, Direction to) {
        int turns = Math.floorMod(horizontalIndex(to) - horizontalIndex(from), 4);
        double minX = snapshot.minX();
        double minZ = snapshot.minZ();
        double maxX = snapshot.maxX();
        double maxZ = snapshot.maxZ();
        for (int index = 0; index < turns; index++) {
            double nextMinX = 1.0 - maxZ;
            double nextMaxX = 1.0 - minZ;
            minZ = minX;
            maxZ = maxX;
            minX = nextMinX;
            maxX = nextMaxX;
        }
        return new MultiblockProxyBlockEntity.ProfileSnapshot(
            snapshot.enabled(), snapshot.hasShape(), snapshot.passable(), minX, snapshot.minY(), minZ, maxX, snapshot.maxY(), maxZ
        );
    }

    /**
     * Maps all four x/z corners and takes their bounds, because the ark mapping can mirror an axis
     * and swap which corner is the minimum. min starts from the mapped (minX, minZ) corner and max
     * is a separate copy of it, so the loop can widen both.
     */
    private static MultiblockProxyBlockEntity.ProfileSnapshot rotateArkSnapshot(MultiblockProxyBlockEntity.ProfileSnapshot snapshot, Direction from, Direction to) {
        double[] min = rotateArkPoint(snapshot.minX(), snapshot.minZ(), from, to);
        double[] max = min.clone();
        for (double x : new double[]{snapshot.minX(), snapshot.maxX()}) {
            for (double z : new double[]{snapshot.minZ(), snapshot.maxZ()}) {
                double[] point = rotateArkPoint(x, z, from, to);
                min[0] = Math.min(min[0], point[0]);
                min[1] = Math.min(min[1], point[1]);
                max[0] = Math.max(max[0], point[0]);
                max[1] = Math.max(max[1], point[1]);
            }
        }
        return new MultiblockProxyBlockEntity.ProfileSnapshot(
            snapshot.enabled(), snapshot.hasShape(), snapshot.passable(), min[0], snapshot.minY(), min[1], max[0], snapshot.maxY(), max[1]
        );
    }

    /**
     * Point form of the ark mapping inside one block: lateral is the coordinate along the frame,
     * and depth is 1 minus z or x on the north and west sides. Example: from north, (0.2, 0.9)
     * gives lateral 0.2 and depth 0.1, which map to (0.2, 0.1) south, (0.1, 0.2) east and (0.9,
     * 0.2) west. A vertical target leaves the point unchanged.
     */
    private static double[] rotateArkPoint(double x, double z, Direction from, Direction to) {
        double lateral = switch (from) {
            case NORTH, SOUTH -> x;
            case EAST, WEST -> z;
            default -> x;
        };
        double depth = switch (from) {
            case NORTH -> 1.0 - z;
            case SOUTH -> z;
            case EAST -> x;
            case WEST -> 1.0 - x;
            default -> z;
        };
        return switch (to) {
            case NORTH -> new double[]{lateral, 1.0 - depth};
            case SOUTH -> new double[]{lateral, depth};
            case EAST -> new double[]{depth, lateral};
            case WEST -> new double[]{1.0 - depth, lateral};
            default -> new double[]{x, z};
        };
    }

    /**
     * Only the exact type ark uses the ark mapping; every other type, ark_open_control included,
     * uses the plain rotation.
     */
    private static MultiblockProxyBlockEntity.ProfileSnapshot rotateSnapshotForProxy(String proxyType, MultiblockProxyBlockEntity.ProfileSnapshot snapshot, Direction from, Direction to) {
        return proxyType.equals("ark") ? rotateArkSnapshot(snapshot, from, to) : rotateSnapshot(snapshot, from, to);
    }

    /**
     * Clockwise order starting at north; vertical directions count as north.
     */
    private static int horizontalIndex(Direction direction) {
        return switch (direction) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    /**
     * Applies rebaseArkKey to every key set and to the profile map; the map is rebuilt through a
     * temporary copy because its keys change. Non-ark keys pass through unchanged.
     */
    private void rebaseArkProxyKeys() {
        rebaseArkKeySet(this.addedProxies);

        rebaseArkKeySet(this.removedProxies);
        rebaseArkKeySet(this.removedProfiles);
        Map<String, MultiblockProxyBlockEntity.ProfileSnapshot> rebasedProfiles = new HashMap<>();
        for (Map.Entry<String, MultiblockProxyBlockEntity.ProfileSnapshot> entry : this.profiles.entrySet()) {
            rebasedProfiles.put(rebaseArkKey(entry.getKey()), entry.getValue());
        }
        this.profiles.clear();
        this.profiles.putAll(rebasedProfiles);
    }

    /**
     * Drops added ark keys that isOutsideArkProxyEnvelope rejects; other added keys stay.
     */
    private void removeLegacyArkDepthProxies() {
        this.addedProxies.removeIf(ProxyDebugDefaults::isOutsideArkProxyEnvelope);
    }

    /**
     * Moves ark profiles and removal marks to their rebased key when ArkDoorManager reports the
     * offset as a legacy centered default offset and not as a current default offset, then drops
     * added ark keys that isInvalidArkAddedProxyKey rejects. Changes are collected first and
     * applied after each loop, so no collection is altered while it is iterated.
     */
    private void migrateArkMainBlockAnchor() {
        Map<String, MultiblockProxyBlockEntity.ProfileSnapshot> migratedProfiles = new HashMap<>();
        Set<String> oldProfileKeys = new HashSet<>();
        for (Map.Entry<String, MultiblockProxyBlockEntity.ProfileSnapshot> entry : this.profiles.entrySet()) {
            String migratedKey = migrateLegacyArkDefaultKey(entry.getKey());
            if (migratedKey != null) {
                // putIfAbsent here and below keeps an entry already stored at the new key, so it
                // wins over a moved one.
                migratedProfiles.putIfAbsent(migratedKey, entry.getValue());
                oldProfileKeys.add(entry.getKey());
            }
        }
        oldProfileKeys.forEach(this.profiles::remove);
        migratedProfiles.forEach(this.profiles::putIfAbsent);

        Set<String> migratedRemovedProfiles = new HashSet<>();
        Set<String> oldRemovedProfileKeys = new HashSet<>();
        for (String key : this.removedProfiles) {
            String migratedKey = migrateLegacyArkDefaultKey(key);
            if (migratedKey != null) {
                migratedRemovedProfiles.add(migratedKey);
                oldRemovedProfileKeys.add(key);
            }
        }
        this.removedProfiles.removeAll(oldRemovedProfileKeys);
        this.removedProfiles.addAll(migratedRemovedProfiles);
        this.addedProxies.removeIf(this::isInvalidArkAddedProxyKey);
        this.setDirty();
    }

    /**
     * Returns null for keys that stay put: non-ark or unparsable keys, keys at a current default
     * offset, and keys not at a legacy centered default offset. The move goes through
     * rebaseArkKey, so a state suffix is kept.
     */
    private String migrateLegacyArkDefaultKey(String key) {
        ArkProxyKey parsed = ArkProxyKey.parse(key);
        if (parsed == null || !parsed.proxyType().equals("ark")) {
            return null;
        }
        if (ArkDoorManager.isDefaultProxyOffset(parsed.facing(), parsed.offset())
            || !ArkDoorManager.isLegacyCenteredDefaultProxyOffset(parsed.facing(), parsed.offset())) {
            return null;
        }
        return rebaseArkKey(key);
    }

    /**
     * True when the parsed ark offset is a default offset under either the current or the legacy
     * centered check.
     */
    private boolean isArkDefaultFootprintKey(String key) {
        ArkProxyKey parsed = ArkProxyKey.parse(key);
        return parsed != null && parsed.proxyType().equals("ark")
            && (ArkDoorManager.isDefaultProxyOffset(parsed.facing(), parsed.offset())
                || ArkDoorManager.isLegacyCenteredDefaultProxyOffset(parsed.facing(), parsed.offset()));
    }

    /**
     * Non-ark and unparsable keys are never reported invalid, so the removeIf using this leaves
     * them alone. An ark key is invalid at a default footprint position or outside the range
     * isNearArkFrame accepts.
     */
    private boolean isInvalidArkAddedProxyKey(String key) {
        ArkProxyKey parsed = ArkProxyKey.parse(key);
        if (parsed == null || !parsed.proxyType().equals("ark")) {
            return false;
        }
        return isArkDefaultFootprintKey(key) || !isNearArkFrame(parsed.facing(), parsed.offset());
    }

    /**
     * Uses the same lateral and depth split as rotateOffsetForProxy and accepts lateral -7..7, y
     * -1..12 and depth -1..2. Example: north (8,3,-1) gives lateral 2 and depth 1 and passes;
     * north (20,3,-1) gives lateral 14 and fails. Vertical facings never pass.
     */
    private static boolean isNearArkFrame(Direction facing, BlockPos offset) {
        int lateral;
        int depth;
        switch (facing) {
            case NORTH -> {
                lateral = offset.getX() - 6;
                depth = -offset.getZ();
            }
            case SOUTH -> {
                lateral = offset.getX() - 6;
                depth = offset.getZ();
            }
            case EAST -> {
                lateral = offset.getZ() - 6;
                depth = offset.getX();
            }
            case WEST -> {
                lateral = offset.getZ() - 6;
                depth = -offset.getX();
            }
            default -> {
                return false;
            }
        }

        return lateral >= -7
            && lateral <= 7
            && offset.getY() >= -1
            && offset.getY() <= 12
            && depth >= -1
            && depth <= 2;
    }

    /**
     * Parsed form of a key whose type has no underscore: type, facing, x, y, z and an optional
     * sixth state part that is ignored. Types containing underscores produce extra parts, so a key
     * beginning ark_open_control_ fails the part count or the facing check.
     */
    private record ArkProxyKey(String proxyType, Direction facing, BlockPos offset) {
        private static ArkProxyKey parse(String key) {
            String[] parts = key.split("_");
            if (parts.length != 5 && parts.length != 6) {
                return null;
            }
            // Direction.byName returns null for an unknown name, which becomes a null result here.
            Direction facing = Direction.byName(parts[1]);
            if (facing == null || !facing.getAxis().isHorizontal()) {
                return null;
            }
            try {
                return new ArkProxyKey(
                    parts[0],
                    facing,
                    new BlockPos(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]))
                );
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
    }

    private void removeLegacyArkAddedProxies() {
        this.addedProxies.removeIf(key -> key.startsWith("ark_"));
    }

    private void clearCorruptArkProxyData() {
        this.addedProxies.removeIf(key -> key.startsWith("ark_"));
        this.profiles.keySet().removeIf(key -> key.startsWith("ark_"));
        this.removedProfiles.removeIf(key -> key.startsWith("ark_"));
        this.setDirty();
    }

    /**
     * Checks the offset against a fixed box per facing: y 0..11 and, for north, x 0..12 with z
     * -2..0. Example: "ark_north_13_4_-1" is outside because x exceeds 12. Non-ark keys, unknown
     * facings and bad numbers return false, so removeIf keeps them.
     */
    private static boolean isOutsideArkProxyEnvelope(String key) {
        String[] parts = key.split("_");
        if ((parts.length != 5 && parts.length != 6) || !parts[0].equals("ark")) {
            return false;
        }
        try {
            int x = Integer.parseInt(parts[2]);
            int y = Integer.parseInt(parts[3]);
            int z = Integer.parseInt(parts[4]);
            if (y < 0 || y > 11) {
                return true;
            }
            return switch (parts[1]) {
                case "north" -> x < 0 || x > 12 || z < -2 || z > 0;
                case "south" -> x < 0 || x > 12 || z < 0 || z > 2;
                case "east" -> x < 0 || x > 2 || z < 0 || z > 12;
                case "west" -> x < -2 || x > 0 || z < 0 || z > 12;
                default -> false;
            };
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Rebuilds the set through a copy because keys cannot be swapped while iterating; two old keys
     * that map to the same new key collapse into one.
     */
    private static void rebaseArkKeySet(Set<String> keys) {
        Set<String> rebased = new HashSet<>();
        for (String key : keys) {
            rebased.add(rebaseArkKey(key));
        }
        keys.clear();
        keys.addAll(rebased);
    }

    /**
     * Shifts an ark key's lateral coordinate by 6: x for north and south, z for east and west,
     * keeping y, depth and any state suffix. Example: "ark_north_2_3_-1_open" becomes
     * "ark_north_8_3_-1_open", and "ark_east_1_0_-3" becomes "ark_east_1_0_3". Other keys come
     * back unchanged.
     */
    private static String rebaseArkKey(String key) {
        String[] parts = key.split("_");
        if ((parts.length != 5 && parts.length != 6) || !parts[0].equals("ark")) {
            return key;
        }
        Direction facing = Direction.byName(parts[1]);
        if (facing == null || !facing.getAxis().isHorizontal()) {
            return key;
        }
        try {
            int x = Integer.parseInt(parts[2]);
            int y = Integer.parseInt(parts[3]);
            int z = Integer.parseInt(parts[4]);
            if (facing.getAxis() == Direction.Axis.Z) {
                x += 6;
            } else {
                z += 6;
            }
            return "ark_" + facing.getName() + "_" + x + "_" + y + "_" + z + (parts.length == 6 ? "_" + parts[5] : "");
        } catch (NumberFormatException ignored) {
            return key;
        }
    }

    /**
     * Copies each shaped profile of a non-ark stateful type into the other facings, rotated by
     * rotateSnapshotForProxy, unless the target already holds a shaped profile. The source facing
     * maps onto its own key, which already has a shape, so it is skipped. Copies go into a
     * separate map merged after the loop; when two sources target one key, whichever is iterated
     * last wins.
     */
    private void migrateStatefulProxyProfileRotations() {
        Map<String, MultiblockProxyBlockEntity.ProfileSnapshot> migrated = new HashMap<>();
        for (Map.Entry<String, MultiblockProxyBlockEntity.ProfileSnapshot> entry : this.profiles.entrySet()) {
            StatefulProfileKey source = parseStatefulProfileKey(entry.getKey());
            MultiblockProxyBlockEntity.ProfileSnapshot snapshot = entry.getValue();
            if (source == null || !snapshot.hasShape()) {
                continue;
            }
            Direction sourceFacing = Direction.byName(source.facing());
            if (sourceFacing == null || !sourceFacing.getAxis().isHorizontal()) {
                continue;
            }

            for (Direction targetFacing : Direction.Plane.HORIZONTAL) {
                BlockPos targetOffset = rotateOffsetForProxy(source.proxyType(), source.offset(), sourceFacing, targetFacing);
                String targetKey = proxyKey(source.proxyType(), targetFacing.getName(), targetOffset) + "_" + source.state();
                MultiblockProxyBlockEntity.ProfileSnapshot existing = this.profiles.get(targetKey);
                if (existing != null && existing.hasShape()) {
                    continue;
                }
                migrated.put(targetKey, rotateSnapshotForProxy(source.proxyType(), snapshot, sourceFacing, targetFacing));
            }
        }

        if (!migrated.isEmpty()) {
            this.profiles.putAll(migrated);
        }
        this.statefulProxyProfileRotationVersion = 1;
        this.setDirty();
    }

    /**
     * Splits off the state suffix, then takes the first facing in Direction.Plane.HORIZONTAL order
     * whose marker occurs in the key and uses everything before it as the type, so types may
     * contain underscores. Example: "door_south_0_1_2_open" gives type door, facing south, offset
     * (0,1,2) and state open. Ark and ark_open_control keys, and keys lacking a suffix or marker,
     * give null.
     */
    private static StatefulProfileKey parseStatefulProfileKey(String key) {
        String state;
        String baseKey;
        if (key.endsWith("_closed")) {
            state = "closed";
            baseKey = key.substring(0, key.length() - "_closed".length());
        } else if (key.endsWith("_open")) {
            state = "open";
            baseKey = key.substring(0, key.length() - "_open".length());
        } else {
            return null;
        }

        for (Direction facing : Direction.Plane.HORIZONTAL) {
            String marker = "_" + facing.getName() + "_";
            int facingIndex = baseKey.indexOf(marker);
            if (facingIndex < 0) {
                continue;
            }

            String proxyType = baseKey.substring(0, facingIndex);
            if (!isStatefulProfileProxyType(proxyType) || proxyType.equals("ark")) {
                return null;
            }

            String[] coordinates = baseKey.substring(facingIndex + marker.length()).split("_");
            if (coordinates.length != 3) {
                return null;
            }
            try {
                return new StatefulProfileKey(
                    proxyType,
                    facing.getName(),
                    new BlockPos(Integer.parseInt(coordinates[0]), Integer.parseInt(coordinates[1]), Integer.parseInt(coordinates[2])),
                    state
                );
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Facing and state stay the strings found in the key; callers convert the facing themselves.
     */
    private record StatefulProfileKey(String proxyType, String facing, BlockPos offset, String state) {
    }

    /**
     * Makes every non-ark added key present in all four facings by rotating its offset. It
     * iterates an immutable copy because it adds to the live set. Ark keys stop at their facing
     * marker without expansion and are left as they are here.
     */
    private void expandAddedProxies() {
        for (String proxyKey : Set.copyOf(this.addedProxies)) {
            for (Direction sourceFacing : Direction.Plane.HORIZONTAL) {
                String marker = "_" + sourceFacing.getName() + "_";
                int facingIndex = proxyKey.indexOf(marker);
                if (facingIndex < 0) {
                    continue;
                }

                String proxyType = proxyKey.substring(0, facingIndex);
                if (proxyType.equals("ark")) {
                    break;
                }
                String[] coordinates = proxyKey.substring(facingIndex + marker.length()).split("_");
                if (coordinates.length != 3) {
                    continue;
                }
                try {
                    BlockPos sourceOffset = new BlockPos(Integer.parseInt(coordinates[0]), Integer.parseInt(coordinates[1]), Integer.parseInt(coordinates[2]));
                    for (Direction facing : Direction.Plane.HORIZONTAL) {
                        this.addedProxies.add(proxyKey(proxyType, facing.getName(), rotateOffsetForProxy(proxyType, sourceOffset, sourceFacing, facing)));
                    }
                    break;
                } catch (NumberFormatException ignored) {
                    break;
                }
            }
        }
    }

    /**
     * Regenerates every added ark proxy from one source facing. The parsed ark keys are collected
     * and the source keys' profiles saved; then all ark_ added keys and the profiles of the parsed
     * ones are deleted, and each source key is written back in all four facings with profiles
     * rotated by rotateArkSnapshot. Keys that appear only in other facings are not rebuilt.
     */
    private void normalizeArkAddedProxyRotations() {
        List<ArkProxyKey> arkKeys = this.addedProxies.stream()
            .map(ArkProxyKey::parse)
            .filter(parsed -> parsed != null && parsed.proxyType().equals("ark"))
            .toList();
        // With no ark keys the method returns before touching anything and without marking the
        // data dirty.
        if (arkKeys.isEmpty()) {
            return;
        }

        // Use the South set as the rotation source when present, otherwise the first facing found.
        Direction sourceFacing = arkKeys.stream().anyMatch(arkKey -> arkKey.facing() == Direction.SOUTH)
            ? Direction.SOUTH
            : arkKeys.get(0).facing();
        List<ArkProxyKey> sourceKeys = arkKeys.stream()
            .filter(arkKey -> arkKey.facing() == sourceFacing)
            .toList();
        Set<String> oldArkKeys = new HashSet<>();
        for (ArkProxyKey key : arkKeys) {
            oldArkKeys.add(proxyKey(key.proxyType(), key.facing().getName(), key.offset()));
        }
        // Profiles are copied out first because the deletions below would remove them before they
        // could be rotated.
        Map<String, MultiblockProxyBlockEntity.ProfileSnapshot> sourceProfiles = new HashMap<>();
        for (ArkProxyKey key : sourceKeys) {
            String sourceKey = proxyKey(key.proxyType(), key.facing().getName(), key.offset());
            for (String state : List.of("closed", "open")) {
                MultiblockProxyBlockEntity.ProfileSnapshot snapshot = this.profiles.get(sourceKey + "_" + state);
                if (snapshot != null) {
                    sourceProfiles.put(sourceKey + "_" + state, snapshot);
                }
            }
        }

        this.addedProxies.removeIf(key -> key.startsWith("ark_"));
        this.profiles.keySet().removeIf(key -> isProfileForAddedArkProxy(key, oldArkKeys));
        for (ArkProxyKey source : sourceKeys) {
            String sourceKey = proxyKey(source.proxyType(), source.facing().getName(), source.offset());
            for (Direction targetFacing : Direction.Plane.HORIZONTAL) {
                BlockPos targetOffset = rotateOffsetForProxy(source.proxyType(), source.offset(), sourceFacing, targetFacing);
                String targetKey = proxyKey(source.proxyType(), targetFacing.getName(), targetOffset);
                this.addedProxies.add(targetKey);
                for (String state : List.of("closed", "open")) {
                    MultiblockProxyBlockEntity.ProfileSnapshot snapshot = sourceProfiles.get(sourceKey + "_" + state);
                    if (snapshot != null) {
                        this.profiles.put(targetKey + "_" + state, rotateArkSnapshot(snapshot, sourceFacing, targetFacing));
                    }
                }
            }
        }
        this.setDirty();
    }

    /**
     * Strips a _closed or _open suffix and checks the rest against the key set. Example:
     * "ark_north_8_3_-1_open" matches when "ark_north_8_3_-1" is in the set; a key with neither
     * suffix never matches.
     */
    private static boolean isProfileForAddedArkProxy(String profileKey, Set<String> addedKeys) {
        return profileKey.endsWith("_closed")
            ? addedKeys.contains(profileKey.substring(0, profileKey.length() - "_closed".length()))
            : profileKey.endsWith("_open")
                && addedKeys.contains(profileKey.substring(0, profileKey.length() - "_open".length()));
    }

    /**
     * For each added ark proxy with a profile in only one state, creates the other state as a
     * disabled copy. Proxies with both states or none are left alone. Only the profile map
     * changes, so iterating the added set is not disturbed.
     */
    private void migrateArkAddedProxyProfileStates() {
        for (String proxyKey : this.addedProxies) {
            if (!proxyKey.startsWith("ark_")) {
                continue;
            }

            MultiblockProxyBlockEntity.ProfileSnapshot closed = this.profiles.get(proxyKey + "_closed");
            MultiblockProxyBlockEntity.ProfileSnapshot open = this.profiles.get(proxyKey + "_open");
            if (open != null && closed == null) {
                this.profiles.put(proxyKey + "_closed", disabledProfile(open));
            } else if (closed != null && open == null) {
                this.profiles.put(proxyKey + "_open", disabledProfile(closed));
            }
        }
        this.setDirty();
    }

    /**
     * Copies shape, passability and box with enabled forced to true; null gives a shapeless,
     * non-passable full-block box.
     */
    private static MultiblockProxyBlockEntity.ProfileSnapshot enabledProfile(MultiblockProxyBlockEntity.ProfileSnapshot snapshot) {
        if (snapshot == null) {
            return new MultiblockProxyBlockEntity.ProfileSnapshot(true, false, false, 0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
        }
        return new MultiblockProxyBlockEntity.ProfileSnapshot(
            true,
            snapshot.hasShape(),
            snapshot.passable(),
            snapshot.minX(),
            snapshot.minY(),
            snapshot.minZ(),
            snapshot.maxX(),
            snapshot.maxY(),
            snapshot.maxZ()
        );
    }

    /**
     * Same copy with enabled forced to false; null gives a shapeless, non-passable full-block box
     * that is disabled.
     */
    private static MultiblockProxyBlockEntity.ProfileSnapshot disabledProfile(MultiblockProxyBlockEntity.ProfileSnapshot snapshot) {
        if (snapshot == null) {
            return new MultiblockProxyBlockEntity.ProfileSnapshot(false, false, false, 0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
        }
        return new MultiblockProxyBlockEntity.ProfileSnapshot(
            false,
            snapshot.hasShape(),
            snapshot.passable(),
            snapshot.minX(),
            snapshot.minY(),
            snapshot.minZ(),
            snapshot.maxX(),
            snapshot.maxY(),
            snapshot.maxZ()
        );
    }

    /**
     * For added ark proxies, an existing open profile replaces the closed one, overwriting any
     * closed profile already stored.
     */
    private void copyArkOpenAddedProfilesToClosed() {
        for (String proxyKey : this.addedProxies) {
            if (!proxyKey.startsWith("ark_")) {
                continue;
            }
            MultiblockProxyBlockEntity.ProfileSnapshot open = this.profiles.get(proxyKey + "_open");
            if (open != null) {
                this.profiles.put(proxyKey + "_closed", open);
            }
        }
        this.setDirty();
    }

    /**
     * Key of the proxy in its current controller facing.
     */
    private static String proxyKey(MultiblockProxyBlockEntity proxy) {
        return proxyKey(proxy.getProxyType(), proxy.getControllerFacingName(), proxy.getLocalOffset());
    }

    /**
     * Format type_facing_x_y_z, for example "ark_north_8_3_-1"; the parsers in this class read it
     * back by splitting on underscores.
     */
    private static String proxyKey(String proxyType, String facing, BlockPos localOffset) {
        return proxyType + "_" + facing + "_" + localOffset.getX() + "_" + localOffset.getY() + "_" + localOffset.getZ();
    }

    /**
     * Appends _open or _closed, the suffix that profile entries and removal marks use.
     */
    private static String key(MultiblockProxyBlockEntity proxy, boolean open) {
        return proxyKey(proxy) + "_" + (open ? "open" : "closed");
    }
}
