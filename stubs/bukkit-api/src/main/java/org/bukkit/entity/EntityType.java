// Substituto da API Bukkit: org.bukkit.entity.EntityType, so com os tipos que o RenvoVan cria.
package org.bukkit.entity;

public enum EntityType {
    ARMOR_STAND, PLAYER, VILLAGER
}
