package com.renvovan.loader.license;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.renvovan.loader.diagnostico.CacadorDeErros;
import com.renvovan.loader.diagnostico.ColetorDeMetricas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Fala com o painel do RenvoVan: JSON por POST em {@code <site>/api/<chamada>}.
 *
 * <p>Os três sites são tentados em ordem quando um não responde (falha de conexão, tempo
 * esgotado ou HTTP 5xx); um site que responde, mesmo recusando, é a resposta. Uma resposta só
 * vale com HTTP 200 e {@code "valid": true}; qualquer outra coisa é recusa.
 */
public final class LicenseClient {

    /** Loga cada chamada ao painel. Lido por várias threads. */
    public static volatile boolean debug;

    private static final int CONEXAO_MS = 5_000;
    private static final int LEITURA_MS = 20_000;
    private static final int DOWNLOAD_MS = 60_000;
    /** Folga da leitura além da escuta pedida no console. */
    private static final int FOLGA_DA_ESCUTA_MS = 20_000;
    private static final int INTERVALO_DO_CONSOLE = 15;
    private static final String SEM_PAINEL = "Não foi possível falar com o painel agora; tente de novo em instantes.";

    private static final Gson GSON = new Gson();

    private final List<String> sites = new ArrayList<>();
    private final int serverPort;
    private final String versaoDoLoader;
    private final Logger logger;

    /** Conexões abertas agora, para {@link #abortarChamadas()}. */
    private final Set<HttpURLConnection> abertas = ConcurrentHashMap.newKeySet();
    /** Sobe a cada aborto; uma chamada abortada não passa para o próximo site. */
    private final AtomicInteger abortos = new AtomicInteger();

    private volatile String configLocal;
    private volatile List<String> carregados = new ArrayList<>();
    private volatile ColetorDeMetricas.Retrato metricas;
    /** Da última consulta de avaliações; começa em true para não avisar sem ter perguntado. */
    private volatile boolean nickVinculado = true;

    public LicenseClient(String site, String siteReserva, String siteReserva2, int serverPort,
                         String versaoDoLoader, Logger logger) {
        for (String s : new String[] {site, siteReserva, siteReserva2}) {
            if (s == null || s.trim().isEmpty()) continue;
            String base = s.trim();
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            sites.add(base);
        }
        this.serverPort = serverPort;
        this.versaoDoLoader = versaoDoLoader;
        this.logger = logger;
    }

    public int getServerPort() { return serverPort; }

    /** JSON do config.yml local (ConfigDoSite.paraOSite), levado na validação; pode ser null. */
    public void definirConfigLocal(String json) { this.configLocal = json; }

    public void definirCarregados(List<String> nomes) {
        this.carregados = nomes == null ? new ArrayList<>() : new ArrayList<>(nomes);
    }

    public void definirMetricas(ColetorDeMetricas.Retrato retrato) { this.metricas = retrato; }

    /* ---------------------------------------------- licença */

    /**
     * Valida a licença. Nunca null: uma recusa volta como resposta inválida. Sem nenhum site
     * alcançável lança RuntimeException.
     */
    public LicenseResponse validate() {
        JsonObject corpo = corpo();
        JsonElement config = configLocal == null ? null : ler(configLocal);
        if (config != null && config.isJsonObject()) corpo.add("config", config);
        Resposta r;
        try {
            r = chamar(nosSites("/api/validate"), corpo, LEITURA_MS);
        } catch (IOException e) {
            throw new UncheckedIOException("Nenhum site da licença respondeu (" + e.getMessage() + ")", e);
        }
        JsonObject j = r.json();
        String endereco = texto(j, "endereco");
        if (!r.aceita(j)) return LicenseResponse.invalid(r.erro(j), codigo(j), endereco);

        List<LicensedPlugin> plugins = new ArrayList<>();
        for (JsonObject p : objetos(j, "plugins")) {
            String nome = texto(p, "name");
            if (nome == null) continue; // sem nome não dá para guardar nem carregar
            LicensedPlugin lp = new LicensedPlugin(inteiro(p, "pluginId"), nome, inteiro(p, "versionId"),
                    texto(p, "version"), longo(p, "fileSize"), texto(p, "versionMode"));
            lp.setDownloadUrl(texto(p, "downloadUrl"));
            lp.setLoaderMinimo(texto(p, "loaderMinimo"));
            plugins.add(lp);
        }
        return LicenseResponse.valid(inteiro(j, "licenseId"), texto(j, "serverName"), endereco, plugins)
                .comVersaoDoLoader(texto(j, "versaoDoLoader"))
                .comLoaderDownloadUrl(texto(j, "loaderDownloadUrl"))
                .comConfigDoLoader(objeto(j, "configDoLoader"))
                .comDadosDoLoader(objeto(j, "loader"));
    }

