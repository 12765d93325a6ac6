// Substituto da API Bukkit: org.bukkit.inventory.ItemFactory (o servidor cria o ItemMeta de cada material).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {

    ItemMeta getItemMeta(Material material);
}
