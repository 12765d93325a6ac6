/*
 * Gives the plugin one Moeda interface over several economy backends, chosen by a text id. moeda()
 * first looks the normalized id up in the REGISTRADAS map that plugins fill through registrar.
 * Only when that finds nothing does it build a new built-in adapter for vault, yeconomy,
 * yplugins-<name> or yeconomias-<name>. Each built-in adapter reaches its backend only through
 * reflection and the Bukkit ServicesManager, using the shared helpers servicoPorNome, metodo and
 * sucesso to find services, pick methods by name and arity, and read transaction replies. A
 * backend that is absent or fails during setup yields null instead of an exception.
 */
package com.renvovan.platform;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Moeda com interface só. O plugin lida com a Moeda sem saber se debaixo tem
 * Vault, yEconomy, yEconomias ou outra API qualquer. Sem a API no servidor
 * nada quebra: a moeda só fica indisponível.
 *
 * <pre>
 *     Economias.Moeda vault = Economias.moeda("vault");
 *     double saldo = vault.saldo(jogador);
 *     vault.depositar(jogador, 1500, "recompensa");
 * </pre>
 *
 * IDs conhecidos:
 * <ul>
 *   <li>{@code vault} — provedor de economia registrado no Vault</li>
 *   <li>{@code yeconomy} — API {@code EconomyAPIHolder} da yEconomy</li>
 *   <li>{@code yeconomias-<moeda>} — moeda da API {@code EconomiasAPIHolder}</li>
 *   <li>{@code yplugins-<nome>} — moeda registrada no yPlugins</li>
 * </ul>
 */
public final class Economias {

    /**
     * Operations that each adapter implements; amounts are doubles, and the boolean results report
     * whether the backend accepted the change, with each adapter deciding how it tells that.
     */
    public interface Moeda {
        String getId();

        String getNome();

        double saldo(OfflinePlayer jogador);

        boolean tem(OfflinePlayer jogador, double valor);

        boolean depositar(OfflinePlayer jogador, double valor, String motivo);

        boolean sacar(OfflinePlayer jogador, double valor, String motivo);

        boolean definir(OfflinePlayer jogador, double valor);

        String formatar(double valor);
    }

    /**
     * Pairs a currency with the object that registered it, so desregistrar can drop every entry of
     * one owner.
     */
    private static final class Registro {
        final Object dono;
        final Moeda moeda;

        Registro(Object dono, Moeda moeda) {
            this.dono = dono;
            this.moeda = moeda;
        }
    }

    /** Moedas publicadas pelos plugins via {@link #registrar}, por id normalizado. */
    private static final Map<String, Registro> REGISTRADAS = new ConcurrentHashMap<>();

    private Economias() {
    }

    /** Registra uma moeda implementada por um plugin do RenvoVan. */
    public static void registrar(Object dono, String id, Moeda moeda) {
        final String chave = normalizar(id);
        // A null or blank id normalizes to an empty key and is ignored, as is a null currency;
        // registering an existing id replaces the earlier entry whatever its owner.
        if (chave.isEmpty() || moeda == null) {
            return;
        }
        REGISTRADAS.put(chave, new Registro(dono, moeda));
    }

    /** Remove todas as moedas do plugin que esta saindo de cena. */
    public static void desregistrar(Object dono) {
        // Owners are compared by reference (==), not equals, so the exact object given to
        // registrar must be passed here.
        REGISTRADAS.values().removeIf(registro -> registro.dono == dono);
    }

