package com.renvovan.loader.diagnostico;

import com.renvovan.loader.RenvoVanBootstrap;
import com.renvovan.loader.VersaoDoServidor;
import com.renvovan.loader.product.LoadedProduct;

import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Reporta ao backend os erros dos produtos carregados.
 *
 * <p>Um {@link java.util.logging.Handler} no logger raiz do java.util.logging que olha
 * cada registro de aviso ou erro. Quando o registro traz uma exceção, acha o dono pela
 * pilha: cada frame é comparado com o pacote base de cada produto carregado. Achado o
 * dono, gera a impressão digital, descarta duplicatas e envia o reporte numa tarefa
 * assíncrona.
 *
 * <p>Tudo roda dentro de try/catch, então erro aqui nunca derruba o servidor.
 */
public final class CacadorDeErros extends Handler {

    /** Teto de reportes por sessão. */
    private static final int MAXIMO_POR_SESSAO = 30;
    /** Quantas linhas da pilha mandar por exceção. */
    private static final int LINHAS_DA_PILHA = 14;

    private final RenvoVanBootstrap loader;
    /**
     * Fingerprints seen this session; add returning false marks a duplicate.
     */
    private final Set<String> jaEnviados = ConcurrentHashMap.newKeySet();
    /** nome do produto carregado -> pacote base dele. */
    private final Map<String, String> pacotePorPlugin = new ConcurrentHashMap<>();
    private final AtomicInteger enviados = new AtomicInteger();
    /** Marca a thread que está enviando, para não reportar erros do próprio envio. */
    private final ThreadLocal<Boolean> enviando = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private volatile boolean ligado;

    public CacadorDeErros(RenvoVanBootstrap loader) {
        this.loader = loader;
        // Records below WARNING are filtered by the handler level, checked at the top of publish.
        setLevel(Level.WARNING);
    }

    public void ligar() {
        if (ligado) return;
        ligado = true;
        // The empty name is the root java.util.logging logger, so records from every logger reach
        // this handler.
        Logger.getLogger("").addHandler(this);
    }

    public void desligar() {
        ligado = false;
        try { Logger.getLogger("").removeHandler(this); } catch (Throwable ignored) {}
    }

    /** Pré-calcula os pacotes base para identificar o autor rápido. */
    public void registrarProdutos(Iterable<LoadedProduct> produtos) {
        // Replaces the whole map, so products no longer passed in stop being matched.
        pacotePorPlugin.clear();
        for (LoadedProduct lp : produtos) {
            String main = lp.getDescription().getMain();
            // A main class in the default package has no base package and is skipped.
            if (main == null || main.indexOf('.') < 0) continue;
            String pacote = main.substring(0, main.lastIndexOf('.'));
            pacotePorPlugin.put(lp.getDescription().getName(), pacote);
        }
    }

    @Override
    public void publish(LogRecord registro) {
        if (!ligado || !isLoggable(registro)) return;
        Throwable erro = registro.getThrown();
        if (erro == null) return; // só interessa o que tem pilha
        // Set on the thread that runs enviar, so an error logged while reporting does not start
        // another report and a loop.
        if (Boolean.TRUE.equals(enviando.get())) return; // erro do próprio envio
        // A cheap early stop; the exact cap is enforced later with incrementAndGet.
        if (enviados.get() >= MAXIMO_POR_SESSAO) return;
        try {
            analisar(erro);
        } catch (Throwable ignorado) {
            // o log continua mesmo se a análise falhar.
        }
    }

