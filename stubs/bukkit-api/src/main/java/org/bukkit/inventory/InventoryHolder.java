// Substituto da API Bukkit: org.bukkit.inventory.InventoryHolder (o dono de um inventario).
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
