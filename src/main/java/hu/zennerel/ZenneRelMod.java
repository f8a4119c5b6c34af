/*
 * Mod entry point: the loader constructs it with the mod event bus and the mod container, and the
 * constructor does all wiring in one pass. It registers the common config, then passes the mod bus
 * to each registry class and to the client listener on the client side only. Game-bus listeners
 * are registered last, some as instances and some as classes.
 */
package hu.zennerel;

import com.mojang.logging.LogUtils;

import hu.zennerel.listener.ClientListener;
import hu.zennerel.listener.DoorControllerListener;
import hu.zennerel.listener.DoorFluidProtectionListener;
import hu.zennerel.listener.DoorPrecipitationListener;
import hu.zennerel.listener.ExplosionListener;
import hu.zennerel.listener.SiloDoorPlacementListener;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModBlocks;
import hu.zennerel.registry.ModCreativeTabs;
import hu.zennerel.registry.ModMenus;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.ScheduledTaskManager;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(ZenneRelMod.MOD_ID)
public class ZenneRelMod {

    public static final String MOD_ID = "g3project_doors_reborn";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ZenneRelMod(IEventBus modBus, ModContainer modContainer) {
        // The fully qualified name keeps the loader's ModConfig type apart from the mod's own
        // ModConfig class, whose SPEC is registered here.
        modContainer.registerConfig(net.neoforged.fml.config.ModConfig.Type.COMMON, ModConfig.SPEC);
        ModBlocks.register(modBus);
        ModBlockEntities.register(modBus);
        ModCreativeTabs.register(modBus);
        ModSounds.register(modBus);
        ModMenus.register(modBus);

        // This guard keeps client-only listener code from being loaded on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientListener.register(modBus);
        }

        NeoForge.EVENT_BUS.register(new ScheduledTaskManager());
        NeoForge.EVENT_BUS.register(DoorPrecipitationListener.class);
        NeoForge.EVENT_BUS.register(new ExplosionListener());
        NeoForge.EVENT_BUS.register(new DoorFluidProtectionListener());
        NeoForge.EVENT_BUS.register(new SiloDoorPlacementListener());
        NeoForge.EVENT_BUS.register(DoorControllerListener.class);

        LOGGER.info("G3Project Doors Reborn loaded.");
    }
}
