// Substituto da API Bukkit: org.bukkit.event.inventory.InventoryType; so a enum SlotType e usada.
package org.bukkit.event.inventory;

public enum InventoryType {
    ;

    public enum SlotType {
        CONTAINER
    }
}
