// Substituto da API Bukkit: org.bukkit.event.player.PlayerItemHeldEvent (troca do slot da mao).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList handlers = new HandlerList();
    private boolean cancel;

    /**
     * Both slots are ignored; Bukkit keeps them for getPreviousSlot and getNewSlot.
     */
    public PlayerItemHeldEvent(Player player, int previous, int current) {
        super(player);
    }

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
