// Substituto da API Bukkit: org.bukkit.event.inventory.InventoryInteractEvent (clique ou arraste; cancelavel).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {

    private Event.Result result = Event.Result.DEFAULT;

    public InventoryInteractEvent(InventoryView transaction) {
        super(transaction);
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    public void setResult(Event.Result newResult) {
        this.result = newResult;
    }

    @Override
    public boolean isCancelled() {
        return result == Event.Result.DENY;
    }

    @Override
    public void setCancelled(boolean toCancel) {
        result = toCancel ? Event.Result.DENY : Event.Result.ALLOW;
    }
}