    /**
     * Reporta um erro capturado de um produto cujo dono já é conhecido, sem procurá-lo
     * pela pilha.
     */
    public void reportarDoProduto(String plugin, Throwable erro) {
        if (!ligado || plugin == null || erro == null) return;
        if (enviados.get() >= MAXIMO_POR_SESSAO) return;
        try {
            Throwable raiz = raizDe(erro);
            String pilha = pilhaResumida(erro);
            String impressao = impressaoDigital(plugin, raiz, pilha);
            if (!jaEnviados.add(impressao)) return;
            // The counter is raised only after deduplication, so duplicates never use up the 30
            // reports. Under races it can pass 30, but no report past 30 is sent.
            if (enviados.incrementAndGet() > MAXIMO_POR_SESSAO) return;

            Reporte relatorio = new Reporte();
            relatorio.impressao = impressao;
            relatorio.plugin = plugin;
            relatorio.versaoDoPlugin = versaoDo(plugin);
            relatorio.classeDoErro = raiz.getClass().getName();
            relatorio.mensagem = raiz.getMessage();
            relatorio.pilha = pilha;
            relatorio.versaoDoServidor = VersaoDoServidor.texto();
            relatorio.softwareDoServidor = softwareDoServidor();
            relatorio.versaoDoJava = System.getProperty("java.version");
            enviar(relatorio);
        } catch (Throwable ignorado) {
        }
    }

    private void analisar(Throwable erro) {
        Throwable raiz = raizDe(erro);
        // The root cause is tried first, because wrapper exceptions are often thrown from server
        // code; the outer exception is the fallback.
        String plugin = donoDaPilha(raiz);
        if (plugin == null) plugin = donoDaPilha(erro);
        if (plugin == null) return; // erro de outro plugin ou do servidor
        String pilha = pilhaResumida(erro);
        String impressao = impressaoDigital(plugin, raiz, pilha);
        if (!jaEnviados.add(impressao)) return; // duplicada nesta sessão
        if (enviados.incrementAndGet() > MAXIMO_POR_SESSAO) return;

        Reporte relatorio = new Reporte();
        relatorio.impressao = impressao;
        relatorio.plugin = plugin;
        relatorio.versaoDoPlugin = versaoDo(plugin);
        relatorio.classeDoErro = raiz.getClass().getName();
        relatorio.mensagem = raiz.getMessage();
        relatorio.pilha = pilha;
        relatorio.versaoDoServidor = VersaoDoServidor.texto();
        relatorio.softwareDoServidor = softwareDoServidor();
        relatorio.versaoDoJava = System.getProperty("java.version");
        enviar(relatorio);
    }

    /**
     * Reporta um erro do próprio loader. Não passa pelo teto nem pela deduplicação, e
     * espera o envio por até 5 segundos numa thread própria.
     */
    public void reportarDoLoader(Throwable erro) {
        if (erro == null) return;
        try {
            Throwable raiz = raizDe(erro);
            String pilha = pilhaResumida(erro);
            Reporte relatorio = new Reporte();
            // Goes to its own thread rather than the Bukkit scheduler, since the plugin may be
            // shutting down and unable to schedule tasks.
            relatorio.impressao = impressaoDigital("RenvoVan", raiz, pilha);
            relatorio.plugin = "RenvoVan";
            relatorio.versaoDoPlugin = loader.getDescription().getVersion();
            relatorio.classeDoErro = raiz.getClass().getName();
            relatorio.mensagem = raiz.getMessage();
            relatorio.pilha = pilha;
            relatorio.versaoDoServidor = VersaoDoServidor.texto();
            relatorio.softwareDoServidor = softwareDoServidor();
            relatorio.versaoDoJava = System.getProperty("java.version");
            Thread envio = new Thread(() -> {
                try { loader.getLicenseClient().reportarErro(relatorio); } catch (Throwable ignorado) {}
            }, "RenvoVan-reporte-de-falha");
            envio.setDaemon(true);
            envio.start();
            // Waits at most 5 seconds; the thread is a daemon, so a slow send neither blocks the
            // caller longer nor keeps the JVM alive.
            envio.join(5000L);
        } catch (Throwable ignorado) {
        }
    }

    private void enviar(Reporte relatorio) {
        Bukkit.getScheduler().runTaskAsynchronously(loader.casca(), () -> {
            enviando.set(Boolean.TRUE);
            try {
                loader.getLicenseClient().reportarErro(relatorio);
            } catch (Throwable ignorado) {
                // falha de envio é descartada.
            } finally {
                enviando.set(Boolean.FALSE);
            }
        });
    }