    /** Bytes do jar do plugin. Seguro em várias threads: nada é compartilhado por chamada. */
    public byte[] download(LicensedPlugin plugin) throws IOException {
        JsonObject corpo = corpo();
        corpo.addProperty("pluginId", plugin.getPluginId());
        corpo.addProperty("versionId", plugin.getVersionId());
        return baixar(plugin.getDownloadUrl(), "/api/download", corpo);
    }

    /** Bytes do jar do loader, da URL que veio na licença ou do caminho padrão. */
    public byte[] baixarLoader(String urlOuNull) throws IOException {
        return baixar(urlOuNull, "/api/loader", corpo());
    }

    /** Avisa o painel que o servidor está vivo, com os carregados e as métricas. Nunca lança. */
    public void heartbeat() {
        try {
            JsonObject corpo = corpo();
            corpo.add("carregados", lista(carregados));
            ColetorDeMetricas.Retrato retrato = metricas;
            if (retrato != null) corpo.add("metricas", GSON.toJsonTree(retrato));
            chamar(nosSites("/api/heartbeat"), corpo, LEITURA_MS);
        } catch (IOException | RuntimeException e) {
            if (debug) logger.info("RenvoVan: heartbeat falhou: " + e.getMessage());
        }
    }

    /** Encerra as chamadas em andamento, a escuta do console inclusive. */
    public void abortarChamadas() {
        abortos.incrementAndGet();
        for (HttpURLConnection c : abertas) {
            try { c.disconnect(); } catch (RuntimeException ignorado) {}
        }
        abertas.clear();
    }

    /* ---------------------------------------------- avaliações */

    /** Plugins que o nick ainda pode avaliar; nunca null (vazia em falha). */
    public List<PluginParaAvaliar> avaliacoesPendentes(String nick) {
        List<PluginParaAvaliar> lista = new ArrayList<>();
        JsonObject corpo = corpo();
        corpo.addProperty("nick", nick);
        JsonObject j = aceita("/api/reviews/pending", corpo);
        if (j == null) return lista;
        nickVinculado = !j.has("vinculado") || booleano(j, "vinculado");
        for (JsonObject p : objetos(j, "plugins")) {
            String nome = texto(p, "nome");
            if (nome != null) lista.add(new PluginParaAvaliar(inteiro(p, "id"), nome, texto(p, "versao")));
        }
        return lista;
    }

    public boolean isNickVinculado() { return nickVinculado; }

    public Avaliacao enviarAvaliacao(String nick, int pluginId, int nota, String comentario) {
        JsonObject corpo = corpo();
        corpo.addProperty("nick", nick);
        corpo.addProperty("pluginId", pluginId);
        corpo.addProperty("nota", nota);
        corpo.addProperty("comentario", comentario);
        try {
            Resposta r = chamar(nosSites("/api/reviews/send"), corpo, LEITURA_MS);
            JsonObject j = r.json();
            if (!r.aceita(j)) return new Avaliacao(false, r.erro(j), 0);
            String mensagem = texto(j, "mensagem");
            return new Avaliacao(true, mensagem == null ? "Avaliação enviada. Obrigado!" : mensagem, decimal(j, "premio"));
        } catch (IOException e) {
            return new Avaliacao(false, SEM_PAINEL, 0);
        }
    }

    /* ---------------------------------------------- erros */

    /** Envia o reporte com os campos dele; falha é só logada no debug. */
    public void reportarErro(CacadorDeErros.Reporte reporte) {
        try {
            JsonObject corpo = corpo();
            corpo.add("reporte", GSON.toJsonTree(reporte));
            chamar(nosSites("/api/error-report"), corpo, LEITURA_MS);
        } catch (IOException | RuntimeException e) {
            if (debug) logger.info("RenvoVan: reporte de erro falhou: " + e.getMessage());
        }
    }

    /* ---------------------------------------------- plugins da conta */

