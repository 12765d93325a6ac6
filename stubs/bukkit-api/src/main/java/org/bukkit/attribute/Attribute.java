// Substituto da API Bukkit: org.bukkit.attribute.Attribute, so com a escala (Npcs.setEscala).
package org.bukkit.attribute;

public enum Attribute {
    SCALE
}
