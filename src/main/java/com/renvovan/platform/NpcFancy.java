package com.renvovan.platform;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * Implementação de NPCs via FancyNpcs. Criada reflexivamente — o módulo
 * compila sem o jar presente.
 *
 * O NPC é criado via {@code NpcAdapter.apply(data)}, registrado no
 * {@code NpcManager}, criado com {@code create()} e exibido com
 * {@code spawnForAll()}.
 */
final class NpcFancy implements Npcs.Npc {

    /**
     * Per-JVM counter that makes NPC ids unique within a run. It restarts at 1 after a restart,
     * which matters less because NPCs are not saved to file.
     */
    private static final AtomicLong SEQ = new AtomicLong();
    // UUID zerado como criador dos NPCs
    private static final UUID CRIADOR = new UUID(0, 0);

    /**
     * All Method fields are filled once by resolver(). They are only valid when ok is true.
     */
    private static Method mGet;
    private static Method mGetAdapter;
    private static Method mGetManager;
    private static Method mRegister;
    private static Method mRemove;
    // chamados no manager (registry de NPCs)
    private static Method mGetAllNpcs;
    // chamados no npc (single-NPC lifecycle)
    private static Method mCreate;
    private static Method mSpawnForAll;
    private static Method mRemoveForAll;
    private static Method mUpdateForAll;
    private static Method mMoveForAll;
    private static Method mSetSaveToFile;
    private static Method mSpawnPlayer;
    private static Method mSetType;
    private static Method mSetDisplayName;
    private static Method mSetShowInTab;
    private static Method mSetTurnToPlayer;
    private static Method mSetOnClick;
    private static Method mSetSkin;
    private static Method mSetScale;
    private static Method mDataGetLocation;
    private static Method mDataSetLocation;
    private static Constructor<?> ctorData;
    /**
     * resolvido and ok are only touched in the synchronized resolver(). Once resolvido is true, a
     * failed lookup is never retried.
     */
    private static boolean resolvido;
    private static boolean ok;

    private final Object npc;
    /**
     * The NpcData object is kept so later changes are made on it and then pushed with updateForAll
     * or moveForAll.
     */
    private final Object data;

    private NpcFancy(final Object npc, final Object data) { this.npc = npc; this.data = data; }

    /** Cria via FancyNpcs (qualquer tipo) ou {@code null} se indisponível/incompatível. */
    static NpcFancy tentarCriar(final StarPlugin dono, final Location local,
                                final EntityType tipo, final String nome) {
        return criarInterno(dono, local, tipo, nome, null);
    }

    /** Cria um NPC jogador via FancyNpcs (vestido com a skin do jogador). */
    static NpcFancy tentarCriarJogador(final StarPlugin dono, final Location local,
                                       final String nome, final String skin) {
        return criarInterno(dono, local, EntityType.PLAYER, nome, skin);
    }

    // Aviso único: registra no log, uma vez por sessão, por que o NPC caiu no fallback.
    private static boolean avisado;

    /**
     * avisado is not synchronized. Concurrent first failures may each log once, but normally only
     * the first reason is logged per session.
     */
    private static void avisar(final StarPlugin dono, final String motivo, final Throwable erro) {
        if (avisado || dono == null) return;
        avisado = true;
        dono.getLogger().warning("[" + dono.getName() + "] FancyNpcs presente mas o NPC caiu no fallback: "
                + motivo + (erro == null ? "" : " -> " + erro));
    }

