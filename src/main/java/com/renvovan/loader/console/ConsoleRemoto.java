package com.renvovan.loader.console;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.renvovan.loader.RenvoVanBootstrap;
import com.renvovan.loader.arquivos.OperacoesDeArquivo;
import com.renvovan.loader.license.LicenseClient;
import com.renvovan.loader.product.LoadedProduct;
import com.renvovan.loader.product.ProductManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Liga este servidor ao console do RenvoVan em tempo real, como o Pterodactyl.
 *
 * <p>A cada batida ele ENVIA ao servidor do RenvoVan o que apareceu no console e RECEBE os
 * comandos que o comprador digitou no painel, aplicando cada um na própria consola. É sempre o
 * próprio plugin que pergunta (de dentro para fora).
 *
 * <p>A batida faz chamadas de rede, então roda FORA da thread principal do servidor; os comandos
 * e o diagnóstico voltam à thread principal. A captura do console só fica ligada enquanto o
 * servidor do RenvoVan indica que o console está ativo.
 */
public final class ConsoleRemoto {

    /** Quantas linhas no máximo enviar por batida, para uma explosão de log não passar do teto. */
    private static final int MAX_LINHAS_POR_BATIDA = 300;
    /** Intervalo (segundos) padrão entre batidas. */
    private static final int INTERVALO_OCIOSO = 15;
    /** Quanto tempo (segundos) pedir que o servidor segure a escuta numa batida ociosa. */
    private static final int ESCUTA_SEGUNDOS = 40;

    private final RenvoVanBootstrap loader;
    private final JavaPlugin casca;
    private final LicenseClient licenseClient;
    private final CapturaDeConsole captura = new CapturaDeConsole(2000);
    /** Faz, aqui mesmo no computador, o trabalho que o painel manda fazer no disco. */
    private final OperacoesDeArquivo operacoesDeArquivo;
    /** Resultados das operações de arquivo, guardados para levar de carona na próxima batida. */
    private final List<JsonObject> resultadosDeArquivo = new ArrayList<JsonObject>();

    private volatile boolean rodando;
    private volatile boolean capturando;
    private BukkitTask tarefa;

    public ConsoleRemoto(RenvoVanBootstrap loader, JavaPlugin casca, LicenseClient licenseClient) {
        this.loader = loader;
        this.casca = casca;
        this.licenseClient = licenseClient;
        // Opera a partir da pasta de plugins do servidor.
        this.operacoesDeArquivo = new OperacoesDeArquivo(casca.getDataFolder().getParentFile());
    }

    public void iniciar() {
        this.rodando = true;
        agendar(1);
    }

    public void parar() {
        this.rodando = false;
        if (this.tarefa != null) {
            this.tarefa.cancel();
            this.tarefa = null;
        }
        this.captura.desligar();
        this.capturando = false;
    }

    /** Agenda a próxima batida {@code segundos} depois. Cada batida se reagenda ao terminar. */
    private void agendar(int segundos) {
        if (!this.rodando) {
            return;
        }
        this.tarefa = Bukkit.getScheduler().runTaskLaterAsynchronously(
                this.casca, this::bater, 20L * Math.max(1, segundos));
    }

