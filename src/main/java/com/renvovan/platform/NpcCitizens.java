/*
 * Wraps one Citizens NPC behind Npcs.Npc and reaches Citizens only through reflection, so its
 * classes are looked up at runtime. resolver() looks up every Method handle once into static
 * fields and gets or creates a named registry backed by an in-memory data store. criarInterno
 * needs that step to succeed; it then creates, configures and spawns the NPC, and returns null on
 * any failure. Instance methods call the cached handles on the wrapped npc object and swallow
 * errors. Click handlers, scale and glow all work through the live Bukkit entity from getEntity(),
 * so they depend on the NPC being spawned.
 */
package com.renvovan.platform;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Implementação de NPCs via Citizens. Criada reflexivamente, então o
 * módulo compila sem o jar presente.
 */
final class NpcCitizens implements Npcs.Npc {

    /**
     * Name of the registry that resolver() reuses or creates; NPCs made here go into it rather
     * than into Citizens' default registry.
     */
    private static final String REGISTRO = "renvovan-npcs";
    /**
     * Metadata key that esconderNome writes to hide the name above the NPC.
     */
    private static final String CHAVE_NAMEPLATE = "nameplate-visible";

    /**
     * Handles shared by all instances and filled by resolver(); instances exist only after
     * criarInterno has passed resolver(), so these are set whenever an instance method runs.
     */
    private static Method mGetNamed;
    private static Method mCreateNamed;
    private static Method mCreateNPC;
    private static Method mSpawn;
    private static Method mGetEntity;
    private static Method mSetName;
    private static Method mDestroy;
    private static Method mIsSpawned;
    private static Method mTeleport;
    private static Method mData;
    /**
     * Left out of resolver() and looked up on the first esconderNome call from the runtime class
     * of the data() result, then reused.
     */
    private static Method mSetPersistent;
    private static java.lang.reflect.Constructor<?> ctorMemoryStore;
    private static Object registro;
    /** Terceiro componente da versão do Citizens (o 33 de 2.0.33) — define o formato do flag de nameplate. */
    private static int versaoMenorCitizens = 99;
    /**
     * resolvido records that lookup was attempted; ok holds its outcome, and later calls return ok
     * without retrying, even after a failure.
     */
    private static boolean resolvido;
    private static boolean ok;

    /**
     * The Citizens NPC instance, held as Object because its type is not linked at compile time.
     */
    private final Object npc;

    private NpcCitizens(Object npc) { this.npc = npc; }

    @Override
    public void equipar(org.bukkit.inventory.ItemStack mao, org.bukkit.inventory.ItemStack cabeca,
                        org.bukkit.inventory.ItemStack peito, org.bukkit.inventory.ItemStack pernas,
                        org.bukkit.inventory.ItemStack pes) {
        // Any reflective failure below, including a missing trait class, falls back to the
        // interface's default equipar.
        try {
            // trait Equipment do Citizens (sem depender do tipo em compilação).
            final Class<?> equipamento = Class.forName("net.citizensnpcs.api.trait.trait.Equipment");
            // getOrAddTrait; se ausente (versões antigas), usamos getTrait.
            Object trait;
            try {
                trait = npc.getClass().getMethod("getOrAddTrait", Class.class).invoke(npc, equipamento);
            } catch (NoSuchMethodException antigo) {
                // Only a missing getOrAddTrait leads here; other exceptions go to the outer catch.
                trait = npc.getClass().getMethod("getTrait", Class.class).invoke(npc, equipamento);
            }
            if (trait == null) { Npcs.Npc.super.equipar(mao, cabeca, peito, pernas, pes); return; }
            // The two arrays line up by index: itens[i] goes to slot nomes[i], or to int slot i
            // when the enum class is absent, e.g. i=3 puts pernas in LEGGINGS or slot 3.
            final org.bukkit.inventory.ItemStack[] itens = {mao, cabeca, peito, pernas, pes};
            // nomes das constantes de EquipmentSlot, na ordem dos índices
            final String[] nomes = {"HAND", "HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS"};
            Class<?> slot = null;
            try { slot = Class.forName("net.citizensnpcs.api.trait.trait.Equipment$EquipmentSlot"); }
            catch (ClassNotFoundException ignorado) { /* usa a sobrecarga por int */ }
            for (int i = 0; i < itens.length; i++) {
                // A null item becomes AIR, so that slot is cleared instead of being skipped.
                final org.bukkit.inventory.ItemStack item = itens[i] == null ? new org.bukkit.inventory.ItemStack(org.bukkit.Material.AIR) : itens[i];
                if (slot != null) {
                    Object constante = null;
                    // Linear scan of the enum constants by name; the last match wins.
                    for (Object c : slot.getEnumConstants()) if (((Enum<?>) c).name().equals(nomes[i])) constante = c;
                    trait.getClass().getMethod("set", slot, org.bukkit.inventory.ItemStack.class).invoke(trait, constante, item);
                } else {
                    trait.getClass().getMethod("set", int.class, org.bukkit.inventory.ItemStack.class).invoke(trait, i, item);
                }
            }
        } catch (Throwable semTrait) { Npcs.Npc.super.equipar(mao, cabeca, peito, pernas, pes); }
    }

