// Substituto da API Bukkit: org.bukkit.event.player.PlayerTeleportEvent; o RenvoVan so usa a enum TeleportCause.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerTeleportEvent extends PlayerEvent {

    private static final HandlerList handlers = new HandlerList();

    /**
     * From, to and cause are dropped; Bukkit keeps them.
     */
    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player);
    }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }

    public enum TeleportCause {
        PLUGIN
    }
}
