// Substituto da API Bukkit: org.bukkit.inventory.meta.SkullMeta (dono da cabeca).
package org.bukkit.inventory.meta;

public interface SkullMeta extends ItemMeta {

    @Deprecated
    boolean setOwner(String owner);
}
