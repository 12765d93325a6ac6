// Substituto da API Bukkit: org.bukkit.entity.ArmorStand (os NPCs e hologramas da plataforma).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ArmorStand extends LivingEntity {

    void setVisible(boolean visible);

    void setSmall(boolean small);

    void setMarker(boolean marker);

    void setBasePlate(boolean basePlate);

    void setArms(boolean arms);

    @Deprecated
    void setHelmet(ItemStack item);
}
