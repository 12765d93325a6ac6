// Substituto da API Bukkit: org.bukkit.event.inventory.InventoryAction.
package org.bukkit.event.inventory;

public enum InventoryAction {
    PICKUP_ALL
}