    /** Uma batida: manda o console, devolve as operações de arquivo, pega resposta (comandos/ops) e se reagenda. */
    private void bater() {
        if (!this.rodando) {
            return;
        }
        int proximo = INTERVALO_OCIOSO;
        try {
            List<String> linhas = this.capturando
                    ? this.captura.drenar(MAX_LINHAS_POR_BATIDA)
                    : new ArrayList<String>();

            // Leva embora o que fez na batida anterior (o resultado de cada operação de arquivo).
            // Vai numa lista NOVA e a lista guardada é esvaziada quando o painel a recebeu, para
            // o mesmo resultado nunca ser levado duas vezes nem se perder numa falha de rede.
            JsonArray resultados = new JsonArray();
            for (JsonObject r : this.resultadosDeArquivo) {
                resultados.add(r);
            }

            boolean ocioso = !capturando && linhas.isEmpty() && resultados.size() == 0;
            LicenseClient.ConsoleResposta resposta =
                    licenseClient.consolePoll(linhas, resultados, ocioso ? ESCUTA_SEGUNDOS : 0);
            this.resultadosDeArquivo.clear();

            boolean ativo = resposta != null && resposta.ativo;
            ajustarCaptura(ativo);

            if (ativo) {
                for (String comando : resposta.comandos) {
                    rodarComando(comando);
                }
                // Executa as operações de arquivo AQUI MESMO: o painel explora as pastas deste servidor.
                for (JsonObject op : resposta.operacoesDeArquivo) {
                    try {
                        String acao = op.has("action") ? op.get("action").getAsString() : "";
                        if ("diagnostics".equalsIgnoreCase(acao)) {
                            // Lê a lista real de plugins aqui dentro (fala com o servidor Bukkit),
                            // sempre na thread principal.
                            resultadosDeArquivo.add(
                                    Bukkit.getScheduler().callSyncMethod(this.casca, () -> montarDiagnostico(op))
                                            .get(10, TimeUnit.SECONDS));
                        } else {
                            resultadosDeArquivo.add(this.operacoesDeArquivo.executar(op));
                        }
                    } catch (Throwable falha) {
                        JsonObject erro = new JsonObject();
                        if (op.has("id")) erro.add("id", op.get("id"));
                        erro.addProperty("ok", false);
                        erro.addProperty("error", "Falha inesperada: " + falha.getMessage());
                        resultadosDeArquivo.add(erro);
                    }
                }
            }
            proximo = resposta != null ? resposta.intervaloSegundos : INTERVALO_OCIOSO;
        } catch (Throwable ignorado) {
            // Falha pontual: tenta de novo no próximo intervalo normal.
            proximo = INTERVALO_OCIOSO;
        }
        agendar(proximo);
    }

    /** Monta o diagnóstico dos plugins: o que não carregou, o que falta configurar, se há update. */
    private JsonObject montarDiagnostico(JsonObject op) {
        JsonObject r = new JsonObject();
        if (op.has("id")) {
            r.add("id", op.get("id"));
        }
        r.addProperty("ok", true);
        ProductManager pm = loader.getProductManager();
        // Une as fontes: os nomes licenciados, os produtos carregados, os que falharam e os que
        // têm pendências de configuração.
        TreeSet<String> nomes = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        nomes.addAll(loader.nomesLicenciados());
        for (LoadedProduct p : pm.getLoaded()) {
            nomes.add(p.getName());
        }
        nomes.addAll(pm.getFalhas().keySet());
        nomes.addAll(pm.getPendenciasDeConfig().keySet());

        JsonArray plugins = new JsonArray();
        int comProblema = 0;
        for (String nome : nomes) {
            List<String> pend = pm.getPendenciasDeConfig(nome);
            String falha = pm.getFalha(nome);
            boolean carregado = pm.get(nome) != null;
            boolean atualizacao = loader.temAtualizacao(nome);
            JsonObject pj = new JsonObject();
            pj.addProperty("name", nome);
            pj.addProperty("loaded", carregado);
            pj.addProperty("update", atualizacao);
            if (falha != null) pj.addProperty("failure", falha);
            JsonArray pa = new JsonArray();
            for (String x : pend) pa.add(new JsonPrimitive(x));
            pj.add("pending", pa);
            plugins.add(pj);
            if (falha != null || !pend.isEmpty()) comProblema++;
        }
        r.addProperty("problemas", comProblema);
        r.add("plugins", plugins);
        return r;
    }

    /** Liga/desliga a captura conforme o console esteja ativo, e emenda a linha de conexão. */
    private void ajustarCaptura(boolean ativo) {
        if (ativo && !this.capturando) {
            this.captura.ligar();
            this.capturando = true;
            this.captura.acrescentar("\u0002Console conectado ao servidor.");
        } else if (!ativo && this.capturando) {
            this.captura.desligar();
            this.capturando = false;
        }
    }

    /** Aplica o comando do painel na consola do servidor, na thread principal, e ecoa o ocorrido. */
    private void rodarComando(String comando) {
        Bukkit.getScheduler().runTask(this.casca, () -> {
            try {
                boolean reconhecido = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), comando);
                if (!reconhecido) {
                    this.captura.acrescentar("\u0002" + comando);
                }
            } catch (Throwable erro) {
                this.captura.acrescentar("\u0002" + erro.getMessage());
            }
        });
    }

}
