// Servidor substituto: a janela que um jogador tem aberta (InventoryView): o inventario de cima e o dele.
package com.renvovan.servidor;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class Janela implements InventoryView {

    private final Inventario cima;
    private final Jogador jogador;
    private final String titulo;
    /** O item que o jogador pegou com o clique. */
    private ItemStack cursor;

    Janela(Inventario cima, Jogador jogador, String titulo) {
        this.cima = cima;
        this.jogador = jogador;
        this.titulo = titulo;
    }

    @Override
    public Inventory getTopInventory() { return cima; }

    @Override
    public HumanEntity getPlayer() { return jogador; }

    /**
     * Slot bruto: primeiro os de cima; depois os do jogador, com o inventario principal (slots 9 a 35)
     * antes da barra (0 a 8), como no jogo.
     */
    @Override
    public ItemStack getItem(int slot) {
        if (slot < 0) {
            return null;
        }
        if (slot < cima.getSize()) {
            return cima.getItem(slot);
        }
        int doJogador = slot - cima.getSize();
        if (doJogador >= 36) {
            return null;
        }
        return jogador.getInventory().getItem(doJogador < 27 ? doJogador + 9 : doJogador - 27);
    }

    /** Tira o item do slot (o clique que o plugin nao cancelou leva o item para o cursor). */
    void tirar(int slot) {
        if (slot < cima.getSize()) {
            cima.setItem(slot, null);
        } else {
            int doJogador = slot - cima.getSize();
            jogador.getInventory().setItem(doJogador < 27 ? doJogador + 9 : doJogador - 27, null);
        }
    }

    @Override
    public String getTitle() { return titulo; }

    /**
     * The cursor item is only kept in this field, whereas a real server also sends it to the
     * player's client.
     */
    @Override
    public void setCursor(ItemStack item) { this.cursor = item; }
}
