// Substituto da API Bukkit: org.bukkit.Sound. O RenvoVan so procura sons pelo nome (Sons.java),
// entao o substituto nao traz nenhum.
package org.bukkit;

public enum Sound {
}
