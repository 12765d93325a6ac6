// Substituto da API Bukkit: org.bukkit.event.inventory.InventoryClickEvent (clique num slot da janela).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {

    private static final HandlerList handlers = new HandlerList();
    private final int rawSlot;

    /**
     * Slot type, click and action are dropped, unlike Bukkit's getSlotType, getClick and
     * getAction.
     */
    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click,
                               InventoryAction action) {
        super(view);
        this.rawSlot = slot;
    }

    public int getRawSlot() { return rawSlot; }

    /** O item no slot clicado. */
    public ItemStack getCurrentItem() {
        return getView().getItem(rawSlot);
    }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
