// Substituto da API Bukkit: org.bukkit.inventory.ItemStack (material, quantidade e ItemMeta).
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private short durability;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public void setType(Material type) { this.type = type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    @Deprecated
    public void setDurability(short durability) { this.durability = durability; }

    /** Uma copia do meta (o servidor cria um novo quando o item ainda nao tem). */
    public ItemMeta getItemMeta() {
        if (meta != null) {
            return meta.clone();
        }
        return type == null || type == Material.AIR ? null : Bukkit.getItemFactory().getItemMeta(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        // Always true here; Bukkit returns false when the meta does not fit the item's material.
        return true;
    }

    public boolean isSimilar(ItemStack outro) {
        return outro != null && (outro == this || (type == outro.type && durability == outro.durability
                && Objects.equals(meta, outro.meta)));
    }

    @Override
    public boolean equals(Object outro) {
        return outro instanceof ItemStack item && item.amount == amount && isSimilar(item);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, durability, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copia = (ItemStack) super.clone();
            copia.meta = meta == null ? null : meta.clone();
            return copia;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
