// Substituto da API Bukkit: org.bukkit.Material, so com os materiais que o RenvoVan usa
// (pelo nome da constante ou por texto nos menus).
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, GRASS_BLOCK,
    ANVIL, ARROW, BOOK, CAULDRON, EMERALD_BLOCK, GOLD_INGOT, NAME_TAG, NETHER_STAR, PAPER,
    PLAYER_HEAD, REDSTONE_BLOCK, WRITABLE_BOOK, WRITTEN_BOOK,
    GRAY_DYE, LIGHT_BLUE_DYE, LIME_DYE, RED_DYE, YELLOW_DYE,
    LIME_WOOL, RED_WOOL, GHAST_SPAWN_EGG, PIG_SPAWN_EGG,
    CYAN_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIGHT_BLUE_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE;

    public static Material getMaterial(String name) {
        try {
            return name == null ? null : valueOf(name);
        } catch (IllegalArgumentException naoExiste) {
            return null;
        }
    }

    /**
     * Unlike Bukkit, which also drops non-word characters, this stub keeps them, so stone! gives
     * null here.
     */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String limpo = name.trim();
        if (limpo.toLowerCase(Locale.ROOT).startsWith(NamespacedKey.MINECRAFT + ":")) {
            limpo = limpo.substring(NamespacedKey.MINECRAFT.length() + 1);
        }
        return getMaterial(limpo.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_"));
    }
}
