package com.renvovan.platform;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Consulta de sons da Bukkit ({@link Sound}) pelo nome em texto, funcionando em servidores de versões
 * diferentes.
 *
 * <p>O nome é procurado primeiro como campo do enum {@link Sound}, depois por {@code Sound.valueOf(String)}
 * via reflexão e por fim em {@code org.bukkit.Registry.SOUNDS}. Se nada disso achar, tenta os nomes
 * equivalentes da tabela abaixo (o mesmo som com o nome de outra versão). O resultado, achado ou não,
 * fica em cache.
 *
 * <p>Som que não existir no servidor devolve {@code null} e {@link #tocar} simplesmente não toca nada.
 */
public final class Sons {

    /** Nome digitado para {@link Sound} achado. Cacheado tanto para sucesso quanto para ausência. */
    private static final Map<String, Sound> CACHE = new HashMap<String, Sound>();

    /** Nome digitado ↔ nomes equivalentes em qualquer versão. Carregado estaticamente abaixo. */
    private static final Map<String, String[]> EQUIVALENTES = new HashMap<String, String[]>();

    /** {@code Sound.valueOf(String)}, cacheado para não repetir a busca por reflexão. */
    private static Method metodoValueOf;

    static {
        // Sons que mudaram de nome entre versões.
        // Cliques / campainha / feedback geral.
        grupo("BLOCK_NOTE_BLOCK_PLING",   "BLOCK_NOTE_PLING",   "NOTE_PLING");
        grupo("BLOCK_NOTE_BLOCK_HARP",    "BLOCK_NOTE_HARP",    "NOTE_PIANO");
        grupo("BLOCK_NOTE_BLOCK_BASS",    "BLOCK_NOTE_BASS",    "NOTE_BASS_GUITAR");
        grupo("BLOCK_NOTE_BLOCK_BASEDRUM","BLOCK_NOTE_BASEDRUM","NOTE_BASS_DRUM");
        grupo("BLOCK_NOTE_BLOCK_SNARE",   "BLOCK_NOTE_SNARE",   "NOTE_SNARE_DRUM");
        grupo("BLOCK_NOTE_BLOCK_HAT",     "BLOCK_NOTE_HAT",     "NOTE_STICKS");

        grupo("ENTITY_PLAYER_LEVELUP",          "LEVEL_UP");
        grupo("ENTITY_EXPERIENCE_ORB_PICKUP",   "ORB_PICKUP");
        grupo("ENTITY_ITEM_PICKUP",             "ITEM_PICKUP");
        grupo("ENTITY_ITEM_BREAK",              "ITEM_BREAK");

        grupo("UI_BUTTON_CLICK",             "CLICK");
        grupo("BLOCK_LEVER_CLICK",           "CLICK");
        grupo("BLOCK_DISPENSER_FAIL",        "CLICK");

        // Fogos.
        grupo("ENTITY_FIREWORK_ROCKET_LAUNCH", "ENTITY_FIREWORK_LAUNCH", "FIREWORK_LAUNCH");
        grupo("ENTITY_FIREWORK_ROCKET_BLAST",  "ENTITY_FIREWORK_BLAST",  "FIREWORK_BLAST");
        grupo("ENTITY_FIREWORK_ROCKET_TWINKLE","ENTITY_FIREWORK_TWINKLE","FIREWORK_TWINKLE");

        grupo("ENTITY_ENDERMAN_TELEPORT",  "ENTITY_ENDERMEN_TELEPORT",  "ENDERMAN_TELEPORT");
        grupo("ENTITY_ENDERMAN_SCREAM",    "ENTITY_ENDERMEN_SCREAM",    "ENDERMAN_SCREAM");

        // Aldeão
        grupo("ENTITY_VILLAGER_NO",      "VILLAGER_NO");
        grupo("ENTITY_VILLAGER_YES",     "VILLAGER_YES");
        grupo("ENTITY_VILLAGER_TRADE",   "ENTITY_VILLAGER_YES",   "VILLAGER_HAGGLE");
        grupo("ENTITY_VILLAGER_AMBIENT", "VILLAGER_IDLE");

        // Bigorna.
        grupo("BLOCK_ANVIL_USE",   "ANVIL_USE");
        grupo("BLOCK_ANVIL_LAND",  "ANVIL_LAND");
        grupo("BLOCK_ANVIL_BREAK", "ANVIL_BREAK");

        // Baús.
        grupo("BLOCK_CHEST_OPEN",      "CHEST_OPEN");
        grupo("BLOCK_CHEST_CLOSE",     "CHEST_CLOSE");

        // Portas / mundo / portais.
        grupo("BLOCK_WOODEN_DOOR_OPEN",  "DOOR_OPEN");
        grupo("BLOCK_WOODEN_DOOR_CLOSE", "DOOR_CLOSE");
        grupo("BLOCK_GLASS_BREAK",       "GLASS");
        grupo("BLOCK_FIRE_EXTINGUISH",   "FIZZ");
        grupo("BLOCK_FIRE_AMBIENT",      "FIRE");
        grupo("BLOCK_LAVA_POP",          "LAVA_POP");
        grupo("BLOCK_PORTAL_TRAVEL",     "PORTAL_TRAVEL");
        grupo("BLOCK_PORTAL_TRIGGER",    "PORTAL_TRIGGER");
        grupo("BLOCK_BREWING_STAND_BREW","FIZZ");

        grupo("ENTITY_GENERIC_EXPLODE",          "EXPLODE");
        grupo("ENTITY_GENERIC_EXTINGUISH_FIRE",  "FIZZ");
        grupo("ENTITY_GENERIC_SPLASH",           "SPLASH");
        grupo("ENTITY_GENERIC_BURN",             "FIZZ");

        // Jogador.
        grupo("ENTITY_PLAYER_HURT",       "HURT_FLESH");
        grupo("ENTITY_PLAYER_BURP",       "BURP");
        grupo("ENTITY_PLAYER_BIG_FALL",   "FALL_BIG");
        grupo("ENTITY_PLAYER_SMALL_FALL", "FALL_SMALL");

        // Projéteis / arco.
        grupo("ENTITY_ARROW_HIT_PLAYER", "SUCCESSFUL_HIT");
        grupo("ENTITY_ARROW_SHOOT",      "SHOOT_ARROW");
        grupo("ENTITY_ENDER_PEARL_THROW",      "ENTITY_ENDERPEARL_THROW",   "SHOOT_ARROW");
        grupo("ENTITY_EGG_THROW",        "SHOOT_ARROW");
        grupo("ENTITY_SPLASH_POTION_BREAK", "GLASS");

        // Criaturas.
        grupo("ENTITY_ENDER_DRAGON_GROWL", "ENTITY_ENDERDRAGON_GROWL", "ENDERDRAGON_GROWL");
        grupo("ENTITY_ENDER_DRAGON_DEATH", "ENTITY_ENDERDRAGON_DEATH", "ENDERDRAGON_DEATH");
        grupo("ENTITY_WITHER_SPAWN",       "WITHER_SPAWN");
        grupo("ENTITY_WITHER_DEATH",       "WITHER_DEATH");
        grupo("ENTITY_GHAST_SHOOT",        "GHAST_FIREBALL");
        grupo("ENTITY_GHAST_SCREAM",       "GHAST_SCREAM");
        grupo("ENTITY_BLAZE_SHOOT",        "BLAZE_BREATH");
        grupo("ENTITY_ZOMBIE_INFECT",      "ZOMBIE_INFECT");
        grupo("ENTITY_ZOMBIE_AMBIENT",     "ZOMBIE_IDLE");
        grupo("ENTITY_SKELETON_AMBIENT",   "SKELETON_IDLE");
        grupo("ENTITY_CREEPER_PRIMED",     "FUSE");
        grupo("ENTITY_BAT_TAKEOFF",        "BAT_TAKEOFF");
        grupo("ENTITY_BAT_AMBIENT",        "BAT_IDLE");
        grupo("ENTITY_SHEEP_SHEAR",        "SHEEP_SHEAR");
        grupo("ENTITY_CAT_PURR",           "CAT_PURR");
        grupo("ENTITY_CAT_HISS",           "CAT_HISS");
        grupo("ENTITY_WOLF_HOWL",          "WOLF_HOWL");
        grupo("ENTITY_HORSE_GALLOP",       "HORSE_GALLOP");
        grupo("ENTITY_CHICKEN_EGG",        "CHICKEN_EGG_POP");
        grupo("ENTITY_IRON_GOLEM_HURT",    "ENTITY_IRONGOLEM_HURT", "IRONGOLEM_HIT");

        // Blocos e outros.
        grupo("BLOCK_STONE_BREAK",  "DIG_STONE");
        grupo("BLOCK_WOOD_BREAK",   "DIG_WOOD");
        grupo("BLOCK_GRASS_BREAK",  "DIG_GRASS");
        grupo("BLOCK_METAL_PRESSURE_PLATE_CLICK_ON", "BLOCK_METAL_PRESSUREPLATE_CLICK_ON", "CLICK");
        grupo("BLOCK_BEACON_ACTIVATE",   "LEVEL_UP");
        grupo("BLOCK_BEACON_DEACTIVATE", "LEVEL_UP");
        grupo("BLOCK_ENCHANTMENT_TABLE_USE", "LEVEL_UP");
        grupo("ITEM_TOTEM_USE",          "LEVEL_UP");
        grupo("ENTITY_EXPERIENCE_BOTTLE_THROW", "SHOOT_ARROW");
    }

    /**
     * Every name in the call maps to the same shared array, so any spelling finds all the others.
     * A name used in several calls keeps its first group: "CLICK" stays with UI_BUTTON_CLICK,
     * "LEVEL_UP" with ENTITY_PLAYER_LEVELUP and "SHOOT_ARROW" with ENTITY_ARROW_SHOOT.
     */
    private static void grupo(final String... nomes) {
        for (final String nome : nomes) {
            EQUIVALENTES.putIfAbsent(nome, nomes);
        }
    }

    private Sons() {}

    /**
     * Acha o {@link Sound} {@code nome} de acordo com a versão deste servidor, ou {@code null} se não
     * existir. Insensível a caixa; espaços e hífens viram {@code _}.
     */
    public static Sound porNome(final String nome) {
        // Null, empty or blank input returns null without being cached.
        if (nome == null || nome.trim().isEmpty()) {
            return null;
        }
        // Normalizes the key so that "note-pling", "Note Pling" and "NOTE_PLING" share one cache
        // entry.
        final String chave = nome.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        // The lookup runs outside the lock. Two threads may resolve the same key at once; both get
        // the same result and the last put wins.
        synchronized (CACHE) {
            // containsKey is required here because a cached null means "known absent". Checking
            // get() against null would repeat the reflection for every missing sound.
            if (CACHE.containsKey(chave)) {
                return CACHE.get(chave);
            }
        }
        Sound achado = semTabela(chave);
        if (achado == null) {
            // Only runs after the name itself failed in all three strategies, so the typed name
            // always takes priority over its equivalents.
            achado = peloIrmao(chave); // outra forma do mesmo som neste servidor
        }
        synchronized (CACHE) {
            // Stores null too, so missing sounds are not resolved again until limparCache.
            CACHE.put(chave, achado);
        }
        return achado;
    }

    /** Como {@link #porNome(String)}, mas lança se o som não existir. */
    public static Sound exigir(final String nome) {
        final Sound som = porNome(nome);
        if (som == null) {
            throw new IllegalArgumentException("Som desconhecido nesta versao do servidor: " + nome);
        }
        return som;
    }

    /** Diz se {@code nome} existe neste servidor (com a tradução de versão já aplicada). */
    public static boolean existe(final String nome) {
        return porNome(nome) != null;
    }

    /** O primeiro dos {@code nomes} que existir, ou {@code null}. Útil para achar um som novo OU antigo. */
    public static Sound tentar(final String... nomes) {
        // An empty array also ends in null, because the loop never runs.
        if (nomes == null) {
            return null;
        }
        for (final String nome : nomes) {
            final Sound som = porNome(nome);
            if (som != null) {
                return som;
            }
        }
        return null;
    }

    /** Toca o som para o jogador na posição dele, com volume e tom 1. Silencioso se {@code nome} não existir. */
    public static void tocar(final Player jogador, final String nome) {
        tocar(jogador, nome, 1f, 1f);
    }

    /** Como {@link #tocar(Player, String)}, com volume e tom. */
    public static void tocar(final Player jogador, final String nome, final float volume, final float tom) {
        if (jogador == null) {
            return;
        }
        // Reads the location at call time, so the sound plays where the player stands now.
        tocar(jogador, jogador.getLocation(), nome, volume, tom);
    }

    /** Toca o som para o jogador numa {@code local} específica (não precisa estar nele). */
    public static void tocar(final Player jogador, final Location local, final String nome,
                             final float volume, final float tom) {
        if (jogador == null || local == null) {
            return;
        }
        final Sound som = porNome(nome);
        if (som == null) {
            // porNome also returns null for a null or blank name, so those are silent here as
            // well.
            return; // som de outra versão: melhor silêncio do que derrubar
        }
        try {
            // Throwable is caught so that a playSound signature or runtime difference on this
            // server version cannot propagate to the caller.
            jogador.playSound(local, som, volume, tom);
        } catch (final Throwable ignorado) {
            // Falha ao tocar é ignorada.
        }
    }

    // Resolução para uma versão só.

    private static Sound semTabela(final String nome) {
        // Order matters: the enum field is checked first, then valueOf, then the registry. The
        // first non-null result wins.
        final Sound porCampo = peloCampo(nome);
        if (porCampo != null) {
            return porCampo;
        }
        final Sound porBusca = pelaReflexao(nome);
        if (porBusca != null) {
            return porBusca;
        }
        return peloRegistro(nome);
    }

    private static Sound peloCampo(final String nome) {
        try {
            // getField also sees public static fields that are not Sound, so the instanceof check
            // filters them out.
            final Object valor = Sound.class.getField(nome).get(null);
            return valor instanceof Sound ? (Sound) valor : null;
        } catch (final Throwable naoExiste) {
            return null;
        }
    }

    /**
     * Resolves siblings through semTabela, not porNome. This keeps the search one level deep, with
     * no recursion through groups, and caches only the originally typed key.
     */
    private static Sound peloIrmao(final String nome) {
        final String[] irmaos = EQUIVALENTES.get(nome);
        if (irmaos == null) {
            return null;
        }
        for (final String irmao : irmaos) {
            // Skips the typed name, which the caller has already tried.
            if (!irmao.equals(nome)) {
                final Sound achado = semTabela(irmao);
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }

    /** {@code Sound.valueOf(nome)} via reflexão. */
    private static Sound pelaReflexao(final String nome) {
        try {
            // The method object is stored lazily and can be reset by limparCache.
            if (metodoValueOf == null) {
                metodoValueOf = Sound.class.getMethod("valueOf", String.class);
            }
            final Object achado = metodoValueOf.invoke(null, nome);
            return achado instanceof Sound ? (Sound) achado : null;
        } catch (final Throwable naoExiste) {
            return null;
        }
    }

    /** Resolve por {@code Registry.SOUNDS} via reflexão. Nulo se a API não existir. */
    private static Sound peloRegistro(final String nome) {
        try {
            final Class<?> classeRegistry = Class.forName("org.bukkit.Registry");
            final Object registroSons = classeRegistry.getField("SOUNDS").get(null);
            final Class<?> classeKey = Class.forName("org.bukkit.NamespacedKey");
            final Object chave = classeKey.getMethod("minecraft", String.class)
                    .invoke(null, nome.toLowerCase(Locale.ROOT).replace('_', '.'));
            final Object achado = registroSons.getClass().getMethod("get", classeKey).invoke(registroSons, chave);
            // Any missing class, field or method on older servers ends in the catch and returns
            // null.
            if (achado instanceof Sound) {
                return (Sound) achado;
            }
            // A '_' of the name may also be a '_' inside a key segment ("block.note_block.pling"),
            // so each sound's key is written as a name and compared.
            final Method chaveDoSom = Class.forName("org.bukkit.Keyed").getMethod("getKey");
            final Method textoDaChave = classeKey.getMethod("getKey");
            for (final Object som : (Iterable<?>) registroSons) {
                final String comoNome = String.valueOf(textoDaChave.invoke(chaveDoSom.invoke(som)));
                if (som instanceof Sound && comoNome.replace('.', '_').toUpperCase(Locale.ROOT).equals(nome)) {
                    return (Sound) som;
                }
            }
            return null;
        } catch (final Throwable ignorado) {
            return null;
        }
    }

    /** Limpa o cache de nomes e o método {@code valueOf} guardado. */
    public static void limparCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
        // Resetting it just forces the next lookup to fetch valueOf again.
        metodoValueOf = null;
    }
}
