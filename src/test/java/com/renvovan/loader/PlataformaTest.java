/*
 * Starts one server for the whole class, with a number format in the loader config, a small Vault
 * jar built by JarDeProduto in plugins, and a product named Loja. Each test then calls the
 * platform library the way product code would: currencies, number formatting, holograms, NPCs,
 * groups, matches, inventories, materials and sounds. All tests share that server, Loja, the
 * player bia and the first world. Each test therefore removes what it spawns and looks entities up
 * by an x coordinate of its own.
 */
package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvovan.platform.Economias;
import com.renvovan.platform.Grupos;
import com.renvovan.platform.Hologramas;
import com.renvovan.platform.Inventarios;
import com.renvovan.platform.Materiais;
import com.renvovan.platform.Npcs;
import com.renvovan.platform.Numeros;
import com.renvovan.platform.Partidas;
import com.renvovan.platform.Sons;
import com.renvovan.platform.StarPlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A biblioteca dos produtos, chamada como um produto a chama. Um servidor so para a classe: os NPCs e
 * hologramas guardam o listener e as tarefas do primeiro servidor em campos estaticos.
 */
class PlataformaTest {

    /**
     * This loader config section drives Numeros: letter suffixes from 1000 up, one decimal place,
     * '.' as the decimal separator and ',' for thousands.
     */
    private static final String FORMATO = "Formato de numeros:\n  Tipo: LETRA\n  Abreviar a partir de: 1000\n"
            + "  Casas decimais: 1\n  Separador decimal: '.'\n  Separador de milhar: ','\n";

    /** Um Vault de mentira: o proprio plugin e a economia registrada no ServicesManager. */
    private static final String[] VAULT = {
            "package net.milkbowl.vault.economy; public interface Economy { String currencyNamePlural();"
                    + " String format(double v); double getBalance(org.bukkit.OfflinePlayer p);"
                    + " boolean has(org.bukkit.OfflinePlayer p, double v);"
                    + " EconomyResponse depositPlayer(org.bukkit.OfflinePlayer p, double v);"
                    + " EconomyResponse withdrawPlayer(org.bukkit.OfflinePlayer p, double v); }",
            "package net.milkbowl.vault.economy; public class EconomyResponse { private final boolean ok;"
                    + " public EconomyResponse(boolean ok) { this.ok = ok; } public boolean transactionSuccess() { return ok; } }",
            """
            package vault;
            import net.milkbowl.vault.economy.*; import org.bukkit.OfflinePlayer;
            public class Vault extends org.bukkit.plugin.java.JavaPlugin implements Economy {
                private final java.util.Map<java.util.UUID, Double> saldos = new java.util.HashMap<>();
                public void onEnable() {
                    getServer().getServicesManager().register(Economy.class, this, this, org.bukkit.plugin.ServicePriority.Normal);
                }
                public String currencyNamePlural() { return "Dinheiros"; }
                public String format(double v) { return "$" + v; }
                public double getBalance(OfflinePlayer p) { return saldos.getOrDefault(p.getUniqueId(), 0.0); }
                public boolean has(OfflinePlayer p, double v) { return getBalance(p) >= v; }
                public EconomyResponse depositPlayer(OfflinePlayer p, double v) {
                    saldos.put(p.getUniqueId(), getBalance(p) + v);
                    return new EconomyResponse(true);
                }
                public EconomyResponse withdrawPlayer(OfflinePlayer p, double v) { return depositPlayer(p, -v); }
            }
            """};

