// Substituto da API Bukkit: org.bukkit.inventory.EntityEquipment (mao e armadura de uma entidade).
package org.bukkit.inventory;

public interface EntityEquipment {

    @Deprecated
    void setItemInHand(ItemStack stack);

    @Deprecated
    ItemStack getItemInHand();

    ItemStack getHelmet();

    void setHelmet(ItemStack helmet);

    void setChestplate(ItemStack chestplate);

    void setLeggings(ItemStack leggings);

    void setBoots(ItemStack boots);
}