    /** Moeda pelo id, ou {@code null} se nao existe esse provedor neste servidor. */
    public static Moeda moeda(String id) {
        final String chave = normalizar(id);
        if (chave.isEmpty()) {
            return null;
        }
        // Registered currencies take priority over the built-in ids, so a plugin registering
        // "vault" shadows the Vault adapter.
        final Registro registro = REGISTRADAS.get(chave);
        if (registro != null) {
            return registro.moeda;
        }
        // Each built-in id builds a new adapter on every call and nothing is cached; any
        // Throwable, linkage errors from a missing backend included, is logged and turned into
        // null.
        try {
            if (chave.equals("vault")) {
                return MoedaVault.criar();
            }
            if (chave.equals("yeconomy")) {
                return MoedaYEconomy.criar();
            }
            if (chave.startsWith("yplugins-")) {
                // The name is cut from the original id, not the lowercased key, so its case is
                // kept: "  YPlugins-Gemas " gives the key "yplugins-gemas" but the name "Gemas".
                // An id that is only the prefix yields null.
                final String nome = String.valueOf(id).trim().substring("yplugins-".length()).trim();
                return nome.isEmpty() ? null : MoedaYPlugins.criar(nome);
            }
            // Any remaining id without the yeconomias- prefix is unknown.
            if (!chave.startsWith("yeconomias-")) {
                return null;
            }
            final String nome = String.valueOf(id).trim().substring("yeconomias-".length()).trim();
            return nome.isEmpty() ? null : MoedaYEconomias.criar(nome);
        } catch (final Throwable erro) {
            log(Level.WARNING, "nao deu para usar a moeda '" + id + "': " + erro);
            return null;
        }
    }

    /** Se algum provedor desse id está disponível. */
    public static boolean existe(String id) {
        // Goes through moeda, so for a built-in id it creates an adapter and then discards it.
        return moeda(id) != null;
    }

    /** Ids que estão de pé neste servidor agora. */
    public static List<String> disponiveis() {
        // Registered ids come first, sorted; vault is then inserted at the front and the detected
        // built-ins are appended, so the whole list is not sorted. The yeconomias entry is a
        // literal template rather than a usable id, and yplugins names keep the case their
        // providers report.
        final List<String> ids = new ArrayList<>(REGISTRADAS.keySet());
        Collections.sort(ids);
        if (MoedaVault.provedor() != null) {
            ids.add(0, "vault");
        }
        if (servicoPorNome("EconomyAPIHolder", "com.star.") != null) {
            ids.add("yeconomy");
        }
        if (servicoPorNome("EconomiasAPIHolder", null) != null) {
            ids.add("yeconomias-<moeda>");
        }
        for (final String nome : MoedaYPlugins.nomesRegistrados()) {
            ids.add("yplugins-" + nome);
        }
        return ids;
    }