    /** O produto do fim do issue: moeda, numeros, holograma, NPC que o clique alcanca e um som. */
    private static final String LOJA = """
            implements CommandExecutor {
                final Map<UUID, Double> saldos = new HashMap<>();
                public void onEnable() {
                    com.renvovan.platform.Economias.registrar(this, "Gemas", new com.renvovan.platform.Economias.Moeda() {
                        public String getId() { return "gemas"; }
                        public String getNome() { return "Gemas"; }
                        public double saldo(OfflinePlayer j) { return saldos.getOrDefault(j.getUniqueId(), 0.0); }
                        public boolean tem(OfflinePlayer j, double v) { return saldo(j) >= v; }
                        public boolean depositar(OfflinePlayer j, double v, String m) { return definir(j, saldo(j) + v); }
                        public boolean sacar(OfflinePlayer j, double v, String m) { return tem(j, v) && definir(j, saldo(j) - v); }
                        public boolean definir(OfflinePlayer j, double v) { saldos.put(j.getUniqueId(), v); return true; }
                        public String formatar(double v) { return com.renvovan.platform.Numeros.formatar(v) + " gemas"; }
                    });
                }
                public boolean onCommand(CommandSender quem, Command c, String r, String[] a) {
                    Player p = (Player) quem;
                    com.renvovan.platform.Economias.Moeda gemas = com.renvovan.platform.Economias.moeda("gemas");
                    gemas.depositar(p, 1500, "chegada");
                    boolean espada = gemas.sacar(p, 5000, "espada");
                    gemas.sacar(p, 300, "pao");
                    p.sendMessage("Saldo: " + gemas.formatar(gemas.saldo(p)) + (espada ? "" : ", espada recusada"));
                    Location l = p.getLocation().add(2, 0, 0);
                    com.renvovan.platform.Hologramas.criar(this, l.clone().add(0, 2.5, 0), List.of("&6Loja", "do ferreiro"));
                    com.renvovan.platform.Npcs.criar(this, l, EntityType.VILLAGER, "&eFerreiro").aoClicar(j -> {
                        com.renvovan.platform.Sons.tocar(j, "LEVEL_UP");
                        j.sendMessage("Ferreiro: bom dia, " + j.getName());
                    });
                    return true;
                }
            }
            """;

    /**
     * These fields are shared by every test, filled once in subir and released in parar.
     */
    private static ServidorComRenvoVan s;
    private static StarPlugin loja;
    private static Player bia;
    private static World mundo;

    @BeforeAll
    static void subir() throws Exception {
        // The Vault jar goes into plugins before startup, with its own plugin.yml. Its withdraw is
        // a negative deposit that always reports success, so refusing an overdraft must come from
        // the Economias wrapper, as the sacar of 150 against a balance of 100 checks.
        s = new ServidorComRenvoVan(Map.of("plugins/RenvoVan/config.yml", FORMATO,
                "plugins/Vault.jar", JarDeProduto.montar(Map.of("plugin.yml", "name: Vault\nversion: '1.7'\nmain: vault.Vault\n"), VAULT)));
        // LOJA starts at "implements", so Produtos.jar supplies the class header before it. Loja
        // registers the Gemas currency when enabled and answers /loja.
        assertEquals(1, s.carregar(Produtos.jar("Loja", "commands:\n  loja: {}\n", LOJA)));
        loja = s.produtos().get("Loja").getInstance();
        s.servidor.executar("join bia");
        bia = s.servidor.jogador("bia");
        mundo = Bukkit.getWorlds().get(0);
    }

    @AfterAll
    static void parar() {
        s.close();
    }

    /**
     * Runs the callable on the server's main thread and returns its value; entity, inventory and
     * sound calls go through it.
     */
    private static <T> T na(Callable<T> tarefa) throws Exception {
        return s.naPrincipal(tarefa);
    }

    /** O numero de uma entidade na lista da linha entities. */
    private static int numeroDa(String descricao) {
        // Runs the entities console command and takes the index printed before the description, so
        // "3: VILLAGER \"Ferreiro\"" gives 3. The test fails when the description is absent.
        Matcher m = Pattern.compile("(\\d+): " + Pattern.quote(descricao)).matcher(s.servidor.executar("entities"));
        assertTrue(m.find(), descricao);
        return Integer.parseInt(m.group(1));
    }

    /** Os nomes das entidades vivas em x, de cima para baixo. */
    private static List<String> nomesEm(double x) {
        List<Entity> ali = new ArrayList<>(mundo.getEntities());
        // Keeps only entities at exactly this x. In the Loja test, the NPC and its hologram stand
        // at bia's x plus 2, which gives 2.5.
        ali.removeIf(e -> e.getLocation().getX() != x);
        // Sorting by descending y puts the hologram lines first, top line first, and the NPC
        // standing below them last.
        ali.sort(Comparator.comparingDouble(e -> -e.getLocation().getY()));
        return ali.stream().map(Entity::getName).toList();
    }