    /** Plugins da conta; nunca null: em falha {@code erro} vem preenchido e a lista vazia. */
    public PluginsDaConta pluginsDaConta() {
        Resposta r;
        try {
            r = chamar(nosSites("/api/account/plugins"), corpo(), LEITURA_MS);
        } catch (IOException e) {
            return new PluginsDaConta(SEM_PAINEL, null, false, new ArrayList<>());
        }
        JsonObject j = r.json();
        if (!r.aceita(j)) return new PluginsDaConta(r.erro(j), null, false, new ArrayList<>());
        List<PluginDaConta> plugins = new ArrayList<>();
        for (JsonObject p : objetos(j, "plugins")) {
            String nome = texto(p, "nome");
            if (nome == null) continue;
            plugins.add(new PluginDaConta(nome, booleano(p, "naLicenca"), booleano(p, "semPosse"),
                    booleano(p, "assinatura"), booleano(p, "doTipo")));
        }
        return new PluginsDaConta(null, texto(j, "licenca"), texto(j, "tipo"), booleano(j, "pausada"), plugins);
    }

    /** Põe ou tira um plugin da licença; nunca null. */
    public AlteracaoNaLicenca alterarNaLicenca(String nome, boolean ativar) {
        JsonObject corpo = corpo();
        corpo.addProperty("nome", nome);
        corpo.addProperty("ativar", ativar);
        try {
            Resposta r = chamar(nosSites("/api/account/toggle"), corpo, LEITURA_MS);
            JsonObject j = r.json();
            if (!r.aceita(j)) return new AlteracaoNaLicenca(false, r.erro(j), nome, new ArrayList<>());
            String nomeNoPainel = texto(j, "nome");
            List<String> faltam = new ArrayList<>();
            for (JsonElement e : array(j, "faltam")) {
                if (e.isJsonPrimitive()) faltam.add(e.getAsString());
            }
            String mensagem = texto(j, "mensagem");
            return new AlteracaoNaLicenca(true,
                    mensagem != null ? mensagem : (ativar ? nome + " posto na licença." : nome + " tirado da licença."),
                    nomeNoPainel != null ? nomeNoPainel : nome, faltam);
        } catch (IOException e) {
            return new AlteracaoNaLicenca(false, SEM_PAINEL, nome, new ArrayList<>());
        }
    }

    /* ---------------------------------------------- console remoto */

    /**
     * Uma batida do console: leva as linhas e os resultados, traz os comandos. Com
     * {@code escutaSegundos > 0} o painel segura a resposta até lá (long-poll). Nunca null;
     * falha ou recusa volta como console inativo.
     */
    public ConsoleResposta consolePoll(List<String> linhas, JsonArray resultados, int escutaSegundos) {
        JsonObject corpo = corpo();
        corpo.add("linhas", lista(linhas));
        corpo.add("resultados", resultados == null ? new JsonArray() : resultados);
        corpo.addProperty("escutaSegundos", escutaSegundos);
        int leitura = Math.max(LEITURA_MS, escutaSegundos * 1000 + FOLGA_DA_ESCUTA_MS);
        List<String> comandos = new ArrayList<>();
        List<JsonObject> operacoes = new ArrayList<>();
        JsonObject j;
        try {
            Resposta r = chamar(nosSites("/api/console"), corpo, leitura);
            j = r.json();
            if (!r.aceita(j)) {
                if (debug) logger.info("RenvoVan: console recusado: " + r.erro(j));
                return new ConsoleResposta(false, comandos, operacoes, intervalo(j));
            }
        } catch (IOException e) {
            if (debug) logger.info("RenvoVan: console falhou: " + e.getMessage());
            return new ConsoleResposta(false, comandos, operacoes, INTERVALO_DO_CONSOLE);
        }
        for (JsonElement e : array(j, "comandos")) {
            if (e.isJsonPrimitive()) comandos.add(e.getAsString());
        }
        operacoes.addAll(objetos(j, "operacoesDeArquivo"));
        return new ConsoleResposta(booleano(j, "ativo"), comandos, operacoes, intervalo(j));
    }

    /* ---------------------------------------------- tipos das respostas */

    public static final class Avaliacao {
        public final boolean sucesso;
        public final String mensagem;
        /** Saldo ganho com a avaliação. */
        public final double premio;

        public Avaliacao(boolean sucesso, String mensagem, double premio) {
            this.sucesso = sucesso;
            this.mensagem = mensagem;
            this.premio = premio;
        }
    }

    public static final class PluginsDaConta {
        /** Texto do erro, ou null quando a consulta deu certo. */
        public final String erro;
        public final String licenca;
        /** Tipo da licença, ou null. */
        public final String tipo;
        public final boolean pausada;
        public final List<PluginDaConta> plugins;