    /** Cria via Citizens (em qualquer tipo) ou {@code null} se indisponível. */
    static NpcCitizens tentarCriar(final StarPlugin dono, final Location local,
                                   final EntityType tipo, final String nome) {
        // A null type defaults to a player NPC; dono is not used on this path.
        return criarInterno(local, tipo == null ? EntityType.PLAYER : tipo, nome, null);
    }

    /** Cria um NPC jogador via Citizens. */
    static NpcCitizens tentarCriarJogador(final StarPlugin dono, final Location local,
                                          final String nome, final String skin) {
        return criarInterno(local, EntityType.PLAYER, nome, skin);
    }

    private static NpcCitizens criarInterno(final Location local, final EntityType tipo,
                                            final String nome, final String skin) {
        if (!resolver()) return null;
        try {
            // A null name becomes a single space; any other name is run through Npcs.colorir
            // first.
            final Object criado = mCreateNPC.invoke(registro, tipo,
                    nome == null ? " " : Npcs.colorir(nome));
            final NpcCitizens wrap = new NpcCitizens(criado);
            // Skin, hidden nameplate and tablist flag are all set before spawn, so the spawned
            // entity starts with them.
            if (skin != null && !skin.trim().isEmpty()) aplicarSkin(criado, skin.trim());
            // sem nome: esconde o nameplate antes do spawn.
            if (nome == null || nome.trim().isEmpty()) wrap.esconderNome();
            // NPC jogador: tira da tablist.
            if (tipo == EntityType.PLAYER) {
                // Best effort: if this metadata call fails, creation carries on with the NPC still
                // listed.
                try {
                    final Class<?> npcCls = Class.forName("net.citizensnpcs.api.npc.NPC");
                    final Object data = npcCls.getMethod("data").invoke(criado);
                    final Class<?> storeCls = Class.forName("net.citizensnpcs.api.npc.MetadataStore");
                    storeCls.getMethod("setPersistent", String.class, Object.class)
                            .invoke(data, "removefromtablist", Boolean.TRUE);
                } catch (final Throwable ignorado) { /* melhor-esforço por versão */ }
            }
            mSpawn.invoke(criado, local);
            // If spawn produced no entity, the NPC is destroyed and null is returned, so callers
            // never hold a wrapper without an entity.
            if (wrap.getEntity() == null) { wrap.remover(); return null; }
            return wrap;
        } catch (final Throwable falhou) { return null; }
    }