    @Test
    void produtoCriaMoedaFormataNumerosEPoeHologramaENpcQueOCliqueAlcanca() {
        // Trace: deposit 1500; the 5000 withdrawal is refused since 1500 < 5000; 300 is taken,
        // leaving 1200, which the format shows as 1.2K.
        String saida = s.servidor.executar("as bia loja");
        assertTrue(saida.contains("[bia] Saldo: 1.2K gemas, espada recusada"), saida);
        assertEquals(List.of("§6Loja", "do ferreiro", "§eFerreiro"), nomesEm(2.5));

        // Clicking the villager runs its aoClicar callback: the LEVEL_UP name plays
        // ENTITY_PLAYER_LEVELUP, then the greeting is sent.
        String clique = s.servidor.executar("interact bia " + numeroDa("VILLAGER \"Ferreiro\""));
        assertTrue(clique.contains("[bia] ouviu o som ENTITY_PLAYER_LEVELUP"), clique);
        assertTrue(clique.contains("[bia] Ferreiro: bom dia, bia"), clique);
    }

    @Test
    void starPluginLePreferenciasDoLoaderEAchaOsProdutos() {
        // The product reads its NPC and hologram preferences from the loader config. An unknown
        // hologram name falls back to AUTO, and a negative distance is raised to 0. The finally
        // block puts back AUTO, AUTO and 96.
        var config = loja.getLoader().getConfig();
        config.set("npc", "citizens");
        config.set("hologram", "holografico");
        config.set("npc-distancia-visivel", -5);
        try {
            assertEquals("CITIZENS", loja.getNpcProvider());
            assertEquals("AUTO", loja.getHologramProvider());
            assertEquals(0, loja.getNpcDistanciaVisivel());
        } finally {
            config.set("npc", "AUTO");
            config.set("hologram", "AUTO");
            config.set("npc-distancia-visivel", 96);
        }
        // A Loja nao traz config.yml no jar: nada a copiar, e o config.yml do loader nao vira o padrao dela.
        loja.saveDefaultConfig();
        assertFalse(new java.io.File(loja.getDataFolder(), "config.yml").exists());
        assertNull(loja.getConfig().getString("hologram"));
        // Product lookup ignores case, so LOJA finds Loja, while Arena is not loaded on this
        // server.
        assertTrue(StarPlugin.temProduto("LOJA"));
        assertFalse(StarPlugin.temProduto("Arena"));
        assertSame(loja, StarPlugin.getPlugin(loja.getClass()));
    }

    @Test
    void economiasAlcancaOVaultPorReflexaoEOQueNaoEstaNoServidorNaoExiste() {
        // The currency id is trimmed and matched without regard to case, so " Vault " reaches the
        // Vault economy.
        Economias.Moeda vault = Economias.moeda(" Vault ");
        OfflinePlayer ana = Bukkit.getOfflinePlayer(UUID.randomUUID());
        assertEquals("Dinheiros", vault.getNome());
        // Trace: deposit 100; withdrawing 150 is refused as 100 < 150; withdrawing 40 leaves 60.
        // definir then sets 10, and formatar uses Vault's own format, giving $10.0.
        assertTrue(vault.depositar(ana, 100, "premio"));
        assertFalse(vault.sacar(ana, 150, "compra"));
        assertTrue(vault.sacar(ana, 40, "compra"));
        assertEquals(60, vault.saldo(ana));
        assertTrue(vault.definir(ana, 10));
        assertEquals("$10.0", vault.formatar(vault.saldo(ana)));
        // Ids are listed in lower case, Vault first and then the Gemas currency Loja registered;
        // economy ids of plugins not installed report as absent.
        assertEquals(List.of("vault", "gemas"), Economias.disponiveis());
        assertTrue(Economias.existe("GEMAS"));
        assertFalse(Economias.existe("yeconomy") || Economias.existe("yeconomias-cash") || Economias.existe("yplugins-cash"));
    }

    @Test
    void numerosSeguemOFormatoDoConfigDoLoader() {
        // With the loader format: 1200 gives 1.2K, and 999 stays plain below the 1000 threshold.
        // -2,560,000 gives -2.5M, cut to one decimal rather than rounded to 2.6. porExtenso and
        // comCasas use the ',' and '.' separators.
        assertEquals("1.2K", Numeros.abreviar(1200));
        assertEquals("999", Numeros.formatar(999));
        assertEquals("-2.5M", Numeros.formatar(-2_560_000));
        assertEquals("12,345.5", Numeros.porExtenso(12345.5));
        assertEquals("1,000.50", Numeros.comCasas(1000.5, 2));
        // ler accepts decimal suffixes, a doubled kk for millions and thousands separators; for
        // text it cannot read, it returns the given default.
        assertEquals(2_500_000, Numeros.ler("2.5m", 0));
        assertEquals(3_000_000, Numeros.ler("3kk", 0));
        assertEquals(1437.5, Numeros.ler("1,437.5", 0));
        assertEquals(-1, Numeros.ler("muito", -1));
    }

