// Substituto da API Bukkit: org.bukkit.attribute.Attributable (entidades vivas).
package org.bukkit.attribute;

public interface Attributable {

    AttributeInstance getAttribute(Attribute attribute);
}
