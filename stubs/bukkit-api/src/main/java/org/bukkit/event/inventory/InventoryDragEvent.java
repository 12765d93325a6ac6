// Substituto da API Bukkit: org.bukkit.event.inventory.InventoryDragEvent (arrastar itens pela janela).
package org.bukkit.event.inventory;

import java.util.Map;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {

    private static final HandlerList handlers = new HandlerList();

    /**
     * Cursors, button and slot map are dropped here; Bukkit keeps all of them.
     */
    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right,
                              Map<Integer, ItemStack> slots) {
        super(what);
    }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