    @Test
    void gruposPassamALiderancaEDesfazemComUmSo() {
        // Group names ignore case and surrounding spaces, so creating " arena " again returns
        // null.
        UUID b = UUID.randomUUID(), c = UUID.randomUUID();
        Grupos.Grupo grupo = Grupos.criar("Arena", bia.getUniqueId());
        assertNull(Grupos.criar(" arena ", bia.getUniqueId()));
        Grupos.entrar(grupo, b);
        Grupos.entrar(grupo, c);
        assertSame(grupo, Grupos.de("ARENA", c));
        assertNull(Grupos.de("Duelos", c));
        assertEquals("bia", grupo.nomeDoLider());
        // online() lists only connected members; b and c are random ids with no player behind
        // them, so only bia shows.
        assertEquals(List.of(bia), grupo.online());

        // When the leader leaves, leadership passes to b. When c then leaves, b is alone and the
        // group is disbanded, so the count for arena drops to 0.
        Grupos.sair(grupo, bia.getUniqueId());
        assertTrue(grupo.lider(b));
        Grupos.sair(grupo, c);
        assertEquals(0, Grupos.quantidade("arena"));
    }

    @Test
    void partidasAvisamOOuvinteEFicamNoHistorico() {
        List<String> ouvido = new ArrayList<>();
        Partidas.ouvir(loja, new Partidas.Ouvinte() {
            @Override public void iniciou(Partidas.Partida p) { ouvido.add("iniciou " + p.getArena()); }
            @Override public void entrou(Partidas.Partida p, Partidas.Jogador j) { ouvido.add("entrou " + j.getNome() + " " + j.getEquipe()); }
            @Override public void vivo(Partidas.Partida p, Partidas.Jogador j, boolean vivo) { ouvido.add("vivo " + vivo); }
            @Override public void morte(Partidas.Partida p, Partidas.Jogador v, Partidas.Jogador a) { ouvido.add("morte " + v.getNome()); }
            @Override public void saiu(Partidas.Partida p, Partidas.Jogador j) { ouvido.add("saiu " + j.getNome()); }
            @Override public void terminou(Partidas.Partida p) { ouvido.add("terminou " + p.getVencedor()); }
        });
        // The listener receives each call in order; a null last argument is accepted when starting
        // a match.
        Partidas.Partida partida = Partidas.iniciar(loja, "Deserto", "solo", mundo, null);
        Partidas.entrar(partida, bia, "azul", "&9");
        Partidas.vivo(partida, bia, false);
        Partidas.morte(partida, bia, null);
        // Entering again with an empty team keeps azul and fires vivo true, marking bia alive
        // again.
        Partidas.entrar(partida, bia, "", "");
        assertSame(partida, Partidas.de(bia));
        Partidas.sair(partida, bia);
        assertNull(Partidas.de(bia));
        Partidas.terminar(partida, "azul");
        // A second terminar on a match already ended sends no event, so the list ends with a
        // single "terminou azul".
        Partidas.terminar(partida, "outro");
        Partidas.pararDeOuvir(loja);

        assertEquals(List.of("iniciou Deserto", "entrou bia azul", "vivo false", "morte bia", "entrou bia azul", "vivo true",
                "saiu bia", "terminou azul"), ouvido);
        // Ended matches go to history, newest first in recentes, and recentesDe finds this one by
        // bia's id with a limit of 5.
        assertSame(partida, Partidas.recentes().get(0));
        assertEquals(List.of(partida), Partidas.recentesDe(bia.getUniqueId(), 5));
        assertEquals("world", partida.getMundo());
    }

