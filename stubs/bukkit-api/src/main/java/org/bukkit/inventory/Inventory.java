// Substituto da API Bukkit: org.bukkit.inventory.Inventory, implementado pelo servidor substituto.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {

    int getSize();

    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    void remove(ItemStack item);

    ItemStack[] getContents();

    InventoryHolder getHolder();

    /** Paper: o dono, sem copiar o estado do bloco quando {@code useSnapshot} e falso. */
    InventoryHolder getHolder(boolean useSnapshot);
}