    static String normalizar(String id) {
        // Trims and lowercases with Locale.ROOT, so "  Vault " becomes "vault" under any default
        // locale; null becomes the empty string, which callers treat as no id.
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    private static void log(Level nivel, String mensagem) {
        // Logs through the RenvoVan logger when that plugin is loaded, otherwise through the
        // server logger with the same prefix.
        final Plugin loader = Bukkit.getPluginManager().getPlugin("RenvoVan");
        if (loader != null) {
            loader.getLogger().log(nivel, "[Economias] " + mensagem);
        } else {
            Bukkit.getLogger().log(nivel, "[RenvoVan] [Economias] " + mensagem);
        }
    }

    /** Acha um serviço pelo nome simples da classe, pulando o pacote evitado. */
    static Object[] servicoPorNome(String nomeSimples, String pacoteEvitado) {
        // Matches known service classes by simple name only, so no compile-time access to the API
        // is needed. The first match whose registration has a non-null provider wins, returned as
        // a two-element array of the class and the provider. Classes whose full name starts with
        // pacoteEvitado are skipped, which tells apart two APIs that share a simple name.
        final Collection<Class<?>> conhecidos = Bukkit.getServicesManager().getKnownServices();
        for (final Class<?> tipo : conhecidos) {
            if (!tipo.getSimpleName().equals(nomeSimples)) {
                continue;
            }
            if (pacoteEvitado != null && tipo.getName().startsWith(pacoteEvitado)) {
                continue;
            }
            final RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(tipo);
            if (rsp != null && rsp.getProvider() != null) {
                return new Object[]{tipo, rsp.getProvider()};
            }
        }
        return null;
    }

    static Method metodo(Class<?> tipo, String nome, int parametros) {
        // Takes the first public method, inherited ones included, with that name and parameter
        // count; parameter types are not checked, and among same-arity overloads the choice
        // follows getMethods order, which the JVM does not specify. No match throws
        // IllegalStateException, which the adapters' chamar methods catch and wrap again.
        for (final Method m : tipo.getMethods()) {
            if (m.getName().equals(nome) && m.getParameterCount() == parametros) {
                return m;
            }
        }
        throw new IllegalStateException(tipo.getName() + " sem " + nome + "/" + parametros);
    }

    /** Resposta nula ou sem {@code transactionSuccess} conta como sucesso. */
    static boolean sucesso(Object resposta) {
        // Only an explicit false, as a Boolean or from transactionSuccess(), counts as failure; a
        // null reply, a reply without that method, or a failed call or Boolean cast all count as
        // success.
        if (resposta == null) {
            return true;
        }
        if (resposta instanceof Boolean) {
            return (Boolean) resposta;
        }
        try {
            return (Boolean) resposta.getClass().getMethod("transactionSuccess").invoke(resposta);
        } catch (final Exception semMetodo) {
            return true;
        }
    }

    /* ======================================================================= */
    /* Vault                                                                   */
    /* ======================================================================= */

    static final class MoedaVault implements Moeda {

        /**
         * Vault economy provider captured when the adapter was built; its methods are looked up
         * again by reflection on every call.
         */
        private final Object economia;

        private MoedaVault(Object economia) {
            this.economia = economia;
        }

        static Object provedor() {
            try {
                final Plugin vault = Bukkit.getPluginManager().getPlugin("Vault");
                if (vault == null) {
                    return null;
                }
                // Loads the class through Vault's own class loader, since the Economy type may not
                // be visible from this plugin's loader; a missing plugin, class or registration
                // all give null.
                final Class<?> tipo = Class.forName("net.milkbowl.vault.economy.Economy", true, vault.getClass().getClassLoader());
                final RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(tipo);
                return rsp == null ? null : rsp.getProvider();
            } catch (final Throwable semVault) {
                return null;
            }
        }

        static Moeda criar() {
            final Object economia = provedor();
            return economia == null ? null : new MoedaVault(economia);
        }

        private Object chamar(String nome, Class<?>[] tipos, Object... args) {
            try {
                // getMethod needs exact parameter types, so a double parameter must be given as
                // double.class while invoke autoboxes the argument; any reflective or backend
                // failure becomes an IllegalStateException that names the method.
                return economia.getClass().getMethod(nome, tipos).invoke(economia, args);
            } catch (final Exception erro) {
                throw new IllegalStateException("Vault " + nome, erro);
            }
        }

        @Override
        public String getId() {
            return "vault";
        }

        @Override
        public String getNome() {
            try {
                final Object nome = chamar("currencyNamePlural", new Class[]{});
                // A null or empty plural name, or a failed call, falls back to "Money".
                return nome == null || String.valueOf(nome).isEmpty() ? "Money" : String.valueOf(nome);
            } catch (final RuntimeException erro) {
                return "Money";
            }
        }

        @Override
        public double saldo(OfflinePlayer jogador) {
            // A failed call comes out as IllegalStateException; there is no default balance here.
            return ((Number) chamar("getBalance", new Class[]{OfflinePlayer.class}, jogador)).doubleValue();
        }

        @Override
        public boolean tem(OfflinePlayer jogador, double valor) {
            return (Boolean) chamar("has", new Class[]{OfflinePlayer.class, double.class}, jogador, valor);
        }

        @Override
        public boolean depositar(OfflinePlayer jogador, double valor, String motivo) {
            // The reply is judged by sucesso, which reads transactionSuccess from the response
            // object.
            return sucesso(chamar("depositPlayer", new Class[]{OfflinePlayer.class, double.class}, jogador, valor));
        }

        @Override
        public boolean sacar(OfflinePlayer jogador, double valor, String motivo) {
            // Checks funds with has first, so a short balance returns false without calling
            // withdrawPlayer.
            if (!tem(jogador, valor)) {
                return false;
            }
            return sucesso(chamar("withdrawPlayer", new Class[]{OfflinePlayer.class, double.class}, jogador, valor));
        }

        @Override
        public boolean definir(OfflinePlayer jogador, double valor) {
            // Reaches the target by moving the difference: with a balance of 100, a target of 150
            // deposits 50 and a target of 40 withdraws 60 without the has check that sacar uses;
            // an equal target does nothing and returns true.
            final double atual = saldo(jogador);
            if (valor > atual) {
                return depositar(jogador, valor - atual, null);
            }
            if (valor < atual) {
                return sucesso(chamar("withdrawPlayer", new Class[]{OfflinePlayer.class, double.class}, jogador, atual - valor));
            }
            return true;
        }

        @Override
        public String formatar(double valor) {
            try {
                // Boxes the amount explicitly for the varargs call; if the provider's format
                // fails, the shared number formatter is used instead.
                return String.valueOf(chamar("format", new Class[]{double.class}, Double.valueOf(valor)));
            } catch (final RuntimeException erro) {
                return Numeros.formatar(valor);
            }
        }
    }

    /* ======================================================================= */
    /* yEconomy                                                                */
    /* ======================================================================= */

    static final class MoedaYEconomy implements Moeda {

        /**
         * API class found by simple name, used to look methods up by arity, and the provider
         * instance those methods are invoked on.
         */
        private final Class<?> tipo;
        private final Object api;

        private MoedaYEconomy(Class<?> tipo, Object api) {
            this.tipo = tipo;
            this.api = api;
        }

        static Moeda criar() {
            // Looks for the EconomyAPIHolder service while skipping classes under the excluded
            // package prefix, since another API can use the same simple name.
            final Object[] servico = servicoPorNome("EconomyAPIHolder", "com.star.");
            return servico == null ? null : new MoedaYEconomy((Class<?>) servico[0], servico[1]);
        }

        private Object chamar(String nome, Object... args) {
            try {
                // Methods are picked by name and argument count only, so the boxed argument types
                // must suit whichever overload metodo returns.
                return metodo(tipo, nome, args.length).invoke(api, args);
            } catch (final Exception erro) {
                throw new IllegalStateException("yEconomy " + nome, erro);
            }
        }

        @Override
        public String getId() {
            return "yeconomy";
        }

        @Override
        public String getNome() {
            return "Money";
        }

        @Override
        public double saldo(OfflinePlayer jogador) {
            final String nome = jogador.getName();
            // This backend keys accounts by player name; a player with no known name reads as a
            // zero balance and the API is not called.
            return nome == null ? 0.0D : ((Number) chamar("getBalance", nome)).doubleValue();
        }

        @Override
        public boolean tem(OfflinePlayer jogador, double valor) {
            final String nome = jogador.getName();
            // With no name the result is false; the has reply is unboxed, so its result must be a
            // Boolean.
            return nome != null && (Boolean) chamar("has", nome, valor);
        }

        @Override
        public boolean depositar(OfflinePlayer jogador, double valor, String motivo) {
            final String nome = jogador.getName();
            // The third argument true is passed as given to the API's deposit, and the reply is
            // judged by sucesso.
            return nome != null && sucesso(chamar("deposit", nome, valor, true));
        }

        @Override
        public boolean sacar(OfflinePlayer jogador, double valor, String motivo) {
            final String nome = jogador.getName();
            // Short-circuits: no name or not enough funds returns false before withdraw is called.
            return nome != null && tem(jogador, valor) && sucesso(chamar("withdraw", nome, valor, true));
        }

        @Override
        public boolean definir(OfflinePlayer jogador, double valor) {
            final String nome = jogador.getName();
            if (nome == null) {
                return false;
            }
            // The result of set is not read; success is reported whenever the call does not throw.
            chamar("set", nome, valor);
            return true;
        }

        @Override
        public String formatar(double valor) {
            return Numeros.formatar(valor);
        }
    }

    /* ======================================================================= */
    /* yEconomias                                                              */
    /* ======================================================================= */

    static final class MoedaYEconomias implements Moeda {

        private final Class<?> tipo;
        private final Object api;
        /**
         * Each adapter is bound to one currency name, kept with the case given in the id and
         * passed on every balance call.
         */
        private final String moeda;

        private MoedaYEconomias(Class<?> tipo, Object api, String moeda) {
            this.tipo = tipo;
            this.api = api;
            this.moeda = moeda;
        }

        static Moeda criar(String moeda) {
            // Unlike the yeconomy lookup, no package prefix is excluded here.
            final Object[] servico = servicoPorNome("EconomiasAPIHolder", null);
            return servico == null ? null : new MoedaYEconomias((Class<?>) servico[0], servico[1], moeda);
        }

        private Object conta(OfflinePlayer jogador) {
            // Accounts are fetched by player name through getAccount, which may answer with the
            // account itself or a Future. A missing name gives null silently; a timeout or any
            // other failure is logged and also gives null, which callers turn into a zero balance
            // or a false result.
            final String nome = jogador.getName();
            if (nome == null) {
                return null;
            }
            try {
                final Object futuro = metodo(tipo, "getAccount", 1).invoke(api, nome);
                if (!(futuro instanceof Future)) {
                    return futuro;
                }
                // a API pode devolver Future: espera no maximo 3 segundos.
                return ((Future<?>) futuro).get(3L, TimeUnit.SECONDS);
            } catch (final Exception erro) {
                log(Level.WARNING, "yEconomias nao entregou a conta de " + nome + ": " + erro);
                return null;
            }
        }

        private Object chamar(String nome, Object... args) {
            try {
                return metodo(tipo, nome, args.length).invoke(api, args);
            } catch (final Exception erro) {
                throw new IllegalStateException("yEconomias " + nome, erro);
            }
        }

        @Override
        public String getId() {
            return "yeconomias-" + moeda;
        }

        @Override
        public String getNome() {
            // Capitalizes only the first character: "gemas" becomes "Gemas"; an empty name is
            // returned as is.
            return moeda.isEmpty() ? moeda : Character.toUpperCase(moeda.charAt(0)) + moeda.substring(1);
        }

        @Override
        public double saldo(OfflinePlayer jogador) {
            final Object conta = conta(jogador);
            // No account means a zero balance, not an error.
            return conta == null ? 0.0D : ((Number) chamar("getBalance", conta, moeda)).doubleValue();
        }

        @Override
        public boolean tem(OfflinePlayer jogador, double valor) {
            // Built on saldo, so for a player whose account cannot be fetched only amounts of zero
            // or less pass.
            return saldo(jogador) >= valor;
        }

        @Override
        public boolean depositar(OfflinePlayer jogador, double valor, String motivo) {
            final Object conta = conta(jogador);
            if (conta == null) {
                return false;
            }
            // The result of addBalance is not read; the deposit counts as done once the call
            // returns.
            chamar("addBalance", conta, moeda, valor);
            return true;
        }

        @Override
        public boolean sacar(OfflinePlayer jogador, double valor, String motivo) {
            final Object conta = conta(jogador);
            if (conta == null) {
                return false;
            }
            // Reads the balance directly instead of through tem, reusing the account already
            // fetched; a short balance returns false before removeBalance runs.
            if (((Number) chamar("getBalance", conta, moeda)).doubleValue() < valor) {
                return false;
            }
            chamar("removeBalance", conta, moeda, valor);
            return true;
        }

        @Override
        public boolean definir(OfflinePlayer jogador, double valor) {
            final Object conta = conta(jogador);
            if (conta == null) {
                return false;
            }
            chamar("setBalance", conta, moeda, valor);
            return true;
        }

        @Override
        public String formatar(double valor) {
            return Numeros.formatar(valor);
        }
    }

    /* ======================================================================= */
    /* yPlugins                                                                */
    /*                                                                         */
    /* Acesso por reflexao pelos dois caminhos: provedor registrado no         */
    /* ServicesManager ou, sem ele, o PointsManager.                           */
    /* ======================================================================= */

    static final class MoedaYPlugins implements Moeda {

        /**
         * Fully qualified names of two entry points loaded through that plugin's class loader: a
         * provider type that other plugins register services for, and a class whose static methods
         * serve as the fallback.
         */
        private static final String PROVEDOR = "br.com.ystoreplugins.product.economy.EconomyProvider";
        private static final String POINTS = "com.ystoreplugins.ymodel.util.economy.method.PointsManager";

        /**
         * Currency name cut from the id with its case kept; it is matched against provider names
         * ignoring case and passed as given to the fallback class.
         */
        private final String nome;

        private MoedaYPlugins(String nome) {
            this.nome = nome;
        }

        /** Classloader do yPlugins, ou {@code null} se ele não está no servidor. */
        static ClassLoader classLoader() {
            final Plugin yplugins = Bukkit.getPluginManager().getPlugin("yPlugins");
            return yplugins == null ? null : yplugins.getClass().getClassLoader();
        }

        static Moeda criar(String nome) {
            // Needs the yPlugins plugin loaded and either a provider with this name or the
            // fallback class; when the fallback class loads, any name is accepted here.
            if (classLoader() == null) {
                return null;
            }
            if (provedor(nome) != null || pointsManager() != null) {
                return new MoedaYPlugins(nome);
            }
            return null;
        }

        static Class<?> tipoProvedor() {
            try {
                final ClassLoader cl = classLoader();
                // Loads and initializes the class through the plugin's loader; any failure, errors
                // included, means the API is treated as absent.
                return cl == null ? null : Class.forName(PROVEDOR, true, cl);
            } catch (final Throwable semApi) {
                return null;
            }
        }

        static Class<?> pointsManager() {
            try {
                final ClassLoader cl = classLoader();
                return cl == null ? null : Class.forName(POINTS, true, cl);
            } catch (final Throwable semApi) {
                return null;
            }
        }

        /** Provedor declarado por outro plugin para essa moeda, se houver. */
        static Object provedor(String nome) {
            final Class<?> tipo = tipoProvedor();
            if (tipo == null) {
                return null;
            }
            // Scans every registration of the provider type and returns the first whose getName
            // matches ignoring case; a provider whose getName call fails is skipped.
            for (final RegisteredServiceProvider<?> rsp : Bukkit.getServicesManager().getRegistrations(tipo)) {
                final Object provedor = rsp.getProvider();
                try {
                    final Object nomeDele = tipo.getMethod("getName").invoke(provedor);
                    if (nome.equalsIgnoreCase(String.valueOf(nomeDele))) {
                        return provedor;
                    }
                } catch (final Exception ignored) {
                }
            }
            return null;
        }

        static List<String> nomesRegistrados() {
            final List<String> nomes = new ArrayList<>();
            final Class<?> tipo = tipoProvedor();
            if (tipo == null) {
                return nomes;
            }
            for (final RegisteredServiceProvider<?> rsp : Bukkit.getServicesManager().getRegistrations(tipo)) {
                try {
                    // Names are kept as reported, so disponiveis may list mixed-case ids, which
                    // moeda still resolves because the provider lookup ignores case.
                    nomes.add(String.valueOf(tipo.getMethod("getName").invoke(rsp.getProvider())));
                } catch (final Exception ignored) {
                }
            }
            return nomes;
        }

        /** Quando a API devolve Future, espera no maximo 3 segundos. */
        private static Object esperar(Object futuro) throws Exception {
            if (futuro instanceof Future) {
                // A TimeoutException or a Future that failed propagates to chamar, which logs it
                // and returns null.
                return ((Future<?>) futuro).get(3L, TimeUnit.SECONDS);
            }
            return futuro;
        }

        private Object chamar(String metodo, String jogador, Double valor) {
            try {
                // The provider is looked up again on every call, so one registered or removed
                // after this adapter was built is picked up.
                final Object provedor = provedor(nome);
                if (provedor != null) {
                    final Class<?> tipo = tipoProvedor();
                    // Provider path: reads take only the player name, writes also take the amount,
                    // and a Future result is awaited.
                    final Object futuro = valor == null
                            ? metodo(tipo, metodo, 1).invoke(provedor, jogador)
                            : metodo(tipo, metodo, 2).invoke(provedor, jogador, valor);
                    return esperar(futuro);
                }
                final Class<?> points = pointsManager();
                if (points == null) {
                    return null;
                }
                // Fallback path: static methods invoked with a null target, taking the currency
                // name and the player, then the amount for writes, and a trailing null argument.
                return valor == null
                        ? metodo(points, metodo, 3).invoke(null, nome, jogador, null)
                        : metodo(points, metodo, 4).invoke(null, nome, jogador, valor, null);
            } catch (final Exception erro) {
                // Failures on either path are logged and give null, so callers see no balance or
                // no success instead of an exception.
                log(Level.WARNING, "yPlugins '" + nome + "' falhou em " + metodo + ": " + erro);
                return null;
            }
        }

        @Override
        public String getId() {
            return "yplugins-" + nome;
        }

        @Override
        public String getNome() {
            return nome;
        }

        @Override
        public double saldo(OfflinePlayer jogador) {
            final String nick = jogador.getName();
            final Object valor = nick == null ? null : chamar("get", nick, null);
            // Anything but a Number, including the null returned on failure, reads as zero.
            return valor instanceof Number ? ((Number) valor).doubleValue() : 0.0D;
        }

        @Override
        public boolean tem(OfflinePlayer jogador, double valor) {
            final String nick = jogador.getName();
            // Only an explicit Boolean.TRUE counts; null or any other reply is false.
            return nick != null && Boolean.TRUE.equals(chamar("has", nick, valor));
        }

        @Override
        public boolean depositar(OfflinePlayer jogador, double valor, String motivo) {
            final String nick = jogador.getName();
            if (nick == null) {
                return false;
            }
            // The result of add is not used; with a balance of 10 before and an amount of 5, the
            // deposit passes if the balance is now at least 14.9999, the 0.0001 margin absorbing
            // floating-point error.
            final double antes = saldo(jogador);
            chamar("add", nick, valor);
            // confere pelo saldo se o deposito entrou.
            return saldo(jogador) >= antes + valor - 0.0001D;
        }

        @Override
        public boolean sacar(OfflinePlayer jogador, double valor, String motivo) {
            final String nick = jogador.getName();
            if (nick == null || !tem(jogador, valor)) {
                return false;
            }
            final double antes = saldo(jogador);
            chamar("remove", nick, valor);
            // Mirrors depositar: with 10 before and an amount of 4, the withdrawal passes if the
            // balance is now at most 6.0001.
            return saldo(jogador) <= antes - valor + 0.0001D;
        }

        @Override
        public boolean definir(OfflinePlayer jogador, double valor) {
            final String nick = jogador.getName();
            if (nick == null) {
                return false;
            }
            chamar("set", nick, valor);
            // Passes when the balance read back is within 0.0001 of the target, so 99.99995 counts
            // as 100.
            return Math.abs(saldo(jogador) - valor) < 0.0001D;
        }

        @Override
        public String formatar(double valor) {
            return Numeros.formatar(valor);
        }
    }
}