    @Test
    void inventariosLeemAJanelaAberta() throws Exception {
        Inventory bau = Bukkit.createInventory(null, 9, "Bau");
        // Opening and closing the window both run through na on the main thread.
        InventoryView janela = na(() -> bia.openInventory(bau));
        assertSame(bau, Inventarios.topo(janela));
        assertEquals("Bau", Inventarios.titulo(janela));
        assertSame(bia, Inventarios.jogador(janela));
        na(() -> { bia.closeInventory(); return null; });
    }

    @Test
    void hologramaMudaLinhasMoveVoltaPeloVigiaESai() throws Exception {
        // An empty line is shown as a single space, and &-codes turn into §-codes.
        Hologramas.Holograma holo = na(() -> Hologramas.criar(loja, new Location(mundo, 10, 70, 10), List.of("&aTopo", "", "Base")));
        assertEquals(List.of("§aTopo", " ", "Base"), nomesEm(10));
        na(() -> {
            holo.setLinhas(List.of("Um", "Dois"));
            // After the move, nothing is left at x 10; the top line stands 0.4 above the given y
            // of 70.
            holo.teleportar(new Location(mundo, 20, 70, 20));
            return null;
        });
        assertEquals(List.of(), nomesEm(10));
        assertEquals(List.of("Um", "Dois"), nomesEm(20));
        assertEquals(70.4, mundo.getEntities().stream().filter(e -> e.getName().equals("Um")).findFirst().get().getLocation().getY(), 1e-9);

        // One line's entity is removed directly, outside the hologram. After 101 ticks, both lines
        // are present again at x 20.
        na(() -> { mundo.getEntities().stream().filter(e -> e.getName().equals("Dois")).findFirst().get().remove(); return null; });
        s.servidor.passarTicks(101);
        assertEquals(List.of("Um", "Dois"), nomesEm(20));
        na(() -> { holo.remover(); return null; });
        assertEquals(List.of(), nomesEm(20));
    }

    @Test
    void npcNativoMudaNomeOlhaCresceBrilhaVesteAtendeOCliqueESai() throws Exception {
        // A null type gives a villager, as the VILLAGER lookup below shows; the statue is created
        // with bia's skin.
        Npcs.Npc guarda = na(() -> Npcs.criar(loja, new Location(mundo, 4.5, 64, 0.5), null, "Guarda"));
        Npcs.Npc estatua = na(() -> Npcs.criarJogador(loja, new Location(mundo, 30, 64, 0), "Estatua", "bia"));
        ItemStack flecha = new ItemStack(Material.ARROW), etiqueta = new ItemStack(Material.NAME_TAG);
        na(() -> {
            guarda.setNome("&cGuarda");
            guarda.olharJogadores(true, 16);
            guarda.setEscala(2.0);
            guarda.setBrilho(true, "gold");
            guarda.aoClicar(j -> j.sendMessage("Guarda: alto!"));
            // equipar fills the hand and then the helmet, so the arrow goes in the hand and the
            // name tag on the head.
            for (Npcs.Npc npc : List.of(guarda, estatua)) npc.equipar(flecha, etiqueta, null, null, null);
            return null;
        });
        LivingEntity entidade = (LivingEntity) guarda.getEntity();
        assertEquals("§cGuarda", entidade.getName());
        assertEquals(2.0, entidade.getAttribute(Attribute.SCALE).getBaseValue());
        assertTrue(entidade.isGlowing());
        // The glow colour comes from a main-scoreboard team named slglow_ plus the upper-case
        // colour, which holds the entity's UUID as an entry.
        Team brilho = Bukkit.getScoreboardManager().getMainScoreboard().getTeam("slglow_GOLD");
        assertTrue(brilho.hasEntry(entidade.getUniqueId().toString()));
        assertEquals(ChatColor.GOLD, brilho.getColor());
        EntityEquipment roupa = entidade.getEquipment();
        assertEquals(List.of(Material.ARROW, Material.NAME_TAG), List.of(roupa.getItemInHand().getType(), roupa.getHelmet().getType()));
        // The player-skin statue keeps a PLAYER_HEAD helmet even after equipar.
        assertEquals(Material.PLAYER_HEAD, ((LivingEntity) estatua.getEntity()).getEquipment().getHelmet().getType());
        // After 20 ticks the guard, with players in view within 16 blocks, has turned to yaw 90.
        s.servidor.passarTicks(20);
        assertEquals(90, entidade.getLocation().getYaw(), 1e-3);

        int n = numeroDa("VILLAGER \"Guarda\"");
        assertTrue(s.servidor.executar("interact bia " + n).contains("[bia] Guarda: alto!"));
        na(() -> { guarda.remover(); estatua.remover(); return null; });
        // remover kills the entity, and the statue at x 30 leaves nothing behind.
        assertTrue(entidade.isDead());
        assertEquals(List.of(), nomesEm(30));
    }

