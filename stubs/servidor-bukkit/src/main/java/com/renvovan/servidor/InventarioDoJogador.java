// Servidor substituto: o inventario do jogador (36 slots; a mao e o slot 0 da barra).
package com.renvovan.servidor;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class InventarioDoJogador extends Inventario implements PlayerInventory {

    private final Jogador jogador;
    private int mao;

    InventarioDoJogador(Jogador jogador) {
        // There are only 36 slots, so armour and off-hand slots are absent; Bukkit's player
        // inventory has 41.
        super(jogador, 36, "Inventory");
        this.jogador = jogador;
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(mao);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    /** O cliente mostra o item que o servidor pos na mao. */
    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(mao, item);
        ItemStack agora = getItem(mao);
        jogador.mostrar("na mão: " + (agora == null ? "nada" : descrever(agora)));
    }

    @Override
    public int getHeldItemSlot() { return mao; }

    @Override
    public HumanEntity getHolder() { return jogador; }
}
