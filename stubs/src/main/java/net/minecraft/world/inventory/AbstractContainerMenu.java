// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A menu without item slots: data slots, button clicks and validity only. */
public abstract class AbstractContainerMenu {
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<ContainerData> dataSources = new ArrayList<>();
    private final List<Integer> dataIndices = new ArrayList<>();
    private final List<Integer> remoteData = new ArrayList<>();
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            dataSources.add(data);
            dataIndices.add(i);
            remoteData.add(0);
        }
    }

    /** Number of data slots added with addDataSlots. */
    public int getDataSlotCount() {
        return dataSources.size();
    }

    /** Current value of data slot {@code id} (stand-in helper for the host). */
    public int getData(int id) {
        return dataSources.get(id).get(dataIndices.get(id));
    }

    /** Client side: a data slot value arrived from the server. */
    public void setData(int id, int value) {
        dataSources.get(id).set(dataIndices.get(id), value);
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    /** Sends the data slots that changed since the last send. */
    public void broadcastChanges() {
        for (int i = 0; i < dataSources.size(); i++) {
            int value = getData(i);
            if (remoteData.get(i) != value) {
                remoteData.set(i, value);
                if (synchronizer != null) synchronizer.sendDataChange(this, i, value);
            }
        }
    }

    /** Sends every data slot. */
    public void broadcastFullState() {
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        for (int i = 0; i < dataSources.size(); i++) {
            int value = getData(i);
            remoteData.set(i, value);
            if (synchronizer != null) synchronizer.sendDataChange(this, i, value);
        }
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public void removed(Player player) {
    }
}
