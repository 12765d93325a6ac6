// Substituto da API Bukkit: org.bukkit.event.player.PlayerEditBookEvent (o jogador conclui/assina um livro).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList handlers = new HandlerList();
    private final BookMeta previousBookMeta;
    private final BookMeta newBookMeta;
    private final boolean isSigning;
    private boolean cancel;

    /**
     * The slot is ignored and the new meta is fixed, unlike Bukkit, which keeps the slot and has
     * setNewBookMeta.
     */
    public PlayerEditBookEvent(Player who, int slot, BookMeta previousBookMeta, BookMeta newBookMeta,
                               boolean isSigning) {
        super(who);
        this.previousBookMeta = previousBookMeta;
        this.newBookMeta = newBookMeta;
        this.isSigning = isSigning;
    }

    public BookMeta getPreviousBookMeta() { return previousBookMeta.clone(); }

    public BookMeta getNewBookMeta() { return newBookMeta.clone(); }

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
