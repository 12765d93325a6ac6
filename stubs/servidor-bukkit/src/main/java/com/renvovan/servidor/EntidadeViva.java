// Servidor substituto: entidade viva (aldeao dos NPCs, suporte de armadura, jogador), com equipamento.
package com.renvovan.servidor;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public class EntidadeViva extends Entidade implements LivingEntity {

    private final Equipamento equipamento = new Equipamento();
    private final Atributo escala = new Atributo();
    boolean ia = true;
    boolean colidivel = true;
    boolean pegaItens;
    boolean somePorDistancia;

    EntidadeViva(Mundo mundo, EntityType tipo, Location local, UUID id) {
        super(mundo, tipo, local, id);
    }

    @Override
    public Location getEyeLocation() {
        Location olhos = getLocation();
        return olhos.add(0, 1.62, 0);
    }

    @Override
    public EntityEquipment getEquipment() { return equipamento; }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) { return escala; }

    @Override
    public void setCollidable(boolean collidable) { this.colidivel = collidable; }

    @Override
    public void setCanPickupItems(boolean pickup) { this.pegaItens = pickup; }

    @Override
    public void setAI(boolean ai) { this.ia = ai; }

    @Override
    public void setRemoveWhenFarAway(boolean remove) { this.somePorDistancia = remove; }

    /** Mao e armadura. */
    public static final class Equipamento implements EntityEquipment {
        ItemStack mao;
        ItemStack cabeca;
        ItemStack peito;
        ItemStack pernas;
        ItemStack pes;

        @Override
        public void setItemInHand(ItemStack stack) { mao = copia(stack); }

        @Override
        public ItemStack getItemInHand() { return mao; }

        @Override
        public void setHelmet(ItemStack helmet) { cabeca = copia(helmet); }

        @Override
        public ItemStack getHelmet() { return cabeca; }

        @Override
        public void setChestplate(ItemStack chestplate) { peito = copia(chestplate); }

        @Override
        public void setLeggings(ItemStack leggings) { pernas = copia(leggings); }

        @Override
        public void setBoots(ItemStack boots) { pes = copia(boots); }

        private static ItemStack copia(ItemStack item) {
            return item == null ? null : item.clone();
        }
    }

    /** A escala (o unico atributo), 1 de partida; publica porque a plataforma a muda por reflexao. */
    public static final class Atributo implements AttributeInstance {
        private volatile double base = 1.0;

        @Override
        public double getBaseValue() { return base; }

        @Override
        public void setBaseValue(double value) { this.base = value; }
    }
}