    private static NpcFancy criarInterno(final StarPlugin dono, final Location local,
                                         final EntityType tipo, final String nome, final String skin) {
        if (!resolver()) {
            avisar(dono, "API nao acessivel (verifique softdepend FancyNpcs no loader)", null);
            return null;
        }
        try {
            final Object api = mGet.invoke(null);
            // Example: owner "Lobby" and the third creation gives "star_lobby_3". Without an owner
            // it gives "star_x_3".
            final String id = "star_" + (dono == null ? "x" : dono.getName().toLowerCase()) + "_" + SEQ.incrementAndGet();
            // CRIADOR is an all-zero UUID passed as the NPC creator.
            final Object data = ctorData.newInstance(id, CRIADOR, local);
            // With a null type, FancyNpcs keeps its own default type.
            if (tipo != null) mSetType.invoke(data, tipo);
            if (skin != null && !skin.trim().isEmpty()) {
                try { mSetSkin.invoke(data, skin.trim()); } catch (final Throwable ignorado) { /* skin é cosmética */ }
            }
            // A blank name is sent as "<empty>" rather than empty text. setNome applies the same
            // rule.
            mSetDisplayName.invoke(data, (nome == null || nome.trim().isEmpty()) ? "<empty>" : nome);
            try { mSetShowInTab.invoke(data, Boolean.FALSE); } catch (final Throwable ignorado) { /* NPCs continuam funcionais sem */ }
            try { mSetTurnToPlayer.invoke(data, Boolean.FALSE); } catch (final Throwable ignorado) { /* idem */ }
            // Distância de visibilidade do NPC: a do dono, ou 96 sem dono.
            final int distancia = dono == null ? 96 : dono.getNpcDistanciaVisivel();
            // Zero or negative leaves FancyNpcs' own visibility default in place.
            if (distancia > 0) {
                try { data.getClass().getMethod("setVisibilityDistance", int.class).invoke(data, distancia); }
                catch (final Throwable ignorado) { /* método ausente nesta versão */ }
            }

            // criamos o NPC via NpcAdapter.apply(data)
            @SuppressWarnings("unchecked")
            final java.util.function.Function<Object, Object> adapter =
                    (java.util.function.Function<Object, Object>) mGetAdapter.invoke(api);
            // The adapter turns the configured data into an Npc. Everything set on data above must
            // be done before this call.
            final Object npc = adapter.apply(data);

            final Object manager = mGetManager.invoke(api);
            // Order matters: register, then create, then save flag, then spawnForAll. An exception
            // at any step returns null and logs the reason once.
            mRegister.invoke(manager, npc);
            mCreate.invoke(npc);
            // Não persiste o NPC em arquivo.
            if (mSetSaveToFile != null) {
                try { mSetSaveToFile.invoke(npc, false); }
                catch (final Throwable ignorado) { /* ignora */ }
            }
            mSpawnForAll.invoke(npc);
            // Lets the owner re-show FancyNpcs NPCs to players who join later, through
            // reexibirTodosPara.
            Npcs.garantirReexibicaoFancy(dono);
            return new NpcFancy(npc, data);
        } catch (final Throwable falhou) {
            avisar(dono, "erro ao criar", falhou);
            return null;
        }
    }

    /**
     * Reaplica o spawn de todos os NPCs do FancyNpcs para um jogador.
     */
    static void reexibirTodosPara(final org.bukkit.entity.Player jogador) {
        // Does nothing without a player, without the API, or when the version has no getAllNpcs.
        if (jogador == null || !resolver() || mGetAllNpcs == null) return;
        try {
            final Object api = mGet.invoke(null);
            final Object manager = mGetManager.invoke(api);
            final Object todos = mGetAllNpcs.invoke(manager);
            Collection<?> npcs;
            // getAllNpcs may return a Map or a Collection depending on the version. Any other type
            // is ignored.
            if (todos instanceof java.util.Map<?, ?>) {
                npcs = ((java.util.Map<?, ?>) todos).values();
            } else if (todos instanceof Collection<?>) {
                npcs = (Collection<?>) todos;
            } else return;
            for (final Object npc : npcs) {
                try {
                    if (mSpawnPlayer != null) {
                        // Npc.spawn(Player) — spawna só para este jogador
                        mSpawnPlayer.invoke(npc, jogador);
                    } else {
                        // sem spawn(Player): spawna para todos
                        mSpawnForAll.invoke(npc);
                    }
                } catch (final Throwable ignorado) { /* um NPC problemático não pode cascata-cancelar os outros */ }
            }
        } catch (final Throwable ignorado) { /* API ou NPC inacessível */ }
    }

