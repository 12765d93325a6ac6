// Substituto da API Bukkit: org.bukkit.Sound. O RenvoVan so procura sons pelo nome (Sons.java); o
// substituto traz so os que os testes tocam, com os nomes da 1.21.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING, ENTITY_PLAYER_LEVELUP, ENTITY_ARROW_SHOOT, ENTITY_ENDER_PEARL_THROW
}