        /** Sem tipo: a forma de erro que os menus montam. */
        public PluginsDaConta(String erro, String licenca, boolean pausada, List<PluginDaConta> plugins) {
            this(erro, licenca, null, pausada, plugins);
        }

        private PluginsDaConta(String erro, String licenca, String tipo, boolean pausada, List<PluginDaConta> plugins) {
            this.erro = erro;
            this.licenca = licenca;
            this.tipo = tipo;
            this.pausada = pausada;
            this.plugins = plugins;
        }
    }

    public static final class PluginDaConta {
        public final String nome;
        public final boolean naLicenca, semPosse, assinatura, doTipo;

        private PluginDaConta(String nome, boolean naLicenca, boolean semPosse, boolean assinatura, boolean doTipo) {
            this.nome = nome;
            this.naLicenca = naLicenca;
            this.semPosse = semPosse;
            this.assinatura = assinatura;
            this.doTipo = doTipo;
        }
    }

    public static final class AlteracaoNaLicenca {
        public final boolean sucesso;
        public final String mensagem;
        public final String nome;
        /** Dependências que não estão na licença. */
        public final List<String> faltam;

        public AlteracaoNaLicenca(boolean sucesso, String mensagem, String nome, List<String> faltam) {
            this.sucesso = sucesso;
            this.mensagem = mensagem;
            this.nome = nome;
            this.faltam = faltam;
        }
    }

    public static final class ConsoleResposta {
        public final boolean ativo;
        public final List<String> comandos;
        /** Cada uma com {@code id}, {@code action}, {@code path}, {@code content}. */
        public final List<JsonObject> operacoesDeArquivo;
        public final int intervaloSegundos;

        private ConsoleResposta(boolean ativo, List<String> comandos, List<JsonObject> operacoesDeArquivo,
                                int intervaloSegundos) {
            this.ativo = ativo;
            this.comandos = comandos;
            this.operacoesDeArquivo = operacoesDeArquivo;
            this.intervaloSegundos = intervaloSegundos;
        }
    }

    /* ---------------------------------------------- HTTP */

    /** Status e corpo de um site que respondeu. */
    private static final class Resposta {
        final int status;
        final byte[] corpo;

        Resposta(int status, byte[] corpo) {
            this.status = status;
            this.corpo = corpo;
        }

        /** O corpo como objeto JSON, ou null. */
        JsonObject json() {
            JsonElement e = ler(new String(corpo, StandardCharsets.UTF_8));
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        }

        /** Só HTTP 200 com {@code "valid": true} vale; o resto é recusa. */
        boolean aceita(JsonObject j) {
            return status == 200 && j != null && booleano(j, "valid");
        }

        /** Texto da recusa para quem lê. */
        String erro(JsonObject j) {
            String erro = texto(j, "error");
            return erro != null ? erro : "Resposta inesperada do painel (HTTP " + status + ").";
        }
    }

    /** Campos de toda chamada: a porta, que junto com o IP identifica a licença, e a versão. */
    private JsonObject corpo() {
        JsonObject o = new JsonObject();
        o.addProperty("porta", serverPort);
        o.addProperty("versaoDoLoader", versaoDoLoader);
        return o;
    }

    /** O caminho em cada site, na ordem de tentativa. */
    private List<String> nosSites(String caminho) {
        List<String> urls = new ArrayList<>();
        for (String site : sites) urls.add(site + caminho);
        return urls;
    }

    /** Resposta aceita de uma chamada JSON, ou null em recusa ou falha. */
    private JsonObject aceita(String caminho, JsonObject corpo) {
        try {
            Resposta r = chamar(nosSites(caminho), corpo, LEITURA_MS);
            JsonObject j = r.json();
            if (r.aceita(j)) return j;
            if (debug) logger.info("RenvoVan: " + caminho + " recusado: " + r.erro(j));
        } catch (IOException e) {
            if (debug) logger.info("RenvoVan: " + caminho + " falhou: " + e.getMessage());
        }
        return null;
    }

    /**
     * Baixa de uma URL absoluta, de um caminho ({@code /...}) nos sites, ou do caminho padrão.
     * Só HTTP 200 traz os bytes; o resto vira IOException com o texto da recusa.
     */
    private byte[] baixar(String urlOuNull, String padrao, JsonObject corpo) throws IOException {
        List<String> urls;
        if (urlOuNull == null || urlOuNull.isEmpty()) urls = nosSites(padrao);
        else if (urlOuNull.startsWith("/")) urls = nosSites(urlOuNull);
        else urls = List.of(urlOuNull);
        Resposta r = chamar(urls, corpo, DOWNLOAD_MS);
        if (r.status != 200) throw new IOException(r.erro(r.json()));
        return r.corpo;
    }