    /** Resolve a API uma única vez. */
    private static synchronized boolean resolver() {
        if (resolvido) return ok;
        try {
            final Class<?> plugin = Class.forName("de.oliver.fancynpcs.api.FancyNpcsPlugin");
            final Class<?> npcCls = Class.forName("de.oliver.fancynpcs.api.Npc");
            final Class<?> dataCls = Class.forName("de.oliver.fancynpcs.api.NpcData");
            final Class<?> managerCls = Class.forName("de.oliver.fancynpcs.api.NpcManager");
            mGet = plugin.getMethod("get");
            mGetAdapter = plugin.getMethod("getNpcAdapter");
            mGetManager = plugin.getMethod("getNpcManager");
            mRegister = managerCls.getMethod("registerNpc", npcCls);
            mRemove = managerCls.getMethod("removeNpc", npcCls);
            mCreate = npcCls.getMethod("create");
            mSpawnForAll = npcCls.getMethod("spawnForAll");
            // spawn(Player) pode não existir; sem ele, a reexibição usa spawnForAll.
            try { mSpawnPlayer = npcCls.getMethod("spawn", org.bukkit.entity.Player.class); }
            catch (final Throwable semSpawnPlayer) { mSpawnPlayer = null; }
            // getAllNpcs pode não existir; sem ele, reexibirTodosPara não faz nada.
            try { mGetAllNpcs = managerCls.getMethod("getAllNpcs"); }
            catch (final Throwable semGetAll) { mGetAllNpcs = null; }
            mRemoveForAll = npcCls.getMethod("removeForAll");
            mUpdateForAll = npcCls.getMethod("updateForAll");
            // Reenvia a posição do NPC para todos ao teleportar.
            mMoveForAll = npcCls.getMethod("moveForAll");
            // setSaveToFile pode não existir em versões antigas — tentativa silenciosa
            try { mSetSaveToFile = npcCls.getMethod("setSaveToFile", boolean.class); }
            catch (final Throwable versaoSemFlag) { mSetSaveToFile = null; }
            // These lookups are required. If one is missing, ok stays false and no FancyNpcs NPC
            // is created.
            ctorData = dataCls.getConstructor(String.class, UUID.class, Location.class);
            mSetType = dataCls.getMethod("setType", EntityType.class);
            mSetDisplayName = dataCls.getMethod("setDisplayName", String.class);
            mSetShowInTab = dataCls.getMethod("setShowInTab", boolean.class);
            mSetTurnToPlayer = dataCls.getMethod("setTurnToPlayer", boolean.class);
            mSetOnClick = dataCls.getMethod("setOnClick", java.util.function.Consumer.class);
            mSetSkin = dataCls.getMethod("setSkin", String.class);
            // Escala por NPC — ausente em versões antigas; absorvido como no-op.
            try { mSetScale = dataCls.getMethod("setScale", float.class); }
            catch (final Throwable semEscala) { mSetScale = null; }
            mDataGetLocation = dataCls.getMethod("getLocation");
            Method setLoc = null;
            try { setLoc = dataCls.getMethod("setLocation", Location.class); }
            catch (final Throwable ignorado) { /* sem setLocation: teleportar não faz nada */ }
            mDataSetLocation = setLoc;
            ok = true;
        } catch (final Throwable ausente) { ok = false; }
        resolvido = true;
        return ok;
    }

    @Override
    public Entity getEntity() {
        // FancyNpcs gerencia o spawn por jogador — não há Entity única do lado server.
        return null;
    }

    @Override
    public Location getLocation() {
        try { return (Location) mDataGetLocation.invoke(data); } catch (final Throwable ignorado) { return null; }
    }

    @Override
    public void setNome(final String nome) {
        try {
            mSetDisplayName.invoke(data, (nome == null || nome.trim().isEmpty()) ? "<empty>" : nome);
            mUpdateForAll.invoke(npc);
        } catch (final Throwable ignorado) { /* ignora */ }
    }

    @Override
    public void aoClicar(final Consumer<Player> acao) {
        try {
            // The click action goes on the NPC data, not on an entity UUID, because there is no
            // server-side entity.
            mSetOnClick.invoke(data, acao);
            mUpdateForAll.invoke(npc);
        } catch (final Throwable ignorado) { /* ignora */ }
    }

    @Override
    public void teleportar(final Location local) {
        // Without setLocation the teleport is silently skipped.
        if (local == null || mDataSetLocation == null) return;
        try {
            mDataSetLocation.invoke(data, local);
            // moveForAll reenvia a posição aos clientes.
            mMoveForAll.invoke(npc);
        } catch (final Throwable ignorado) { /* ignora */ }
    }

    @Override
    public void olharJogadores(final boolean ativo, final int alcance) {
        try {
            mSetTurnToPlayer.invoke(data, ativo);
            // The distance is optional. If it's missing, only the on/off toggle is applied.
            try { data.getClass().getMethod("setTurnToPlayerDistance", int.class).invoke(data, alcance); }
            catch (final Throwable ignorado) { /* só liga/desliga */ }
            mUpdateForAll.invoke(npc);
        } catch (final Throwable ignorado) { /* ignora */ }
    }