    /**
     * The skin is cosmetic, so every failure here is swallowed and creation continues.
     */
    private static void aplicarSkin(final Object npc, final String skin) {
        try {
            final Class<?> skinTrait = Class.forName("net.citizensnpcs.trait.SkinTrait");
            final java.lang.reflect.Method getOrAdd = npc.getClass().getMethod("getOrAddTrait", Class.class);
            final Object trait = getOrAdd.invoke(npc, skinTrait);
            // setSkinName(String, boolean); versões antigas só têm setSkinName(String).
            try { skinTrait.getMethod("setSkinName", String.class, boolean.class).invoke(trait, skin, true); }
            catch (final NoSuchMethodException antiga) { skinTrait.getMethod("setSkinName", String.class).invoke(trait, skin); }
        } catch (final Throwable ignorado) { /* skin é cosmética; ignora falha */ }
    }

    /** Resolve a API uma única vez; registra/obtém o registro nomeado. */
    private static synchronized boolean resolver() {
        // Synchronized so that concurrent first calls resolve only once; after that the cached
        // result is returned.
        if (resolvido) return ok;
        try {
            final Class<?> api = Class.forName("net.citizensnpcs.api.CitizensAPI");
            final Class<?> registryCls = Class.forName("net.citizensnpcs.api.npc.NPCRegistry");
            final Class<?> npcCls = Class.forName("net.citizensnpcs.api.npc.NPC");
            final Class<?> dataStore = Class.forName("net.citizensnpcs.api.npc.NPCDataStore");
            final Class<?> memStore = Class.forName("net.citizensnpcs.api.npc.MemoryNPCDataStore");
            // All of these lookups must succeed; any missing class or method drops to the catch
            // and leaves ok false.
            mGetNamed = api.getMethod("getNamedNPCRegistry", String.class);
            mCreateNamed = api.getMethod("createNamedNPCRegistry", String.class, dataStore);
            ctorMemoryStore = memStore.getConstructor();
            mCreateNPC = registryCls.getMethod("createNPC", EntityType.class, String.class);
            mSpawn = npcCls.getMethod("spawn", Location.class);
            mGetEntity = npcCls.getMethod("getEntity");
            mSetName = npcCls.getMethod("setName", String.class);
            mDestroy = npcCls.getMethod("destroy");
            mIsSpawned = npcCls.getMethod("isSpawned");
            mTeleport = npcCls.getMethod("teleport", Location.class,
                    PlayerTeleportEvent.TeleportCause.class);
            mData = npcCls.getMethod("data");

            // Reuses a registry with the same name if one exists; otherwise creates one with a
            // fresh MemoryNPCDataStore.
            final Object existente = mGetNamed.invoke(null, REGISTRO);
            registro = existente != null ? existente
                    : mCreateNamed.invoke(null, REGISTRO, ctorMemoryStore.newInstance());
            // o formato do flag de nameplate depende da versão.
            versaoMenorCitizens = lerVersaoMenor();
            // Success needs a non-null registry as well as every handle.
            ok = registro != null;
        } catch (final Throwable ausente) { ok = false; }
        resolvido = true;
        return ok;
    }

    /**
     * Splits the version on dots and hyphens and parses the third part: "2.0.33-SNAPSHOT" becomes
     * 2, 0, 33, SNAPSHOT, giving 33. A missing plugin, fewer than three parts or a non-numeric
     * part gives 99.
     */
    private static int lerVersaoMenor() {
        try {
            final org.bukkit.plugin.Plugin c = org.bukkit.Bukkit.getPluginManager().getPlugin("Citizens");
            if (c == null) return 99;
            final String[] p = c.getDescription().getVersion().split("[.\\-]");
            return p.length > 2 ? Integer.parseInt(p[2].trim()) : 99;
        } catch (final Throwable ignorado) { return 99; }
    }

