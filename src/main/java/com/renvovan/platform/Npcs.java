package com.renvovan.platform;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Criacao de NPCs. Usa o provedor escolhido no config ({@code npc}) ou detectado
 * (StarNpc, Citizens, FancyNpcs); sem nenhum deles, cria o NPC direto no mundo:
 * <ul>
 *   <li>{@link #criar}: NPC comum &mdash; uma {@link Entity} do tipo escolhido (padrao
 *       VILLAGER), imovel e imortal;</li>
 *   <li>{@link #criarJogador}: <b>estatua de jogador</b> &mdash; um {@link ArmorStand}
 *       com a cabeca da <b>skin</b> no capacete.</li>
 * </ul>
 * A acao ao clicar e disparada por um {@link org.bukkit.event.Listener} proprio.
 */
public final class Npcs {

    /** Um NPC criado por {@link Npcs}. */
    public interface Npc {
        Entity getEntity();
        Location getLocation();

        /** Altera o nome exibido. */
        void setNome(String nome);

        /** Quando o jogador clicar (botao direito / esquerdo) no NPC. */
        void aoClicar(Consumer<Player> acao);

        /** Teleporta o NPC para o local informado. */
        void teleportar(Location local);

        /**
         * Faz o NPC olhar para o <b>jogador mais proximo</b> dentro de {@code alcance}
         * blocos (rotacao yaw/pitch). Liga/desliga por NPC; o alcance e configuravel por NPC.
         */
        void olharJogadores(boolean ativo, int alcance);

        /**
         * <b>Muda o tamanho</b> do NPC ({@code 1.0} = normal, {@code 2.0} = o dobro).<br>
         * No <b>modo nativo</b> usa o atributo <b>SCALE</b> da entidade; onde ele nao
         * existe, nao faz nada.
         */
        void setEscala(double escala);

        /**
         * <b>Contorno/brilho</b> ao redor do NPC.<br>
         * No <b>modo nativo</b> usa o <b>brilho vanilla</b> da entidade ({@code setGlowing})
         * com uma {@link org.bukkit.scoreboard.Team} da {@code cor} pedida. Passe
         * {@code ativado=false} pra desligar.
         */
        void setBrilho(boolean ativado, String cor);

        void remover();

        /**
         * <b>Equipa</b> o NPC (mao + armadura) pelo {@link EntityEquipment} da entidade,
         * se ela for viva. Em ArmorStand o capacete nao e trocado. Falhas da API sao
         * ignoradas.
         */
        default void equipar(ItemStack mao,
                             ItemStack cabeca,
                             ItemStack peito,
                             ItemStack pernas,
                             ItemStack pes) {
            Entity entidade = getEntity();
            if (!(entidade instanceof LivingEntity)) return;
            EntityEquipment eq = ((LivingEntity) entidade).getEquipment();
            if (eq == null) return;
            try {
                eq.setItemInHand(mao);
                // ArmorStands keep their skin head, so the helmet argument is ignored for them.
                if (!(entidade instanceof ArmorStand)) eq.setHelmet(cabeca);
                eq.setChestplate(peito);
                eq.setLeggings(pernas);
                eq.setBoots(pes);
            } catch (Throwable ignored) {
                // versao sem API de equipamento nesta entidade: no-op seguro.
            }
        }
    }

    private Npcs() {}

    // ---- criacao ----

    /** Cria um NPC comum (entidade) do tipo/nome pedido (imovel, imortal). */
    public static Npc criar(StarPlugin dono, Location local, EntityType tipo, String nome) {
        Cliques.garantirListener(dono);
        String escolha = escolherProvedor(dono);
        // STARNPC is not chained with else-if, so when NpcStar returns null the CITIZENS/FANCYNPCS
        // checks below still run. They never match, because escolha is still "STARNPC", so the
        // code falls through to the native entity.
        if ("STARNPC".equals(escolha)) {
            Npc n = NpcStar.criar(dono, local, tipo, nome);
            if (n != null) return n;
        }
        if ("CITIZENS".equals(escolha)) {
            Npc n = NpcCitizens.tentarCriar(dono, local, tipo, nome);
            if (n != null) return n;
        } else if ("FANCYNPCS".equals(escolha)) {
            Npc n = NpcFancy.tentarCriar(dono, local, tipo, nome);
            if (n != null) return n;
        }
        // Native fallback, used when the chosen provider returns null or when no provider is
        // installed ("ENTIDADE").
        return new NpcEntidade(local, tipo, nome);
    }

    /**
     * Cria um NPC que e uma <b>estatua de jogador</b> (cabeca = {@code skin}). Sem
     * provedor disponivel, monta um ArmorStand com a cabeca da skin.
     */
    public static Npc criarJogador(StarPlugin dono, Location local, String nome, String skin) {
        Cliques.garantirListener(dono);
        String escolha = escolherProvedor(dono);
        if ("STARNPC".equals(escolha)) {
            Npc n = NpcStar.criarJogador(dono, local, nome, skin);
            if (n != null) return n;
        }
        if ("CITIZENS".equals(escolha)) {
            Npc n = NpcCitizens.tentarCriarJogador(dono, local, nome, skin);
            if (n != null) return n;
        } else if ("FANCYNPCS".equals(escolha)) {
            Npc n = NpcFancy.tentarCriarJogador(dono, local, nome, skin);
            if (n != null) return n;
        }
        // Native fallback for the player statue, reached the same way as in criar.
        return new NpcEstatua(local, nome, skin);
    }

    // ---- escolha do provedor ----

    /**
     * Resolve o provedor de NPC. Respeita o {@code npc} do config (STARNPC | CITIZENS |
     * FANCYNPCS | AUTO), mas <b>so usa se o plugin estiver mesmo instalado</b> &mdash;
     * senao cai no <b>auto-detect</b> (STARNPC &rarr; CITIZENS &rarr; FANCYNPCS &rarr; nativo).
     */
    private static String escolherProvedor(StarPlugin dono) {
        String cfg = dono == null ? "AUTO" : dono.getNpcProvider();
        // Any value other than AUTO is checked for presence first; only STARNPC uses
        // NpcStar.instalado(). An unknown value is looked up as a plugin name as written, and
        // falls back to auto-detection when no plugin has that name.
        if (!"AUTO".equals(cfg)) {
            String alvo = "CITIZENS".equals(cfg) ? "Citizens"
                    : ("FANCYNPCS".equals(cfg) ? "FancyNpcs" : cfg);
            boolean presente = "STARNPC".equals(cfg)
                    ? NpcStar.instalado() : Bukkit.getPluginManager().getPlugin(alvo) != null;
            if (presente) return cfg;
            if (dono != null) dono.getLogger().warning("[" + dono.getName()
                    + "] Provedor de NPC '" + cfg + "' nao esta instalado; detectando"
                    + " automaticamente. Ajuste 'npc' no config do RenvoVan.");
        }
        // Auto-detection order: StarNpc, Citizens, FancyNpcs, then the native entity.
        if (NpcStar.instalado()) return "STARNPC";   // prioridade
        if (Bukkit.getPluginManager().getPlugin("Citizens") != null) return "CITIZENS";
        if (Bukkit.getPluginManager().getPlugin("FancyNpcs") != null) return "FANCYNPCS";
        return "ENTIDADE";
    }

    // ---- implementacao nativa (entidade) ----

    /** Colore {@code &}-codigos em cores reais. */
    static String colorir(String s) {
        return ChatColor.translateAlternateColorCodes('&', s == null ? "" : s);
    }

    /** Registra (uma vez) o re-show do NPC FancyNpcs ao jogador que entra. */
    static void garantirReexibicaoFancy(StarPlugin dono) {
        // Same double-checked pattern as Cliques.garantirListener, so at most one FancyReexibir is
        // ever registered.
        if (reexibicaoFancyRegistrada || dono == null || dono.getLoader() == null) return;
        synchronized (Npcs.class) {
            if (reexibicaoFancyRegistrada) return;
            Bukkit.getPluginManager().registerEvents(
                    new FancyReexibir(dono.getLoader()), dono.getLoader());
            reexibicaoFancyRegistrada = true;
        }
    }

    /** Se o handler que re-exibe NPCs FancyNpcs ao jogador que entra ja foi registrado. */
    private static volatile boolean reexibicaoFancyRegistrada;

    /** Re-exibe os NPCs FancyNpcs a quem entra, um pouco depois do login. */
    static final class FancyReexibir implements Listener {
        /**
         * 20 ticks, about one second at the normal 20 TPS, between the join and the re-show.
         */
        private static final long ATRASO_TICKS = 20L;
        private final Plugin loader;
        FancyReexibir(Plugin loader) { this.loader = loader; }

        @EventHandler
        public void aoEntrar(PlayerJoinEvent evento) {
            final Player jogador = evento.getPlayer();
            Bukkit.getScheduler().runTaskLater(loader, new Runnable() {
                public void run() {
                    // The player may have left during the delay, so the re-show only runs if they
                    // are still online.
                    if (jogador.isOnline()) NpcFancy.reexibirTodosPara(jogador);
                }
            }, ATRASO_TICKS);
        }
    }

    /** NPC nativo: uma {@link Entity} do tipo escolhido, imovel e imortal. */
    static final class NpcEntidade implements Npc {
        private final Entity entidade;

        NpcEntidade(Location local, EntityType tipo, String nome) {
            // A null type falls back to VILLAGER.
            EntityType t = tipo == null ? EntityType.VILLAGER : tipo;
            this.entidade = local.getWorld().spawnEntity(local, t);
            // Each call sits in its own try so that a method missing on this server version skips
            // only that setting, not the ones after it.
            try { entidade.setInvulnerable(true); } catch (Throwable ignored) {}
            if (entidade instanceof LivingEntity) {
                LivingEntity le = (LivingEntity) entidade;
                // Metodos ausentes em versoes antigas: cada um isolado no seu try/catch.
                try { le.setAI(false); } catch (Throwable ignored) {}
                try { le.setCollidable(false); } catch (Throwable ignored) {}
                try { le.setRemoveWhenFarAway(false); } catch (Throwable ignored) {}
            }
            try { entidade.setSilent(true); } catch (Throwable ignored) {}
            // setNome runs last, after the entity exists. A null or empty name leaves the entity
            // without a custom name.
            setNome(nome);
        }

        @Override public Entity getEntity() { return entidade; }
        @Override public Location getLocation() { return entidade == null ? null : entidade.getLocation(); }

        @Override
        public void setNome(String nome) {
            // Null or empty keeps the current name, so no name can be cleared through this method.
            if (nome == null || nome.isEmpty()) return;
            entidade.setCustomName(colorir(nome));
            entidade.setCustomNameVisible(true);
        }

        /**
         * A null action unregisters the click for this entity (see Cliques.registrar).
         */
        @Override public void aoClicar(Consumer<Player> acao) { Cliques.registrar(entidade.getUniqueId(), acao); }

        @Override
        public void teleportar(Location local) {
            if (local == null || entidade == null || entidade.isDead()) return;
            try { entidade.teleport(local); } catch (Throwable ignored) {}
        }

        @Override public void olharJogadores(boolean ativo, int alcance) { Olhares.definir(entidade, ativo, alcance); }

        @Override public void setEscala(double escala) { escalaVanilla(entidade, escala); }
        @Override public void setBrilho(boolean ativado, String cor) { brilhoVanilla(entidade, ativado, cor); }

        @Override
        public void remover() {
            // Unregisters the click and the look-at before removing the entity, so neither map
            // keeps the UUID of a removed NPC.
            Cliques.remover(entidade.getUniqueId());
            Olhares.remover(entidade.getUniqueId());
            try { entidade.remove(); } catch (Throwable ignored) {}
        }
    }

    // ---- utilidades vanilla (escala e brilho), por reflexao ----
    // Por reflexao para funcionar em versoes sem esses simbolos; sem suporte, nao fazem nada.

    /**
     * Muda a escala de uma entidade (valor base do atributo SCALE) se a versao expor.
     * Qualquer ausencia cai no <b>no-op seguro</b>.
     */
    static void escalaVanilla(Entity e, double escala) {
        if (!(e instanceof LivingEntity)) return;
        try {
            // atributoScale is resolved on every call; null means the server has no SCALE
            // attribute.
            Object attr = atributoScale();
            if (attr == null) return;
            // getAttribute(Attribute) resolvido por nome.
            Method getAttribute = null;
            // Found by name and parameter count instead of a typed lookup, because the Attribute
            // parameter type differs between versions (an enum or a registry type).
            for (Method m : e.getClass().getMethods()) {
                if (m.getName().equals("getAttribute") && m.getParameterCount() == 1) {
                    getAttribute = m;
                    break;
                }
            }
            if (getAttribute == null) return;
            Object inst = getAttribute.invoke(e, attr);
            if (inst == null) return;
            // The scale is applied as the attribute's base value: 1.0 is normal size and 2.0 is
            // double.
            inst.getClass().getMethod("setBaseValue", double.class).invoke(inst, escala);
        } catch (Throwable ignored) {
            // sem SCALE ou entidade sem o atributo: no-op seguro.
        }
    }

    /**
     * O atributo de escala nesta versao (ou {@code null} se nao houver):
     * 1) enum: {@code Attribute.valueOf("SCALE")};
     * 2) senao, registro: {@code Bukkit.getRegistry(Attribute.class)} +
     *    {@code NamespacedKey.minecraft("scale")}.
     */
    private static Object atributoScale() {
        Class<?> attrCls;
        try {
            attrCls = Class.forName("org.bukkit.attribute.Attribute");
        } catch (Throwable semAttr) {
            return null;   // versao sem a classe Attribute.
        }
        try {                                   // 1) enum com o valor SCALE.
            // On versions where Attribute is an enum, valueOf returns SCALE directly. It throws
            // when the constant does not exist or Attribute is not an enum.
            return attrCls.getMethod("valueOf", String.class).invoke(null, "SCALE");
        } catch (Throwable enumAusente) {
            // sem valueOf ou sem o valor SCALE: tenta o registro.
        }
        try {                                   // 2) registro: Bukkit.getRegistry.
            Object registry = Bukkit.class.getMethod("getRegistry", Class.class).invoke(null, attrCls);
            if (registry == null) return null;
            Object key = NamespacedKey.class.getMethod("minecraft", String.class).invoke(null, "scale");
            // On registry-based versions, looks up minecraft:scale. It may return null, which
            // callers treat as "no attribute".
            return registry.getClass().getMethod("get", NamespacedKey.class).invoke(registry, key);
        } catch (Throwable ausente) {
            return null;   // nem enum nem registro tem SCALE neste servidor.
        }
    }

    /**
     * Liga/desliga o <b>contorno colorido</b> de uma entidade: brilho vanilla colorido.
     * <p>O contorno vanilla so recebe cor via {@link org.bukkit.scoreboard.Team}: a cor
     * vem do <b>time</b>, nao da entidade. Colocamos a entidade num time de nome
     * {@code slglow_{COR}} (um por cor, no scoreboard principal) e ligamos o
     * {@code setGlowing(true)} dela. Desligar tira a entidade dos times {@code slglow_*}.
     * Se a versao nao tiver algum metodo, usa o equivalente pre-1.13 ou nao faz nada.</p>
     */
    static void brilhoVanilla(Entity e, boolean ativado, String corNome) {
        if (e == null) return;
        try {
            // setGlowing runs first; if the method is missing, the whole method does nothing and
            // no team is created.
            e.getClass().getMethod("setGlowing", boolean.class).invoke(e, ativado);
        } catch (Throwable semGlow) {
            return;   // sem setGlowing: nao ha brilho vanilla.
        }
        // Identificador da entidade no time: o NOME (Player) ou o UUID (outras entidades).
        final String entrada = (e instanceof Player)
                ? ((Player) e).getName() : e.getUniqueId().toString();
        try {
            Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
            // Remove a entrada de qualquer time slglow_* em que ela ja esteja (troca de cor).
            for (Team t : sb.getTeams()) {
                if (t.getName().startsWith("slglow_")) {
                    try { t.removeEntry(entrada); }
                    catch (Throwable semRemoveEntry) {
                        // Fallback for versions without removeEntry. It resolves the entry as an
                        // offline player name, which only matches real players.
                        try { t.removePlayer(Bukkit.getOfflinePlayer(entrada)); } catch (Throwable ignored) {}
                    }
                }
            }
            // Turning the glow off ends here, after setGlowing(false) and removing the entity from
            // the teams.
            if (!ativado) return;
            ChatColor cor = corDe(corNome);
            // Um time por cor; nome limitado a 16 caracteres.
            String nome = "slglow_" + cor.name();
            // Team names are cut to 16 characters. For example, "slglow_LIGHT_PURPLE" (19
            // characters) becomes "slglow_LIGHT_PUR".
            if (nome.length() > 16) nome = nome.substring(0, 16);
            Team time = sb.getTeam(nome);
            // Teams are created on demand and kept on the main scoreboard, one per colour that has
            // been used.
            if (time == null) time = sb.registerNewTeam(nome);
            try {                                               // 1.13+: cor do time.
                // Looked up on Team: the server's own team class is not public, so a method taken
                // from it cannot be invoked from here.
                Team.class.getMethod("setColor", ChatColor.class).invoke(time, cor);
            } catch (Throwable pre113) {
                // Antes da 1.13: a cor vem do prefixo do time.
                try { time.setPrefix(cor.toString()); } catch (Throwable ignoredPrefix) {}
            }
            try { time.addEntry(entrada); }
            catch (Throwable semAddEntry) {
                try { time.addPlayer(Bukkit.getOfflinePlayer(entrada)); } catch (Throwable ignored) {}
            }
        } catch (Throwable semTime) {
            // sem suporte a scoreboard/time: o brilho fica so pelo setGlowing.
        }
    }

    /** Converte o nome da cor ({@code RED}, {@code AQUA}, ...) em {@link ChatColor}; padrao WHITE. */
    static ChatColor corDe(String nome) {
        if (nome != null) {
            // Names are trimmed and uppercased, so " red " gives RED. An unknown name falls
            // through to WHITE.
            try { return ChatColor.valueOf(nome.trim().toUpperCase(Locale.ROOT)); } catch (Throwable ignored) {}
        }
        return ChatColor.WHITE;
    }

    /** NPC de <b>estatua de jogador</b> (ArmorStand + cabeca da skin). */
    static final class NpcEstatua implements Npc {
        private final ArmorStand estatua;

        NpcEstatua(Location local, String nome, String skin) {
            // A visible, gravity-free, non-marker ArmorStand with arms and a base plate, so it can
            // be clicked and looks like a statue.
            this.estatua = local.getWorld().spawn(local, ArmorStand.class);
            estatua.setVisible(true);
            estatua.setGravity(false);
            estatua.setMarker(false);
            estatua.setArms(true);
            estatua.setBasePlate(true);
            estatua.setCanPickupItems(false);
            // Metodos ausentes em versoes antigas: cada um isolado no seu try/catch.
            try { estatua.setRemoveWhenFarAway(false); } catch (Throwable ignored) {}
            try { estatua.setInvulnerable(true); } catch (Throwable ignored) {}
            // The name stays hidden until setNome receives a non-empty name.
            estatua.setCustomNameVisible(false);
            porCabeca(skin);
            setNome(nome);
        }

        /** Veste a cabeca com a skin do jogador (PLAYER_HEAD ou SKULL_ITEM nas versoes antigas). */
        private void porCabeca(String skin) {
            if (skin == null || skin.trim().isEmpty()) return;
            try {
                Material mat;
                try {
                    // PLAYER_HEAD only exists from 1.13; older versions use SKULL_ITEM, whose
                    // durability 3 is the player head (0 is the skeleton skull).
                    mat = Material.valueOf("PLAYER_HEAD");            // 1.13+
                } catch (IllegalArgumentException versaoAntiga) {
                    mat = Material.valueOf("SKULL_ITEM");             // antes da 1.13
                }
                ItemStack cabeca = new ItemStack(mat);
                if (mat.name().equals("SKULL_ITEM")) cabeca.setDurability((short) 3);
                ItemMeta meta = cabeca.getItemMeta();
                if (meta instanceof SkullMeta) {
                    ((SkullMeta) meta).setOwner(skin.trim());
                    cabeca.setItemMeta(meta);
                }
                // The helmet is set straight on the ArmorStand. Npc.equipar skips the helmet for
                // ArmorStands so this head stays in place.
                estatua.setHelmet(cabeca);
            } catch (Throwable ignored) {
                // versao sem cabeca de jogador no item: mantem o ArmorStand padrao.
            }
        }

        @Override public Entity getEntity() { return estatua; }
        @Override public Location getLocation() { return estatua == null ? null : estatua.getLocation(); }

        @Override
        public void setNome(String nome) {
            if (nome == null || nome.isEmpty()) return;
            estatua.setCustomName(colorir(nome));
            estatua.setCustomNameVisible(true);
        }

        @Override public void aoClicar(Consumer<Player> acao) { Cliques.registrar(estatua.getUniqueId(), acao); }

        @Override
        public void teleportar(Location local) {
            if (local == null || estatua == null || estatua.isDead()) return;
            try { estatua.teleport(local); } catch (Throwable ignored) {}
        }

        @Override public void olharJogadores(boolean ativo, int alcance) { Olhares.definir(estatua, ativo, alcance); }

        @Override public void setEscala(double escala) { escalaVanilla(estatua, escala); }
        @Override public void setBrilho(boolean ativado, String cor) { brilhoVanilla(estatua, ativado, cor); }

        @Override
        public void remover() {
            Cliques.remover(estatua.getUniqueId());
            Olhares.remover(estatua.getUniqueId());
            try { estatua.remove(); } catch (Throwable ignored) {}
        }
    }

    // ---- cliques dos NPCs nativos ----

    /**
     * Um {@link Listener} unico que dispara a acao do NPC clicado. O botao direito pode
     * chegar como {@link PlayerInteractEntityEvent} E como {@link PlayerInteractAtEntityEvent}
     * (dois eventos seguidos), e o botao esquerdo vira dano. Por isso ha um debounce por
     * jogador (~1 disparo/clique).
     */
    static final class Cliques implements Listener {
        private static final Map<UUID, Consumer<Player>> ACOES = new ConcurrentHashMap<>();
        private static final Map<UUID, Long> ULTIMO = new ConcurrentHashMap<>();
        private static final long JANELA_MS = 250;
        private static volatile boolean registrado;

        static void garantirListener(StarPlugin dono) {
            // Guarda o loader SEMPRE: o registro dos eventos de clique so roda uma vez,
            // mas o Olhares precisa do loader para iniciar a tarefa de olhar.
            if (dono != null && dono.getLoader() != null) Olhares.loader = dono.getLoader();
            // Double-checked registration: the unsynchronized read of the volatile flag skips the
            // lock on every later NPC. The recheck inside the lock keeps two threads from
            // registering the listener twice.
            if (registrado || dono == null || dono.getLoader() == null) return;
            synchronized (Cliques.class) {
                if (registrado) return;
                Bukkit.getPluginManager().registerEvents(new Cliques(), dono.getLoader());
                registrarEventosCitizens(dono);
                // The flag is set only after both registrations finish. If registerEvents throws,
                // a later call tries again.
                registrado = true;
            }
        }

        /**
         * Registra, por reflexao (sem referenciar Citizens em tempo de compilacao),
         * os eventos de clique <b>do Citizens</b> ({@code NPCRightClickEvent} /
         * {@code NPCLeftClickEvent}), para que cliques em NPCs do Citizens tambem
         * disparem a acao registrada.
         */
        private static void registrarEventosCitizens(StarPlugin dono) {
            try {
                Class<?> right = Class.forName("net.citizensnpcs.api.event.NPCRightClickEvent");
                Class<?> left = Class.forName("net.citizensnpcs.api.event.NPCLeftClickEvent");
                EventExecutor exec = new EventExecutor() {
                    public void execute(Listener listener, Event evento) {
                        dispararCitizens(evento);
                    }
                };
                // An empty listener object serves only as the owner when registering with
                // registerEvent; the EventExecutor does the actual work.
                Listener alvo = new Listener() { };   // dono logico do EventExecutor
                @SuppressWarnings("unchecked")
                Class<? extends Event> re = (Class<? extends Event>) right;
                @SuppressWarnings("unchecked")
                Class<? extends Event> le = (Class<? extends Event>) left;
                Bukkit.getPluginManager().registerEvent(re, alvo, EventPriority.NORMAL, exec, dono.getLoader());
                Bukkit.getPluginManager().registerEvent(le, alvo, EventPriority.NORMAL, exec, dono.getLoader());
            } catch (Throwable semCitizens) {
                // Citizens ausente ou de versao sem a API de eventos: nada a fazer.
            }
        }

        /** Le a entidade do NPC e o clicker do evento do Citizens (por reflexao) e dispara. */
        private static void dispararCitizens(Event evento) {
            try {
                Object npc = evento.getClass().getMethod("getNPC").invoke(evento);
                // Citizens NPCs are matched by their spawned entity's UUID. An unspawned NPC has
                // no entity and does nothing.
                Object entidade = npc.getClass().getMethod("getEntity").invoke(npc);
                Object clicker = evento.getClass().getMethod("getClicker").invoke(evento);
                if (entidade instanceof Entity && clicker instanceof Player) {
                    disparar(((Entity) entidade).getUniqueId(), (Player) clicker);
                }
            } catch (Throwable ignored) {
                // evento de versao sem esses metodos: ignora.
            }
        }

        static void registrar(UUID id, Consumer<Player> acao) {
            if (acao == null) ACOES.remove(id); else ACOES.put(id, acao);
        }

        static void remover(UUID id) { ACOES.remove(id); }

        /**
         * Dispara a acao registrada para a entidade, se houver. O debounce de
         * {@link #JANELA_MS} por jogador evita disparos repetidos do mesmo clique.
         */
        private static void disparar(UUID id, Player jogador) {
            Consumer<Player> acao = ACOES.get(id);
            if (acao == null) return;                       // nao e nosso
            long agora = System.currentTimeMillis();
            Long ult = ULTIMO.get(jogador.getUniqueId());
            // Clicks from the same player within 250 ms are dropped, whichever NPC is clicked. A
            // right click that arrives as both PlayerInteractEntityEvent and
            // PlayerInteractAtEntityEvent therefore fires the action once.
            if (ult != null && agora - ult < JANELA_MS) return;
            // The timestamp is updated only when the action actually runs, so a burst of events
            // counts from the first accepted one. ULTIMO entries are never removed, so the map
            // grows by one per player who clicks.
            ULTIMO.put(jogador.getUniqueId(), agora);
            // Exceptions thrown by the action are swallowed so a failing action cannot break the
            // event handler; the click is still consumed by the debounce.
            try { acao.accept(jogador); } catch (Throwable ignored) {}
        }

        @EventHandler
        public void aoInteragir(PlayerInteractEntityEvent e) {
            if (ACOES.containsKey(e.getRightClicked().getUniqueId())) {
                // Cancels the vanilla interaction, such as a villager trade or taking an armour
                // stand item, before running the action.
                e.setCancelled(true);
                disparar(e.getRightClicked().getUniqueId(), e.getPlayer());
            }
        }

        @EventHandler
        public void aoInteragirAt(PlayerInteractAtEntityEvent e) {
            if (ACOES.containsKey(e.getRightClicked().getUniqueId())) {
                e.setCancelled(true);
                disparar(e.getRightClicked().getUniqueId(), e.getPlayer());
            }
        }

        @EventHandler
        public void aoBater(EntityDamageByEntityEvent e) {
            // Only direct player hits count; damage from projectiles or other entities neither
            // triggers nor cancels anything.
            if (e.getDamager() instanceof Player && ACOES.containsKey(e.getEntity().getUniqueId())) {
                // Cancelling the hit keeps left-click damage off the NPC, including NPCs that are
                // not invulnerable.
                e.setCancelled(true);
                disparar(e.getEntity().getUniqueId(), (Player) e.getDamager());
            }
        }
    }

    /**
     * Faz cada NPC com follow olhar para o <b>jogador mais proximo</b> dentro de um alcance
     * (configuravel <b>por NPC</b>). Um BukkitTask unico gira os NPCs ativos.
     */
    static final class Olhares {
        /** NPCs que olham: id da entidade &rarr; alcance (blocos) pra procurar jogador. */
        private static final Map<UUID, Integer> ALVOS = new ConcurrentHashMap<>();
        /** Loader para o scheduler (definido por {@link Cliques#garantirListener}). */
        static Plugin loader;
        private static BukkitTask tarefa;

        /** Liga/desliga o olhar de uma entidade (alcance = distancia max pra procurar jogador). */
        static void definir(Entity ent, boolean ativo, int alcance) {
            if (ent == null) return;
            if (!ativo) { ALVOS.remove(ent.getUniqueId()); return; }
            // Ranges below 1 are raised to 1 block.
            ALVOS.put(ent.getUniqueId(), Math.max(1, alcance));
            garantirTarefa();
        }

        static void remover(UUID id) { ALVOS.remove(id); }

        /** Sobe a tarefa que faz os NPCs olharem (uma so, a cada 5 ticks = 4x/s). */
        private static synchronized void garantirTarefa() {
            // Does nothing until a loader is known. If definir is called before any
            // garantirListener, the NPC stays in ALVOS but no task is running yet.
            if (tarefa != null || loader == null) return;
            tarefa = Bukkit.getScheduler().runTaskTimer(loader, new Runnable() {
                public void run() { tick(); }
            }, 10L, 5L);
        }

        /**
         * A entidade pela UUID. Usa {@code Bukkit.getEntity(UUID)}; se o metodo nao
         * existir, procura em todos os mundos comparando UUIDs.
         */
        private static Entity porId(UUID id) {
            try {
                return Bukkit.getEntity(id);
            } catch (Throwable semMetodo) {
                for (World mundo : Bukkit.getWorlds()) {
                    for (Entity ent : mundo.getEntities()) {
                        if (ent.getUniqueId().equals(id)) return ent;
                    }
                }
                return null;
            }
        }

        private static void tick() {
            // Iterates over a snapshot because entries for dead or missing entities are removed
            // inside the loop, and definir/remover may change ALVOS from other threads at the same
            // time.
            for (Map.Entry<UUID, Integer> e : new ArrayList<>(ALVOS.entrySet())) {
                Entity ent = porId(e.getKey());
                // Dead or unloaded entities are removed, so a look-at on an NPC in an unloaded
                // chunk is dropped for good.
                if (ent == null || ent.isDead()) { ALVOS.remove(e.getKey()); continue; }
                Player alvo = maisPerto(ent, e.getValue());
                if (alvo == null) continue;        // sem jogador por perto: deixa parado
                olhar(ent, alvo.getEyeLocation());
            }
        }

        /** Jogador mais proximo do NPC dentro do alcance, ou {@code null}. */
        private static Player maisPerto(Entity ent, int alcance) {
            Player melhor = null;
            // Squared radius. With a range of 8, players at a squared distance of up to 64 are
            // accepted. getNearbyEntities searches a box, so this removes the corners outside the
            // sphere.
            double menor = (double) alcance * alcance;
            for (Entity perto : ent.getNearbyEntities(alcance, alcance, alcance)) {
                if (!(perto instanceof Player)) continue;
                double d = perto.getLocation().distanceSquared(ent.getLocation());
                if (d <= menor) { menor = d; melhor = (Player) perto; }
            }
            return melhor;
        }

        /** Aponta yaw/pitch da entidade para o olho do jogador. */
        private static void olhar(Entity ent, Location alvo) {
            Location loc = ent.getLocation();
            double dx = alvo.getX() - loc.getX();
            // The source height is the NPC's feet plus 1.6, used as a fixed eye height for every
            // entity type.
            double dy = alvo.getY() - (loc.getY() + 1.6);   // mira a altura do olho do NPC
            double dz = alvo.getZ() - loc.getZ();
            // Horizontal distance only, so the pitch measures the height difference against the
            // ground distance.
            double dist = Math.sqrt(dx * dx + dz * dz);
            // Minecraft yaw: 0 faces +Z and 90 faces -X, hence atan2(-dx, dz). For example, dx = 1
            // and dz = 0 gives -90, which faces +X.
            loc.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
            // A positive pitch looks down, so the sign of dy is flipped. A target 1 block lower
            // and 1 block away gives a pitch of 45.
            loc.setPitch((float) Math.toDegrees(Math.atan2(-dy, dist)));
            // Rotation is applied by teleporting to the same position with a new yaw/pitch,
            // because the entity has no AI to turn itself.
            try { ent.teleport(loc); } catch (Throwable ignored) {}
        }
    }
}