    @Override
    public void setEscala(final double escala) {
        if (mSetScale == null) return; // FancyNpcs antigo: sem escala por NPC.
        try {
            // Narrowed from double to float because setScale takes a float.
            mSetScale.invoke(data, (float) escala);
            // updateForAll reenvia o NPC com a nova escala.
            mUpdateForAll.invoke(npc);
        } catch (final Throwable ignorado) { /* ignora */ }
    }

    @Override
    public void equipar(final org.bukkit.inventory.ItemStack mao, final org.bukkit.inventory.ItemStack cabeca,
                        final org.bukkit.inventory.ItemStack peito, final org.bukkit.inventory.ItemStack pernas,
                        final org.bukkit.inventory.ItemStack pes) {
        try {
            // FancyNpcs: data.addEquipment(NpcEquipmentSlot, ItemStack) por slot.
            final Class<?> slot = Class.forName("de.oliver.fancynpcs.api.utils.NpcEquipmentSlot");
            final java.lang.reflect.Method adicionar = data.getClass().getMethod("addEquipment", slot, org.bukkit.inventory.ItemStack.class);
            final org.bukkit.inventory.ItemStack[] itens = {mao, cabeca, peito, pernas, pes};
            // equivalentes aos slots vanilla, nas constantes do NpcEquipmentSlot
            final String[] nomes = {"MAINHAND", "HEAD", "CHEST", "LEGS", "FEET"};
            for (int i = 0; i < itens.length; i++) {
                Object constante = null;
                // A slot name missing in this version is skipped, while the other slots are still
                // equipped.
                for (Object c : slot.getEnumConstants()) if (((Enum<?>) c).name().equals(nomes[i])) constante = c;
                if (constante != null)
                    adicionar.invoke(data, constante, itens[i] == null ? new org.bukkit.inventory.ItemStack(org.bukkit.Material.AIR) : itens[i]);
            }
            mUpdateForAll.invoke(npc);
        } catch (final Throwable ignorado) { /* ignora */ }
    }

    @Override
    public void setBrilho(final boolean ativado, final String cor) {
        try {
            // FancyNpcs: setGlowing(boolean) + setGlowingColor(NamedTextColor) p/ a cor.
            data.getClass().getMethod("setGlowing", boolean.class).invoke(data, ativado);
            if (ativado && cor != null && !cor.trim().isEmpty()) aplicarCorGlow(cor.trim());
            mUpdateForAll.invoke(npc);
        } catch (final Throwable ignorado) { /* cor é melhor-esforço */ }
    }

    /** Aplica a cor de contorno resolvendo o {@code NamedTextColor} do Adventure por nome via reflexão. */
    private void aplicarCorGlow(final String cor) {
        try {
            final Class<?> ntc = Class.forName("net.kyori.adventure.text.format.NamedTextColor");
            Object corVal = null;
            // Tries the constant name first ("blue" becomes BLUE), then the lowercase registry
            // lookup.
            try { corVal = ntc.getField(cor.toUpperCase(Locale.ROOT)).get(null); }   // constante (BLUE, RED...)
            catch (final Throwable semCampo) {
                try {                                                      // fallback: ntc.NAMES.value("nome")
                    final Object nomes = ntc.getField("NAMES").get(null);
                    corVal = nomes.getClass().getMethod("value", String.class).invoke(nomes, cor.toLowerCase(Locale.ROOT));
                } catch (final Throwable ignorado) { /* cor não resolvida: mantém a anterior */ }
            }
            // If the color can't be resolved, setGlowingColor is not called, so glowing keeps its
            // previous color.
            if (corVal != null) data.getClass().getMethod("setGlowingColor", ntc).invoke(data, corVal);
        } catch (final Throwable ignorado) { /* melhor-esforço */ }
    }

    @Override
    public void remover() {
        try {
            final Object api = mGet.invoke(null);
            final Object manager = mGetManager.invoke(api);
            // Unregistering and despawning are separate tries, so the NPC is still removed from
            // clients even if unregistering fails.
            mRemove.invoke(manager, npc);
        } catch (final Throwable ignorado) { /* ignora */ }
        try { mRemoveForAll.invoke(npc); } catch (final Throwable ignorado) { /* ignora */ }
    }
}
