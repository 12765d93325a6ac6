package com.renvovan.loader.product;

import com.renvovan.platform.Inventarios;

import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * Fecha menu de produto que ficou orfao.
 *
 * A chave esta no holder do inventario de cima: o tipo que o produto criou,
 * carregado pelo classloader daquele produto. Se esse classloader nao esta
 * mais ativo, o clique/arraste e cancelado e o menu e fechado.
 */
public final class GuardaDeMenus implements Listener {

    /**
     * Only used to ask whether a holder's classloader is still active; this class never loads or
     * unloads products itself.
     */
    private final ProductManager produtos;
    /**
     * Owner of the scheduled close task, so the task runs under the loader, not under the product
     * that may already be gone.
     */
    private final Plugin loader;

    public GuardaDeMenus(ProductManager produtos, Plugin loader) {
        this.produtos = produtos;
        this.loader = loader;
    }

    /**
     * LOWEST runs before other handlers and ignoreCancelled=false still sees clicks someone else
     * cancelled, so a dead product's menu is blocked no matter what others did.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void aoClicar(InventoryClickEvent evento) {
        if (!ehMenuOrfao(evento.getView())) return;
        evento.setCancelled(true);
        fecharDepois(evento.getWhoClicked());
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void aoArrastar(InventoryDragEvent evento) {
        if (!ehMenuOrfao(evento.getView())) return;
        evento.setCancelled(true);
        fecharDepois(evento.getWhoClicked());
    }

    /**
     * Takes Object because the view type is handed to Inventarios.topo; any failure counts as not
     * orphaned, so a lookup error never cancels a click.
     */
    private boolean ehMenuOrfao(Object view) {
        try {
            Inventory topo = Inventarios.topo(view);
            if (topo == null) return false;
            InventoryHolder holder = DonoDoInventario.holder(topo);
            if (holder == null) return false;

            // The holder class was defined by the product's own loader, so its classloader
            // identifies which product built the menu.
            ClassLoader cl = holder.getClass().getClassLoader();
            // So conta se veio de um produto nosso. Menu de
            // vanilla, de outro plugin qualquer - esses ficam
            // em paz.
            return cl instanceof ProductClassLoader
                    && !produtos.classLoaderAtivo(cl);
        } catch (Throwable ignorado) {
            // Throwable, not Exception, so linkage errors from a dead product's classes also fall
            // back to leaving the event alone.
            return false;
        }
    }

    // fecha um tick depois, se o menu ainda for orfao.
    private void fecharDepois(HumanEntity quem) {
        // Only players have a menu to close; other HumanEntity kinds only get the cancel.
        if (!(quem instanceof Player jogador)) return;
        // Closing inside the click handler is not done here; the close waits for the next tick and
        // rechecks, so a menu replaced in the meantime stays open.
        Bukkit.getScheduler().runTask(loader, () -> {
            if (ehMenuOrfao(jogador.getOpenInventory())) {
                jogador.closeInventory();
            }
        });
    }
}
