// Servidor substituto: um ArmorStand (hologramas e NPCs de estatua da plataforma).
package com.renvovan.servidor;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

public final class Estatua extends EntidadeViva implements ArmorStand {

    boolean visivel = true;
    boolean pequena;
    boolean marcador;
    boolean base = true;
    boolean bracos;

    Estatua(Mundo mundo, Location local) {
        super(mundo, EntityType.ARMOR_STAND, local, UUID.randomUUID());
    }

    @Override
    public void setVisible(boolean visible) { this.visivel = visible; }

    @Override
    public void setSmall(boolean small) { this.pequena = small; }

    @Override
    public void setMarker(boolean marker) { this.marcador = marker; }

    @Override
    public void setBasePlate(boolean basePlate) { this.base = basePlate; }

    @Override
    public void setArms(boolean arms) { this.bracos = arms; }

    @Override
    public void setHelmet(ItemStack item) { getEquipment().setHelmet(item); }
}