    @Test
    void materiaisESonsAceitamNomesNovosEAntigos() throws Exception {
        // Old names with data values, spaces and the minecraft: prefix all resolve to current
        // materials. When a name does not resolve, the given fallback is returned, as with
        // CHORUS_FLOWER here.
        assertEquals(Material.RED_WOOL, Materiais.de("WOOL:14"));
        assertEquals(Material.WRITABLE_BOOK, Materiais.de("book and quill"));
        assertEquals(Material.LIME_DYE, Materiais.de("minecraft:lime_dye"));
        assertEquals(Material.PLAYER_HEAD, Materiais.item("SKULL_ITEM:3").getType());
        assertEquals(Material.STONE, Materiais.de("CHORUS_FLOWER", Material.STONE));
        assertEquals(Material.PIG_SPAWN_EGG, Materiais.de("HOGLIN_SPAWN_EGG"));
        Locale local = Locale.getDefault();
        // Under the Turkish locale, default upper-casing turns 'i' into a dotted capital I, so
        // this checks that lookup does not depend on the default locale. The finally block
        // restores the locale.
        Locale.setDefault(Locale.forLanguageTag("tr"));
        try {
            assertEquals(Material.LIME_DYE, Materiais.de("lime dye"));
        } finally {
            Locale.setDefault(local);
        }

        // Dashed and older sound names resolve. A name that does not resolve gives null and is
        // skipped when played, as the output after one tick shows.
        assertEquals(Sound.ENTITY_PLAYER_LEVELUP, Sons.porNome("level-up"));
        assertNull(Sons.porNome("ENTITY_WARDEN_ROAR"));
        assertEquals(Sound.ENTITY_ARROW_SHOOT, Sons.porNome("SHOOT_ARROW"));
        na(() -> {
            Sons.tocar(bia, "BLOCK_NOTE_PLING");
            Sons.tocar(bia, "ENTITY_WARDEN_ROAR");
            return null;
        });
        String saida = s.servidor.passarTicks(1);
        assertTrue(saida.contains("[bia] ouviu o som BLOCK_NOTE_BLOCK_PLING") && !saida.contains("WARDEN"), saida);
    }

    @Test
    void npcDoStarNpcForaDoArSobeNaReservaComOTamanhoPedido() throws Exception {
        // With a product named StarNpc loaded, Npcs.criar returns an NPC with no entity yet, and
        // setEscala is still accepted.
        assertEquals(1, s.carregar(Produtos.jar("StarNpc", "", "{ public void onEnable() { } }")));
        try {
            Npcs.Npc gigante = na(() -> Npcs.criar(loja, new Location(mundo, 40.5, 64, 0.5), null, "Gigante"));
            assertNull(gigante.getEntity());
            gigante.setEscala(2.0);
            Runnable vigia = null;
            // Finds the pending scheduler task whose inner runnable class name starts with
            // com.renvovan.platform.NpcStar, reading the scheduler task's private task field.
            for (BukkitTask tarefa : Bukkit.getScheduler().getPendingTasks()) {
                Field campo = tarefa.getClass().getDeclaredField("task");
                campo.setAccessible(true);
                if (campo.get(tarefa).getClass().getName().startsWith("com.renvovan.platform.NpcStar")) vigia = (Runnable) campo.get(tarefa);
            }
            Runnable umMinuto = vigia;
            // Running that runnable twelve times on the main thread spawns an entity for the NPC,
            // carrying the 2.0 scale set earlier.
            na(() -> { for (int i = 0; i < 12; i++) umMinuto.run(); return null; });
            assertEquals(2.0, ((LivingEntity) gigante.getEntity()).getAttribute(Attribute.SCALE).getBaseValue());
            na(() -> { gigante.remover(); return null; });
        } finally {
            // The finally block unloads StarNpc, so later tests create NPCs without it.
            na(() -> s.produtos().unload("StarNpc"));
        }
    }
}