    /**
     * POST nas URLs em ordem até uma responder; 5xx e falha de rede passam para a próxima.
     * Lança a última falha quando nenhuma respondeu.
     */
    private Resposta chamar(List<String> urls, JsonObject corpo, int leituraMs) throws IOException {
        if (urls.isEmpty()) throw new IOException("nenhum site configurado");
        int aborto = abortos.get();
        byte[] dados = corpo.toString().getBytes(StandardCharsets.UTF_8);
        IOException ultima = null;
        for (String url : urls) {
            if (abortos.get() != aborto) throw new IOException("chamada abortada");
            try {
                Resposta r = post(url, dados, leituraMs);
                if (r.status < 500) return r;
                ultima = new IOException(url + " respondeu HTTP " + r.status);
            } catch (IOException e) {
                ultima = new IOException(url + ": " + e.getMessage(), e);
            }
            if (debug) logger.info("RenvoVan: " + ultima.getMessage());
        }
        throw ultima;
    }

    private Resposta post(String url, byte[] dados, int leituraMs) throws IOException {
        long inicio = System.currentTimeMillis();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        abertas.add(c);
        try {
            c.setConnectTimeout(CONEXAO_MS);
            c.setReadTimeout(leituraMs);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(dados.length);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("User-Agent", "RenvoVan/" + versaoDoLoader);
            try (OutputStream saida = c.getOutputStream()) {
                saida.write(dados);
            }
            int status = c.getResponseCode();
            InputStream entrada = status >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] corpo = new byte[0];
            if (entrada != null) {
                try (InputStream in = entrada) {
                    corpo = in.readAllBytes();
                }
            }
            // Só o endereço e o tamanho: o corpo pode levar senhas do config.
            if (debug) logger.info("RenvoVan: POST " + url + " -> HTTP " + status + " (" + corpo.length
                    + " bytes, " + (System.currentTimeMillis() - inicio) + " ms)");
            return new Resposta(status, corpo);
        } finally {
            abertas.remove(c);
        }
    }

    /* ---------------------------------------------- JSON */

    /** JSON lido do texto, ou null se não for JSON. */
    private static JsonElement ler(String texto) {
        try {
            return GSON.fromJson(texto, JsonElement.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static JsonArray lista(List<String> itens) {
        JsonArray a = new JsonArray();
        if (itens == null) return a;
        for (String s : itens) {
            if (s != null) a.add(new JsonPrimitive(s));
        }
        return a;
    }

    private static JsonElement campo(JsonObject o, String chave) {
        JsonElement e = o == null ? null : o.get(chave);
        return e == null || e.isJsonNull() ? null : e;
    }

    private static String texto(JsonObject o, String chave) {
        JsonElement e = campo(o, chave);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static String codigo(JsonObject o) {
        String code = texto(o, "code");
        return code != null ? code : "RESPOSTA_INVALIDA";
    }

    private static boolean booleano(JsonObject o, String chave) {
        JsonElement e = campo(o, chave);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }

    private static int inteiro(JsonObject o, String chave) {
        return (int) longo(o, chave);
    }

    private static long longo(JsonObject o, String chave) {
        JsonElement e = campo(o, chave);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsLong() : 0;
        } catch (NumberFormatException naoNumero) {
            return 0;
        }
    }

    private static double decimal(JsonObject o, String chave) {
        JsonElement e = campo(o, chave);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsDouble() : 0;
        } catch (NumberFormatException naoNumero) {
            return 0;
        }
    }

    private static int intervalo(JsonObject o) {
        int segundos = inteiro(o, "intervaloSegundos");
        return segundos > 0 ? segundos : INTERVALO_DO_CONSOLE;
    }

    private static JsonObject objeto(JsonObject o, String chave) {
        JsonElement e = campo(o, chave);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static JsonArray array(JsonObject o, String chave) {
        JsonElement e = campo(o, chave);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static List<JsonObject> objetos(JsonObject o, String chave) {
        List<JsonObject> lista = new ArrayList<>();
        for (JsonElement e : array(o, chave)) {
            if (e.isJsonObject()) lista.add(e.getAsJsonObject());
        }
        return lista;
    }
}
