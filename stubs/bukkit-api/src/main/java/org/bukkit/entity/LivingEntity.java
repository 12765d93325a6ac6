// Substituto da API Bukkit: org.bukkit.entity.LivingEntity.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.inventory.EntityEquipment;

public interface LivingEntity extends Entity, Attributable {

    Location getEyeLocation();

    EntityEquipment getEquipment();

    void setCollidable(boolean collidable);

    void setCanPickupItems(boolean pickup);

    void setAI(boolean ai);

    void setRemoveWhenFarAway(boolean remove);
}
