// Substituto da API Bukkit: org.bukkit.inventory.InventoryView (a janela aberta; interface desde a 1.21).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {

    Inventory getTopInventory();

    HumanEntity getPlayer();

    /** O item no slot bruto (primeiro os de cima, depois os do jogador). */
    ItemStack getItem(int slot);

    String getTitle();

    void setCursor(ItemStack item);
}