    /** Acha o produto dono da pilha: o primeiro frame dentro do pacote de um produto. */
    private String donoDaPilha(Throwable erro) {
        for (StackTraceElement quadro : erro.getStackTrace()) {
            String classe = quadro.getClassName();
            for (Map.Entry<String, String> entrada : pacotePorPlugin.entrySet()) {
                // The trailing dot keeps base package "a.b" from matching a class in "a.bc". When
                // packages overlap, map order decides the owner.
                if (classe.startsWith(entrada.getValue() + ".")
                        || classe.equals(entrada.getValue())) {
                    return entrada.getKey();
                }
            }
        }
        return null;
    }

    /** Desce até a causa raiz, por no máximo 10 níveis. */
    private Throwable raizDe(Throwable erro) {
        Throwable atual = erro;
        int volta = 0;
        // Stops at 10 steps and at a cause equal to itself, so a cycle of causes cannot loop
        // forever.
        while (volta++ < 10 && atual.getCause() != null && atual.getCause() != atual) {
            atual = atual.getCause();
        }
        return atual;
    }

    /** Pilha resumida: a exceção e até 3 causas, cada uma com até LINHAS_DA_PILHA frames. */
    private String pilhaResumida(Throwable erro) {
        StringBuilder saida = new StringBuilder();
        Throwable atual = erro;
        int posicao = 0;
        // Covers the exception plus up to 3 causes; posicao counts from 1, so only later entries
        // get the "Causado por" prefix.
        while (atual != null && posicao++ < 4) {
            if (posicao > 1) saida.append("Causado por: ");
            saida.append(atual.getClass().getName());
            if (atual.getMessage() != null) saida.append(": ").append(atual.getMessage());
            saida.append('\n');
            StackTraceElement[] quadros = atual.getStackTrace();
            for (int i = 0; i < Math.min(LINHAS_DA_PILHA, quadros.length); i++) {
                saida.append("    em ").append(quadros[i]).append('\n');
            }
            if (quadros.length > LINHAS_DA_PILHA) {
                // With 20 frames and a limit of 14, this writes "... mais 6".
                saida.append("    ... mais ").append(quadros.length - LINHAS_DA_PILHA).append('\n');
            }
            Throwable pai = atual.getCause();
            atual = (pai == atual) ? null : pai;
        }
        return saida.toString();
    }

    /** SHA-1 de plugin + classe + 3 primeiros frames da causa raiz. */
    private String impressaoDigital(String plugin, Throwable raiz, String pilha) {
        // The message and the wrapping exceptions are not part of the fingerprint, so the same
        // failure with different text is one report.
        StringBuilder base = new StringBuilder(plugin).append('|').append(raiz.getClass().getName());
        StackTraceElement[] quadros = raiz.getStackTrace();
        for (int i = 0; i < Math.min(3, quadros.length); i++) {
            base.append('|').append(quadros[i].getClassName()).append('#')
                .append(quadros[i].getMethodName()).append(':').append(quadros[i].getLineNumber());
        }
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] resumo = sha.digest(base.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(resumo.length * 2);
            for (byte b : resumo) {
                // Two hex digits per byte, high nibble first, giving 40 characters for SHA-1.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (Exception semSha) {
            // Fallback fingerprint without SHA-1; being only 32 bits, unrelated errors may collide
            // and be deduplicated together.
            return Integer.toHexString(base.toString().hashCode());
        }
    }

    private String versaoDo(String plugin) {
        LoadedProduct lp = loader.getProductManager().get(plugin);
        if (lp != null) return lp.getDescription().getVersion();
        // A product that is not loaded falls back to the licensed version the loader knows for it.
        return loader.versaoLicenciada(plugin);
    }

    /** Nome do software do servidor, com a versão entre parênteses quando houver. */
    private String softwareDoServidor() {
        try {
            String nome = Bukkit.getName();
            String versao = Bukkit.getVersion();
            return (versao == null || versao.isEmpty()) ? nome : nome + " (" + versao + ")";
        } catch (Throwable naoVai) {
            return null;
        }
    }

    @Override public void flush() {}
    /**
     * Closing the handler, for example when the logging system resets, also stops the reports.
     */
    @Override public void close() { desligar(); }

    /** Dados de um reporte de erro. */
    public static final class Reporte {
        public String impressao, plugin, versaoDoPlugin, classeDoErro, mensagem, pilha,
                versaoDoServidor, softwareDoServidor, versaoDoJava;
    }
}
