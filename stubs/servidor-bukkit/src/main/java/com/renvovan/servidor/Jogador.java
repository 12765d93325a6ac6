// Servidor substituto: um jogador conectado. O que ele recebe (chat, barra de acao, inventarios abertos,
// item na mao) e impresso com o nome dele na frente, no lugar da tela do cliente.
package com.renvovan.servidor;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;

public final class Jogador extends EntidadeViva implements Player {

    private final ServidorBukkit servidor;
    private final String nome;
    private final boolean op;
    private final Map<String, Boolean> permissoes = new ConcurrentHashMap<>();
    private final InventarioDoJogador inventario = new InventarioDoJogador(this);
    private final Janela semJanela;
    private volatile Janela janela;
    private volatile boolean online = true;

    Jogador(ServidorBukkit servidor, Mundo mundo, String nome, boolean op) {
        super(mundo, EntityType.PLAYER, mundo.spawn(),
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + nome).getBytes(StandardCharsets.UTF_8)));
        this.servidor = servidor;
        this.nome = nome;
        this.op = op;
        this.semJanela = new Janela(new Inventario(this, 5, "Crafting"), this, "Crafting");
        this.janela = semJanela;
    }

    /** Imprime o que aparece na tela deste jogador. */
    void mostrar(String texto) {
        for (String linha : texto.split("\n", -1)) {
            servidor.saida().imprimir("[" + nome + "] " + linha);
        }
    }

    void sair() {
        online = false;
        janela = semJanela;
    }

    /** Para os testes: da ou tira uma permissao deste jogador. */
    public void permitir(String permissao, boolean valor) {
        permissoes.put(permissao.toLowerCase(), valor);
    }

    @Override
    public String getName() { return nome; }

    @Override
    public void sendMessage(String message) {
        mostrar(ChatColor.stripColor(message));
    }

    /** Permissao dada, ou op, ou o padrao da permissao registrada. */
    @Override
    public boolean hasPermission(String name) {
        Boolean dada = permissoes.get(name.toLowerCase());
        if (dada != null) {
            return dada;
        }
        // An op gets true for every permission not set through permitir, even one registered with
        // default FALSE or NOT_OP, which Bukkit denies to ops.
        if (op) {
            return true;
        }
        Permission registrada = servidor.getPluginManager().getPermission(name);
        return registrada != null && registrada.getDefault().getValue(false);
    }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public boolean isValid() { return online && !isDead(); }

    @Override
    public InventarioDoJogador getInventory() { return inventario; }

    @Override
    public InventoryView getOpenInventory() { return janela; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // Only this stub's own Inventario is accepted, and any other Inventory throws
        // ClassCastException. The view already open is replaced without the InventoryCloseEvent
        // that Bukkit fires first.
        Inventario cima = (Inventario) inventory;
        Janela nova = new Janela(cima, this, cima.getTitulo());
        InventoryOpenEvent evento = new InventoryOpenEvent(nova);
        servidor.getPluginManager().callEvent(evento);
        if (evento.isCancelled()) {
            return null;
        }
        janela = nova;
        mostrar("abriu o inventário \"" + ChatColor.stripColor(cima.getTitulo()) + "\" (" + cima.getSize() + " slots)");
        for (int i = 0; i < cima.getSize(); i++) {
            ItemStack item = cima.getItem(i);
            if (item != null) {
                mostrar("  " + i + ": " + Inventario.descrever(item));
            }
        }
        return nova;
    }

    @Override
    public void closeInventory() {
        Janela aberta = janela;
        // No InventoryCloseEvent is fired here, unlike Bukkit, so plugin close handlers never run
        // on closing.
        if (aberta != semJanela) {
            janela = semJanela;
            mostrar("fechou o inventário \"" + ChatColor.stripColor(aberta.getTitle()) + "\"");
        }
    }

    /** A janela de um menu que o jogador tem aberta agora, ou null. */
    Janela janelaDeMenu() {
        Janela aberta = janela;
        return aberta == semJanela ? null : aberta;
    }

    @Override
    public boolean performCommand(String command) {
        return servidor.dispatchCommand(this, command);
    }

    /**
     * This does nothing here, while Bukkit resends the whole inventory to the client.
     */
    @Override
    public void updateInventory() {
    }

    @Override
    public void updateCommands() {
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only the sound name is printed; location, volume and pitch are ignored.
        mostrar("ouviu o som " + sound.name());
    }

    @Override
    public Player.Spigot spigot() {
        return new Mensagens();
    }

    /**
     * Mensagens com componentes: o texto deles, sem cores, e o comando de cada trecho clicavel entre
     * colchetes; a barra de acao vem marcada. Fora do pacote, como no servidor de verdade: so se chega
     * nela pelo tipo Player.Spigot.
     */
    final class Mensagens extends Player.Spigot {

        @Override
        public void sendMessage(BaseComponent component) {
            mostrar(ChatColor.stripColor(BaseComponent.toLegacyText(component)) + cliques(List.of(component)));
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            if (position == ChatMessageType.ACTION_BAR) {
                mostrar("(barra de ação) " + ChatColor.stripColor(BaseComponent.toLegacyText(components)));
            } else {
                mostrar(ChatColor.stripColor(BaseComponent.toLegacyText(components)) + cliques(List.of(components)));
            }
        }

        private static String cliques(List<BaseComponent> componentes) {
            StringBuilder texto = new StringBuilder();
            for (BaseComponent c : componentes) {
                texto.append(c.getClickEvent() == null ? "" : " [clique: " + c.getClickEvent().getValue() + "]")
                        .append(c.getExtra() == null ? "" : cliques(c.getExtra()));
            }
            return texto.toString();
        }
    }
}
