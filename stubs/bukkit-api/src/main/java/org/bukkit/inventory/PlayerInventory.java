// Substituto da API Bukkit: org.bukkit.inventory.PlayerInventory (o inventario do jogador).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    int getHeldItemSlot();

    @Override
    HumanEntity getHolder();
}