    /** Esconde o nameplate gravando o flag persistente no data() do NPC. */
    private void esconderNome() {
        try {
            // The two branches differ only in looking up and caching the setPersistent handle on
            // first use; both write the same value.
            if (mSetPersistent == null) {
                final Object data = mData.invoke(npc);
                // a partir da versão 28 o valor vai como String; antes, como Boolean.
                mSetPersistent = data.getClass().getMethod("setPersistent", String.class, Object.class);
                // For version 33 (at least 28) this writes the string "false"; for 27 it writes
                // Boolean.FALSE. The default of 99 also takes the string form.
                final Object valor = versaoMenorCitizens >= 28 ? "false" : Boolean.FALSE;
                mSetPersistent.invoke(data, CHAVE_NAMEPLATE, valor);
            } else {
                final Object data = mData.invoke(npc);
                final Object valor = versaoMenorCitizens >= 28 ? "false" : Boolean.FALSE;
                mSetPersistent.invoke(data, CHAVE_NAMEPLATE, valor);
            }
        } catch (final Throwable ignorado) { /* melhor-esforço */ }
    }

    @Override
    public Entity getEntity() {
        // Null when Citizens returns no entity or when the call throws.
        try { return (Entity) mGetEntity.invoke(npc); } catch (final Throwable ignorado) { return null; }
    }

    @Override
    public Location getLocation() {
        final Entity ent = getEntity();
        return ent == null ? null : ent.getLocation();
    }

    @Override
    public void setNome(final String nome) {
        try { mSetName.invoke(npc, Npcs.colorir(nome)); } catch (final Throwable ignorado) { /* ignora */ }
    }

    @Override
    public void aoClicar(final Consumer<Player> acao) {
        // A handler is registered only if the NPC has a live entity now; otherwise the call does
        // nothing.
        final Entity ent = getEntity();
        if (ent != null) Npcs.Cliques.registrar(ent.getUniqueId(), acao);
    }

    @Override
    public void teleportar(final Location local) {
        if (local == null) return;
        try {
            // An NPC that is not spawned is spawned at the destination; a spawned one is
            // teleported with the PLUGIN cause.
            if (!(boolean) mIsSpawned.invoke(npc)) mSpawn.invoke(npc, local);
            else mTeleport.invoke(npc, local, PlayerTeleportEvent.TeleportCause.PLUGIN);
        } catch (final Throwable ignorado) { /* ignora */ }
    }

    @Override
    public void olharJogadores(final boolean ativo, final int alcance) {
        try {
            // net.citizensnpcs.trait.LookClose: lookClose(boolean) ou, nas versões antigas, setLookClose(boolean)
            final Class<?> lookClose = Class.forName("net.citizensnpcs.trait.LookClose");
            final java.lang.reflect.Method getOrAdd = npc.getClass().getMethod("getOrAddTrait", Class.class);
            final Object trait = getOrAdd.invoke(npc, lookClose);
            // Tries lookClose(boolean) first and falls back to setLookClose only if that method is
            // missing.
            try { lookClose.getMethod("lookClose", boolean.class).invoke(trait, ativo); }
            catch (final NoSuchMethodException antiga) { lookClose.getMethod("setLookClose", boolean.class).invoke(trait, ativo); }
            // The range has its own try, so a missing setRange does not undo the toggle already
            // applied.
            try { lookClose.getMethod("setRange", int.class).invoke(trait, alcance); } catch (final Throwable ignorado) { /* alcance é melhor-esforço */ }
        } catch (final Throwable ignorado) { /* ignora */ }
    }

    @Override
    public void setEscala(final double escala) {
        // Acts on whatever entity getEntity() returns at this moment.
        Npcs.escalaVanilla(getEntity(), escala);
    }

    @Override
    public void setBrilho(final boolean ativado, final String cor) {
        Npcs.brilhoVanilla(getEntity(), ativado, cor);
    }

    @Override
    public void remover() {
        final Entity ent = getEntity();
        // The click handler is removed while the entity and its UUID can still be read, before
        // destroy.
        if (ent != null) Npcs.Cliques.remover(ent.getUniqueId());
        try { mDestroy.invoke(npc); } catch (final Throwable ignorado) { /* ignora */ }
    }
}
