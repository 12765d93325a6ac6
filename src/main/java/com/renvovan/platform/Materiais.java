/*
 * Maps material names between the modern Bukkit naming and the legacy name-plus-data scheme, so
 * one name such as "RED_WOOL" or "WOOL:14" yields a Material and an ItemStack on whichever server
 * runs it. The static initializer fills a forward table (modern name to legacy name and data) and
 * a reverse table (legacy name or "legacy:data" to modern name) through r, porCor, porMadeira and
 * ovos, plus ordered substitute lists for spawn eggs. de normalizes the text, checks a shared
 * cache and otherwise calls resolver, which takes a post-flattening or legacy path chosen once by
 * whether GRASS_BLOCK exists. item builds the stack and, on legacy servers, adds the data from
 * dataDe and, for eggs, the mob through reflection. Results, null included, stay cached until
 * limparCache.
 */
package com.renvovan.platform;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Materiais {

    /**
     * Index order is the legacy data value: porCor gives RED (index 14) "WOOL:14", or 15 - 14 = 1
     * for the reversed dye and banner tables.
     */
    private static final String[] CORES = {"WHITE", "ORANGE", "MAGENTA", "LIGHT_BLUE", "YELLOW", "LIME",
                                           "PINK", "GRAY", "LIGHT_GRAY", "CYAN", "PURPLE", "BLUE",
                                           "BROWN", "GREEN", "RED", "BLACK"};
    /**
     * Index is the legacy data for planks, saplings and slabs; logs and leaves split these six
     * over two legacy names, handled by the loops in the static block.
     */
    private static final String[] MADEIRAS = {"OAK", "SPRUCE", "BIRCH", "JUNGLE", "ACACIA", "DARK_OAK"};

    /**
     * These maps are declared above the static block that fills them; an initialized field placed
     * after that block would be reset once the block has run.
     */
    private static final Map<String, Legado> PARA_LEGADO = new HashMap<String, Legado>();
    /** Nome legado (ou "legado:data") -> nome moderno. */
    private static final Map<String, String> PARA_MODERNO = new HashMap<String, String>();
    /**
     * Keys are "<MOB>_SPAWN_EGG"; the value lists substitute egg names in the order ovoQueExiste
     * tries them.
     */
    private static final Map<String, String[]> OVO_SUBSTITUTO = new HashMap<String, String[]>();
    /**
     * Last-resort eggs, tried in this order only by the outermost ovoQueExiste call.
     */
    private static final String[] OVO_GENERICO = {"GHAST_SPAWN_EGG", "SHEEP_SPAWN_EGG", "PIG_SPAWN_EGG"};
    /**
     * Keyed by the normalized text, data suffix included, so "WOOL" and "WOOL:14" are separate
     * entries; null results are stored too, and containsKey tells them apart from misses.
     */
    private static final Map<String, Material> CACHE = new HashMap<String, Material>();

    /**
     * Evaluated once at class load; every later choice between the modern and legacy paths reads
     * this flag.
     */
    private static final boolean POS_FLATTENING = Material.getMaterial("GRASS_BLOCK") != null;
    /**
     * Filled at the end of the static block and compared against an egg's Legado data in
     * existeComoOvo.
     */
    private static final Set<Integer> OVOS_DA_1_8;

    static {
        porCor("WOOL", "WOOL", false);
        porCor("CARPET", "CARPET", false);
        porCor("STAINED_GLASS", "STAINED_GLASS", false);
        porCor("STAINED_GLASS_PANE", "STAINED_GLASS_PANE", false);
        porCor("TERRACOTTA", "STAINED_CLAY", false);
        porCor("CONCRETE", "CONCRETE", false);
        porCor("CONCRETE_POWDER", "CONCRETE_POWDER", false);
        porCor("SHULKER_BOX", "SHULKER_BOX", false);
        porCor("BED", "BED", false);
        // Dye and banner data run backwards: WHITE_DYE becomes INK_SACK:15 and BLACK_BANNER
        // becomes BANNER:0.
        porCor("DYE", "INK_SACK", true);
        porCor("BANNER", "BANNER", true);

        porMadeira("PLANKS", "WOOD");
        porMadeira("SAPLING", "SAPLING");
        porMadeira("SLAB", "WOOD_STEP");
        // Oak to jungle sit in LOG and LEAVES with data 0-3; _LOG and _WOOD share one pair, so the
        // reverse key "LOG:1" keeps SPRUCE_LOG, which is registered first.
        for (int i = 0; i < 4; i++) {
            r(MADEIRAS[i] + "_LOG", "LOG", i);
            r(MADEIRAS[i] + "_WOOD", "LOG", i);
            r(MADEIRAS[i] + "_LEAVES", "LEAVES", i);
        }
        // Acacia and dark oak restart at data 0 under the second legacy names: ACACIA (index 4)
        // becomes LOG_2:0 and DARK_OAK becomes LOG_2:1.
        for (int i = 4; i < 6; i++) {
            r(MADEIRAS[i] + "_LOG", "LOG_2", i - 4);
            r(MADEIRAS[i] + "_WOOD", "LOG_2", i - 4);
            r(MADEIRAS[i] + "_LEAVES", "LEAVES_2", i - 4);
        }
        r("OAK_STAIRS", "WOOD_STAIRS", 0);
        r("SPRUCE_STAIRS", "SPRUCE_WOOD_STAIRS", 0);
        r("BIRCH_STAIRS", "BIRCH_WOOD_STAIRS", 0);
        r("JUNGLE_STAIRS", "JUNGLE_WOOD_STAIRS", 0);
        r("OAK_FENCE", "FENCE", 0);
        r("OAK_FENCE_GATE", "FENCE_GATE", 0);
        r("OAK_DOOR", "WOOD_DOOR", 0);
        r("IRON_DOOR", "IRON_DOOR_ITEM", 0);
        r("OAK_TRAPDOOR", "TRAP_DOOR", 0);
        r("OAK_BOAT", "BOAT", 0);
        r("SPRUCE_BOAT", "BOAT_SPRUCE", 0);
        r("BIRCH_BOAT", "BOAT_BIRCH", 0);
        r("JUNGLE_BOAT", "BOAT_JUNGLE", 0);
        r("ACACIA_BOAT", "BOAT_ACACIA", 0);
        r("DARK_OAK_BOAT", "BOAT_DARK_OAK", 0);

        // Plain STONE is never registered, so "STONE" resolves by its own name on both paths.
        r("GRANITE", "STONE", 1);
        r("POLISHED_GRANITE", "STONE", 2);
        r("DIORITE", "STONE", 3);
        r("POLISHED_DIORITE", "STONE", 4);
        r("ANDESITE", "STONE", 5);
        r("POLISHED_ANDESITE", "STONE", 6);
        r("COARSE_DIRT", "DIRT", 1);
        r("PODZOL", "DIRT", 2);

        r("STONE_BRICKS", "SMOOTH_BRICK", 0);
        r("MOSSY_STONE_BRICKS", "SMOOTH_BRICK", 1);
        r("CRACKED_STONE_BRICKS", "SMOOTH_BRICK", 2);
        r("CHISELED_STONE_BRICKS", "SMOOTH_BRICK", 3);
        r("CHISELED_SANDSTONE", "SANDSTONE", 1);
        r("SMOOTH_SANDSTONE", "SANDSTONE", 2);
        r("CHISELED_QUARTZ_BLOCK", "QUARTZ_BLOCK", 1);
        r("QUARTZ_PILLAR", "QUARTZ_BLOCK", 2);
        r("PRISMARINE_BRICKS", "PRISMARINE", 1);
        r("DARK_PRISMARINE", "PRISMARINE", 2);
        r("WET_SPONGE", "SPONGE", 1);

        // Data 2 is not registered for STEP, so "STEP:2" finds no reverse entry of its own and
        // resolver moves on to the plain name.
        r("STONE_SLAB", "STEP", 0);
        r("SANDSTONE_SLAB", "STEP", 1);
        r("COBBLESTONE_SLAB", "STEP", 3);
        r("BRICK_SLAB", "STEP", 4);
        r("STONE_BRICK_SLAB", "STEP", 5);
        r("NETHER_BRICK_SLAB", "STEP", 6);
        r("QUARTZ_SLAB", "STEP", 7);
        r("COBBLESTONE_WALL", "COBBLE_WALL", 0);
        r("MOSSY_COBBLESTONE_WALL", "COBBLE_WALL", 1);
        // Here a modern name is also a legacy key; after flattening, resolver tries the direct
        // name before the reverse table, so "BRICK" stays the modern BRICK, while on legacy
        // servers the forward table turns it into CLAY_BRICK.
        r("BRICKS", "BRICK", 0);
        r("BRICK", "CLAY_BRICK", 0);
        r("NETHER_BRICKS", "NETHER_BRICK", 0);
        r("NETHER_BRICK", "NETHER_BRICK_ITEM", 0);
        r("TERRACOTTA", "HARD_CLAY", 0);
        r("NETHER_QUARTZ_ORE", "QUARTZ_ORE", 0);
        r("END_STONE", "ENDER_STONE", 0);
        r("MAGMA_BLOCK", "MAGMA", 0);
        r("SNOWBALL", "SNOW_BALL", 0);

        r("GRASS_BLOCK", "GRASS", 0);
        r("SHORT_GRASS", "LONG_GRASS", 1);
        r("FERN", "LONG_GRASS", 2);
        r("TALL_GRASS", "DOUBLE_PLANT", 2);
        r("LARGE_FERN", "DOUBLE_PLANT", 3);
        r("SUNFLOWER", "DOUBLE_PLANT", 0);
        r("LILAC", "DOUBLE_PLANT", 1);
        r("ROSE_BUSH", "DOUBLE_PLANT", 4);
        r("PEONY", "DOUBLE_PLANT", 5);
        r("DANDELION", "YELLOW_FLOWER", 0);
        r("POPPY", "RED_ROSE", 0);
        r("BLUE_ORCHID", "RED_ROSE", 1);
        r("ALLIUM", "RED_ROSE", 2);
        r("AZURE_BLUET", "RED_ROSE", 3);
        r("RED_TULIP", "RED_ROSE", 4);
        r("ORANGE_TULIP", "RED_ROSE", 5);
        r("WHITE_TULIP", "RED_ROSE", 6);
        r("PINK_TULIP", "RED_ROSE", 7);
        r("OXEYE_DAISY", "RED_ROSE", 8);
        r("LILY_PAD", "WATER_LILY", 0);
        r("COBWEB", "WEB", 0);
        r("DIRT_PATH", "GRASS_PATH", 0);

        r("NETHER_PORTAL", "PORTAL", 0);
        r("END_PORTAL", "ENDER_PORTAL", 0);
        r("END_PORTAL_FRAME", "ENDER_PORTAL_FRAME", 0);

        r("CRAFTING_TABLE", "WORKBENCH", 0);
        r("ENCHANTING_TABLE", "ENCHANTMENT_TABLE", 0);
        r("SPAWNER", "MOB_SPAWNER", 0);
        r("REDSTONE_LAMP", "REDSTONE_LAMP_OFF", 0);
        r("REDSTONE_TORCH", "REDSTONE_TORCH_ON", 0);
        r("COMPARATOR", "REDSTONE_COMPARATOR", 0);
        r("REPEATER", "DIODE", 0);
        r("PISTON", "PISTON_BASE", 0);
        r("STICKY_PISTON", "PISTON_STICKY_BASE", 0);
        r("GLASS_PANE", "THIN_GLASS", 0);
        r("IRON_BARS", "IRON_FENCE", 0);
        r("RAIL", "RAILS", 0);
        r("BREWING_STAND", "BREWING_STAND_ITEM", 0);
        r("CAULDRON", "CAULDRON_ITEM", 0);
        r("FLOWER_POT", "FLOWER_POT_ITEM", 0);
        r("CHEST_MINECART", "STORAGE_MINECART", 0);
        r("FURNACE_MINECART", "POWERED_MINECART", 0);
        r("TNT_MINECART", "EXPLOSIVE_MINECART", 0);
        // Both names map to SIGN:0, so the reverse key "SIGN" keeps OAK_SIGN, registered first.
        r("OAK_SIGN", "SIGN", 0);
        r("SIGN", "SIGN", 0);
        r("PLAYER_HEAD", "SKULL_ITEM", 3);
        r("SKELETON_SKULL", "SKULL_ITEM", 0);
        r("WITHER_SKELETON_SKULL", "SKULL_ITEM", 1);
        r("ZOMBIE_HEAD", "SKULL_ITEM", 2);
        r("CREEPER_HEAD", "SKULL_ITEM", 4);
        r("DRAGON_HEAD", "SKULL_ITEM", 5);

        r("ENDER_EYE", "EYE_OF_ENDER", 0);
        r("EXPERIENCE_BOTTLE", "EXP_BOTTLE", 0);
        r("FIRE_CHARGE", "FIREBALL", 0);
        r("FIREWORK_ROCKET", "FIREWORK", 0);
        r("FIREWORK_STAR", "FIREWORK_CHARGE", 0);
        r("WRITABLE_BOOK", "BOOK_AND_QUILL", 0);
        r("ENCHANTED_BOOK", "ENCHANTED_BOOK", 0);
        r("MAP", "EMPTY_MAP", 0);
        r("FILLED_MAP", "MAP", 0);
        r("CLOCK", "WATCH", 0);
        r("LEAD", "LEASH", 0);
        r("GUNPOWDER", "SULPHUR", 0);
        r("NETHER_WART", "NETHER_STALK", 0);
        // The dye colours took "INK_SACK", "INK_SACK:15", ":3" and ":4" first, so these four lines
        // add only forward entries; reverse lookups give BLACK_DYE, WHITE_DYE, BROWN_DYE and
        // BLUE_DYE.
        r("INK_SAC", "INK_SACK", 0);
        r("BONE_MEAL", "INK_SACK", 15);
        r("COCOA_BEANS", "INK_SACK", 3);
        r("LAPIS_LAZULI", "INK_SACK", 4);
        r("WHEAT_SEEDS", "SEEDS", 0);
        r("POTATO", "POTATO_ITEM", 0);
        r("CARROT", "CARROT_ITEM", 0);
        r("MELON", "MELON_BLOCK", 0);
        r("MELON_SLICE", "MELON", 0);
        r("ENCHANTED_GOLDEN_APPLE", "GOLDEN_APPLE", 1);
        r("PORKCHOP", "PORK", 0);
        r("COOKED_PORKCHOP", "GRILLED_PORK", 0);
        r("BEEF", "RAW_BEEF", 0);
        r("CHICKEN", "RAW_CHICKEN", 0);
        r("COD", "RAW_FISH", 0);
        r("SALMON", "RAW_FISH", 1);
        r("TROPICAL_FISH", "RAW_FISH", 2);
        r("PUFFERFISH", "RAW_FISH", 3);
        r("COOKED_COD", "COOKED_FISH", 0);
        r("COOKED_SALMON", "COOKED_FISH", 1);

        // Shovels get their own lines below because every legacy shovel name, not only wood and
        // gold, ends in SPADE.
        for (String tipo : new String[]{"SWORD", "AXE", "PICKAXE", "HOE"}) {
            r("WOODEN_" + tipo, "WOOD_" + tipo, 0);
            r("GOLDEN_" + tipo, "GOLD_" + tipo, 0);
        }
        r("WOODEN_SHOVEL", "WOOD_SPADE", 0);
        r("STONE_SHOVEL", "STONE_SPADE", 0);
        r("IRON_SHOVEL", "IRON_SPADE", 0);
        r("GOLDEN_SHOVEL", "GOLD_SPADE", 0);
        r("DIAMOND_SHOVEL", "DIAMOND_SPADE", 0);
        for (String peca : new String[]{"HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS"}) {
            r("GOLDEN_" + peca, "GOLD_" + peca, 0);
        }

        // Registers the egg entries and substitute lists before the 1.8 id set below is built.
        ovos();

        // Ids de mob com ovo na 1.8: sem SpawnEggMeta, só esses datas contam como ovo.
        OVOS_DA_1_8 = new HashSet<Integer>(Arrays.asList(
                50, 51, 52, 54, 55, 56, 57, 58, 59, 60, 61, 62,
                65, 66, 67, 68,
                90, 91, 92, 93, 94, 95, 96, 98,
                100, 101,
                120));
    }

    private Materiais() {
    }

    /** Ovos legados (MONSTER_EGG:id do mob) e os substitutos de cada mob. */
    private static void ovos() {
        // Each row is a mob name and its legacy entity id; ZOMBIFIED_PIGLIN and ZOMBIE_PIGMAN
        // share 57, so the reverse key "MONSTER_EGG:57" keeps ZOMBIFIED_PIGLIN.
        Object[][] mobs = {
                {"CREEPER", 50}, {"SKELETON", 51}, {"SPIDER", 52},
                {"ZOMBIE", 54}, {"SLIME", 55}, {"GHAST", 56}, {"ZOMBIFIED_PIGLIN", 57},
                {"ZOMBIE_PIGMAN", 57}, {"ENDERMAN", 58}, {"CAVE_SPIDER", 59},
                {"SILVERFISH", 60}, {"BLAZE", 61}, {"MAGMA_CUBE", 62},
                {"BAT", 65}, {"WITCH", 66}, {"ENDERMITE", 67}, {"GUARDIAN", 68},
                {"SHULKER", 69},
                {"PIG", 90}, {"SHEEP", 91}, {"COW", 92}, {"CHICKEN", 93},
                {"SQUID", 94}, {"WOLF", 95}, {"MOOSHROOM", 96},
                {"OCELOT", 98}, {"HORSE", 100}, {"RABBIT", 101},
                {"POLAR_BEAR", 102}, {"LLAMA", 103}, {"PARROT", 105},
                {"VILLAGER", 120},
                {"ELDER_GUARDIAN", 4}, {"WITHER_SKELETON", 5}, {"STRAY", 6},
                {"HUSK", 23}, {"ZOMBIE_VILLAGER", 27}, {"SKELETON_HORSE", 28},
                {"ZOMBIE_HORSE", 29}, {"DONKEY", 31}, {"MULE", 32}, {"EVOKER", 34},
                {"VEX", 35}, {"VINDICATOR", 36}};
        for (Object[] mob : mobs) {
            // The data stored for an egg is the entity id, which item and mobNoOvo later read
            // back.
            r(mob[0] + "_SPAWN_EGG", "MONSTER_EGG", (Integer) mob[1]);
        }

        // A substitute may have substitutes of its own (PIGLIN_BRUTE to PIGLIN to
        // ZOMBIFIED_PIGLIN), and ZOMBIFIED_PIGLIN and ZOMBIE_PIGMAN name each other;
        // ovoQueExiste's depth limit ends such cycles.
        sub("IRON_GOLEM", "WOLF", "SKELETON");
        sub("SNOW_GOLEM", "POLAR_BEAR", "GHAST");
        sub("WITHER", "WITHER_SKELETON", "SKELETON");
        sub("ENDER_DRAGON", "ENDERMAN");
        sub("GIANT", "ZOMBIE");
        sub("ILLUSIONER", "EVOKER", "VINDICATOR", "WITCH");
        sub("ZOMBIFIED_PIGLIN", "ZOMBIE_PIGMAN");
        sub("ZOMBIE_PIGMAN", "ZOMBIFIED_PIGLIN");
        sub("MOOSHROOM", "COW");
        sub("WITHER_SKELETON", "SKELETON");
        sub("ELDER_GUARDIAN", "GUARDIAN");
        sub("STRAY", "SKELETON");
        sub("HUSK", "ZOMBIE");
        sub("DROWNED", "ZOMBIE");
        sub("ZOMBIE_VILLAGER", "ZOMBIE");
        sub("ZOMBIE_HORSE", "HORSE");
        sub("SKELETON_HORSE", "HORSE");
        sub("DONKEY", "HORSE");
        sub("MULE", "HORSE");
        sub("LLAMA", "HORSE");
        sub("TRADER_LLAMA", "LLAMA", "HORSE");
        sub("WANDERING_TRADER", "VILLAGER");
        sub("PILLAGER", "VINDICATOR", "WITCH");
        sub("RAVAGER", "VINDICATOR", "COW");
        sub("EVOKER", "VINDICATOR", "WITCH");
        sub("VINDICATOR", "WITCH");
        sub("VEX", "BLAZE");
        sub("PHANTOM", "BAT");
        sub("FOX", "WOLF");
        sub("CAT", "OCELOT");
        sub("PANDA", "POLAR_BEAR", "SHEEP");
        sub("POLAR_BEAR", "SHEEP");
        sub("BEE", "BLAZE", "CHICKEN");
        sub("PIGLIN", "ZOMBIFIED_PIGLIN", "ZOMBIE_PIGMAN");
        sub("PIGLIN_BRUTE", "PIGLIN", "ZOMBIFIED_PIGLIN", "ZOMBIE_PIGMAN");
        sub("HOGLIN", "PIG");
        sub("ZOGLIN", "HOGLIN", "PIG");
        sub("STRIDER", "MAGMA_CUBE");
        sub("GOAT", "SHEEP");
        sub("AXOLOTL", "SQUID");
        sub("GLOW_SQUID", "SQUID");
        sub("DOLPHIN", "SQUID");
        sub("TURTLE", "SQUID");
        sub("COD", "SQUID");
        sub("SALMON", "SQUID");
        sub("PUFFERFISH", "SQUID");
        sub("TROPICAL_FISH", "SQUID");
        sub("PARROT", "CHICKEN");
        sub("RABBIT", "CHICKEN");
        // mobs mais novos: tentam um parecido; sem nenhum, cai no ovo genérico.
        sub("ALLAY", "VEX", "BLAZE");
        sub("WARDEN", "WITHER_SKELETON", "SKELETON");
        sub("FROG", "SLIME");
        sub("TADPOLE", "SQUID");
        sub("CAMEL", "HORSE");
        sub("SNIFFER", "COW");
        sub("ARMADILLO", "WOLF");
        sub("BREEZE", "BLAZE");
        sub("BOGGED", "STRAY", "SKELETON");
        sub("CREAKING", "ENDERMAN");
        sub("SHULKER", "ENDERMITE");
    }

    /**
     * Adds the egg suffix to every name; a second call for the same mob would replace the earlier
     * list.
     */
    private static void sub(String mob, String... parecidos) {
        String[] ovos = new String[parecidos.length];
        for (int i = 0; i < parecidos.length; i++) {
            ovos[i] = parecidos[i] + "_SPAWN_EGG";
        }
        OVO_SUBSTITUTO.put(mob + "_SPAWN_EGG", ovos);
    }

    /**
     * Returns the name of an egg that exists on this server: the egg itself, else substitutes
     * searched depth-first in list order, else, at depth 0 only, the first existing generic egg.
     * Names without the egg suffix give null, which lets resolver pass its result straight to
     * porNome. Example on a legacy server without SpawnEggMeta: BEE is not in the forward table,
     * so BLAZE is tried; its id 61 is in the 1.8 set, giving BLAZE_SPAWN_EGG.
     */
    private static String ovoQueExiste(String ovo, int profundidade) {
        if (ovo == null || !ovo.endsWith("_SPAWN_EGG")) {
            return null;
        }
        if (existeComoOvo(ovo)) {
            return ovo;
        }
        String[] parecidos = OVO_SUBSTITUTO.get(ovo);
        // Depth stops at 4, so the mutual ZOMBIFIED_PIGLIN and ZOMBIE_PIGMAN entries cannot
        // recurse forever.
        if (parecidos != null && profundidade < 4) {
            // PANDA example: if POLAR_BEAR's egg is missing, its own chain reaches SHEEP, which
            // differs from POLAR_BEAR and is generic, so it is skipped; SHEEP then comes up as
            // PANDA's second entry and is accepted.
            for (String parecido : parecidos) {
                String achado = ovoQueExiste(parecido, profundidade + 1);
                // A substitute that only resolved, through its own substitutes, to a generic egg is
                // skipped, so a later, more specific substitute in the list still gets its chance
                // before the generic fallback; a generic egg named here (HOGLIN -> PIG) counts.
                if (achado != null && (achado.equals(parecido) || !OVO_GENERICO_SET.contains(achado))) {
                    return achado;
                }
            }
        }
        // Nested calls report failure instead of picking a generic, leaving that choice to the
        // outermost call.
        if (profundidade > 0) {
            return null;
        }
        for (String generico : OVO_GENERICO) {
            if (existeComoOvo(generico)) {
                return generico;
            }
        }
        // Null when not even a generic egg exists.
        return null;
    }

    /**
     * Only read at call time, so being declared after the static block is enough; it needs
     * OVO_GENERICO, declared earlier.
     */
    private static final Set<String> OVO_GENERICO_SET = new HashSet<String>(Arrays.asList(OVO_GENERICO));

    /**
     * After flattening, existence is just a Material of that name. Before it, the egg must be in
     * the forward table, MONSTER_EGG must exist, and either SpawnEggMeta is present or the id is a
     * 1.8 one. Example: POLAR_BEAR (102) counts as missing without SpawnEggMeta.
     */
    private static boolean existeComoOvo(String ovo) {
        if (POS_FLATTENING) {
            return porNome(ovo) != null;
        }
        return PARA_LEGADO.containsKey(ovo) && porNome("MONSTER_EGG") != null
                && (OVO_POR_META || OVOS_DA_1_8.contains((int) PARA_LEGADO.get(ovo).data));
    }

    /**
     * Computed once at class load by probing for the class.
     */
    private static final boolean OVO_POR_META = existeClasse("org.bukkit.inventory.meta.SpawnEggMeta");

    /**
     * Class.forName also initializes the class it finds.
     */
    private static boolean existeClasse(String nome) {
        try {
            Class.forName(nome);
            return true;
        } catch (Throwable naoTem) { // erro de ligação também conta como ausente
            return false;
        }
    }

    private static void porCor(String sufixoModerno, String nomeLegado, boolean aoContrario) {
        for (int i = 0; i < CORES.length; i++) {
            r(CORES[i] + "_" + sufixoModerno, nomeLegado, aoContrario ? 15 - i : i);
        }
    }

    private static void porMadeira(String sufixoModerno, String nomeLegado) {
        for (int i = 0; i < MADEIRAS.length; i++) {
            r(MADEIRAS[i] + "_" + sufixoModerno, nomeLegado, i);
        }
    }

    /**
     * The forward put overwrites, so the last call for a modern name wins, while the reverse
     * entries below keep the first; a data-0 entry answers both "legado" and "legado:0".
     */
    private static void r(String moderno, String legado, int data) {
        PARA_LEGADO.put(moderno, new Legado(legado, (short) data));
        // reverso: a primeira chamada para cada "legado:data" vence. Data 0 também
        // responde "legado:0".
        String chave = data == 0 ? legado : legado + ":" + data;
        if (!PARA_MODERNO.containsKey(chave)) {
            PARA_MODERNO.put(chave, moderno);
        }
        if (data == 0 && !PARA_MODERNO.containsKey(legado + ":0")) {
            PARA_MODERNO.put(legado + ":0", moderno);
        }
    }

    /* ---------------------------------------------------------------------------------- */
    /*  resolução                                                                         */
    /* ---------------------------------------------------------------------------------- */

    public static Material de(String texto) {
        // Null or blank text gives null without touching the cache. resolver runs outside the
        // lock, so two threads may resolve the same key at once; both store the result of the same
        // lookup.
        String chave = normalizar(texto);
        if (chave == null) {
            return null;
        }
        synchronized (CACHE) {
            if (CACHE.containsKey(chave)) {
                return CACHE.get(chave);
            }
        }
        Material achado = resolver(chave);
        synchronized (CACHE) {
            CACHE.put(chave, achado);
        }
        return achado;
    }

    /**
     * padrao is returned both for unusable text and for names this server lacks.
     */
    public static Material de(String texto, Material padrao) {
        Material achado = de(texto);
        return achado != null ? achado : padrao;
    }

    public static boolean existe(String texto) {
        return de(texto) != null;
    }

    /** Item pronto a partir do nome (aceita id:data). Null se o material não existe nesta versão. */
    public static ItemStack item(String texto) {
        // Same as the two-argument form with quantity 1.
        return item(texto, 1);
    }

    public static ItemStack item(String texto, int quantidade) {
        Material material = de(texto);
        if (material == null) {
            return null;
        }
        // Quantities below 1 become 1; no upper bound is applied.
        ItemStack item = new ItemStack(material, Math.max(1, quantidade));
        // After flattening, the Material alone tells the variant, so no data is set.
        if (!POS_FLATTENING) {
            // Example: "RED_WOOL" gives WOOL from de and 14 here, set as durability.
            short data = dataDe(texto);
            if (data != 0) {
                item.setDurability(data);
                // MONSTER_EGG: grava também o mob no meta, quando houver SpawnEggMeta.
                if ("MONSTER_EGG".equals(material.name())) {
                    mobNoOvo(item, data);
                }
            }
        }
        return item;
    }

    /** Data legada do material ("WET_SPONGE" -> 1, "WOOL:14" -> 14). 0 se não houver. */
    public static short dataDe(String texto) {
        // An explicit suffix wins, even over a modern name: "minecraft:wool:14" normalizes to
        // "WOOL:14" and returns 14; a non-numeric or out-of-range suffix returns 0.
        String chave = normalizar(texto);
        if (chave == null) {
            return 0;
        }
        int doisPontos = chave.indexOf(':');
        if (doisPontos >= 0) {
            try {
                return Short.parseShort(chave.substring(doisPontos + 1));
            } catch (NumberFormatException naoEhNumero) {
                return 0;
            }
        }
        // On legacy servers an egg uses the id of whichever egg ovoQueExiste picks, so
        // "BEE_SPAWN_EGG" returns 61 there.
        if (!POS_FLATTENING && chave.endsWith("_SPAWN_EGG")) {
            String ovo = ovoQueExiste(chave, 0);
            Legado doOvo = ovo == null ? null : PARA_LEGADO.get(ovo);
            return doOvo == null ? (short) 0 : doOvo.data;
        }
        // Unknown names and plain legacy names return 0.
        Legado legado = PARA_LEGADO.get(chave);
        return legado == null ? (short) 0 : legado.data;
    }

    /** Define, por reflexão, o mob do ovo a partir do id legado; sem SpawnEggMeta não faz nada. */
    private static void mobNoOvo(ItemStack item, short id) {
        // Reflection keeps this class loadable on servers without SpawnEggMeta; any failure leaves
        // the item with its durability only.
        try {
            Object meta = item.getItemMeta();
            Class<?> ovoMeta = Class.forName("org.bukkit.inventory.meta.SpawnEggMeta");
            if (!ovoMeta.isInstance(meta)) {
                return;
            }
            // EntityType.fromId maps the legacy id to a type; null means this server has no such
            // entity.
            Object tipo = EntityType.class.getMethod("fromId", int.class).invoke(null, (int) id);
            if (tipo == null) {
                return;
            }
            ovoMeta.getMethod("setSpawnedType", EntityType.class).invoke(meta, tipo);
            // Changes made to the meta reach the item only when it is set back.
            item.setItemMeta((ItemMeta) meta);
        } catch (Throwable e) {
            // plataforma sem SpawnEggMeta (ou entidade ainda não existe nesta): fica o item puro.
        }
    }

    /**
     * Cached nulls go too, so names that failed earlier are resolved again on the next call.
     */
    public static void limparCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /* ---------------------------------------------------------------------------------- */
    /*  interno                                                                            */
    /* ---------------------------------------------------------------------------------- */

    private static String normalizar(String texto) {
        // Example: " minecraft:light-blue wool " becomes "LIGHT_BLUE_WOOL". Only a leading
        // "minecraft" namespace is cut, so "wool:14" keeps its data suffix, and Locale.ROOT keeps
        // the upper-casing independent of the default locale.
        if (texto == null) {
            return null;
        }
        String limpo = texto.trim();
        if (limpo.isEmpty()) {
            return null;
        }
        int namespace = limpo.indexOf(':');
        if (namespace >= 0 && limpo.substring(0, namespace).equalsIgnoreCase("minecraft")) {
            limpo = limpo.substring(namespace + 1);
        }
        return limpo.toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    /**
     * Splits "NAME:n" into name and data; a bad suffix gives data 0 but keeps the whole text as
     * the key used in the reverse lookup.
     */
    private static Material resolver(String chave) {
        String semData = chave;
        short data = 0;
        int doisPontos = chave.indexOf(':');
        if (doisPontos >= 0) {
            semData = chave.substring(0, doisPontos);
            try {
                data = Short.parseShort(chave.substring(doisPontos + 1));
            } catch (NumberFormatException naoEhNumero) {
                data = 0;
            }
        }

        if (POS_FLATTENING) {
            // "legado:data" primeiro pela tabela reversa; depois nome direto, legado e ovo.
            if (data != 0) {
                // The full key is used, so "WOOL:14" finds RED_WOOL.
                Material porData = porNome(PARA_MODERNO.get(chave));
                if (porData != null) {
                    return porData;
                }
            }
            // Direct names come before the reverse table so that modern names that are also legacy
            // keys (BRICK, MAP, MELON) resolve to themselves.
            Material direto = porNome(semData);
            if (direto != null) {
                return direto;
            }
            // Plain legacy names go through the reverse table: "WOOL" becomes WHITE_WOOL.
            Material porLegado = porNome(PARA_MODERNO.get(semData));
            if (porLegado != null) {
                return porLegado;
            }
            // Eggs missing on this server fall back to a substitute or generic egg; other names
            // reach porNome(null) and give null.
            return porNome(ovoQueExiste(semData, 0));
        }

        // Pré-flattening: qualquer _SPAWN_EGG aceito vira MONSTER_EGG.
        if (semData.endsWith("_SPAWN_EGG")) {
            // Only the Material is returned here; the chosen egg's id reaches the item through
            // dataDe in item.
            return ovoQueExiste(semData, 0) == null ? null : porNome("MONSTER_EGG");
        }
        // Modern name to legacy name; the data is dropped here and applied by item.
        Legado legado = PARA_LEGADO.get(semData);
        if (legado != null) {
            Material traduzido = porNome(legado.nome);
            if (traduzido != null) {
                return traduzido;
            }
        }
        // Legacy names and names with no table entry are tried as they are, e.g. "INK_SACK:4"
        // resolves to INK_SACK.
        return porNome(semData);
    }

    /**
     * Exact-name lookup; null input and any Throwable from the platform both give null.
     */
    private static Material porNome(String nome) {
        if (nome == null) {
            return null;
        }
        try {
            return Material.getMaterial(nome);
        } catch (Throwable ignorado) {
            return null;
        }
    }

    /**
     * Holds a legacy material name and its data, which is a damage value or, for MONSTER_EGG
     * entries, the entity id.
     */
    private static final class Legado {
        private final String nome;
        private final short data;

        private Legado(String nome, short data) {
            this.nome = nome;
            this.data = data;
        }
    }
}
