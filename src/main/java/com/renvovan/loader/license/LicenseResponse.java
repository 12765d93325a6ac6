package com.renvovan.loader.license;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Resposta da consulta de licença: ou uma lista de plugins
 * autorizados (com URLs de download) ou um motivo de invalidez.
 */
public final class LicenseResponse {

    /**
     * Fixed at construction; an invalid response always carries licenseId 0, a null serverName and
     * an empty plugin list.
     */
    private final boolean valid;
    private final String error;   // mensagem amigável quando inválida
    private final String code;    // código programático do erro
    private final String endereco; // endereço informado na resposta, mesmo quando inválida
    private final int licenseId;
    private final String serverName;
    private final List<LicensedPlugin> plugins;

    // Metadados da própria versão do Loader; nulos quando não vieram na resposta.
    private String versaoDoLoader;
    private String loaderDownloadUrl;
    private JsonObject configDoLoader;

    /**
     * Private so that instances come only from valid() or invalid(), which keep the valid flag
     * consistent with error and plugins.
     */
    private LicenseResponse(boolean valid, String error, String code, String endereco, int licenseId,
                            String serverName, List<LicensedPlugin> plugins) {
        this.valid = valid;
        this.error = error;
        this.code = code;
        this.endereco = endereco;
        this.licenseId = licenseId;
        this.serverName = serverName;
        this.plugins = plugins;
    }

    /** Resposta de licença válida com os plugins autorizados. */
    public static LicenseResponse valid(int licenseId, String serverName, String endereco, List<LicensedPlugin> plugins) {
        return new LicenseResponse(true, null, null, endereco, licenseId, serverName, plugins);
    }

    /** Versão anunciada para o loader, ou nula se não veio. */
    public String getVersaoDoLoader() { return versaoDoLoader; }

    /**
     * Returns this so the loader metadata can be chained onto the factory call. A null here simply
     * means the version was not sent.
     */
    public LicenseResponse comVersaoDoLoader(String versao) { this.versaoDoLoader = versao; return this; }

    /** URL de download do jar novo do loader, ou nula se não veio. */
    public String getLoaderDownloadUrl() { return loaderDownloadUrl; }

    public LicenseResponse comLoaderDownloadUrl(String url) {
        // An empty string is stored as null so callers need only one "not sent" check.
        this.loaderDownloadUrl = (url == null || url.isEmpty()) ? null : url;
        return this;
    }

    /** Configuração do loader em JSON, ou nula se não veio. */
    public JsonObject getConfigDoLoader() { return configDoLoader; }

    public LicenseResponse comConfigDoLoader(JsonObject config) { this.configDoLoader = config; return this; }

    public static LicenseResponse invalid(String error) {
        // List.of() is immutable, so callers must not add to the plugins of an invalid response.
        return new LicenseResponse(false, error, null, null, 0, null, List.of());
    }

    /**
     * Keeps the address even when the license is refused, so it can still be shown or logged.
     */
    public static LicenseResponse invalid(String error, String code, String endereco) {
        return new LicenseResponse(false, error, code, endereco, 0, null, List.of());
    }

    public boolean isValid() { return valid; }
    public String getError() { return error; }
    public String getCode() { return code; }
    public String getEndereco() { return endereco; }
    public int getLicenseId() { return licenseId; }
    public String getServerName() { return serverName; }
    public List<LicensedPlugin> getPlugins() { return plugins; }

    /** SHA-256 do jar do loader informado na resposta, ou nulo. */
    private String shaDoLoader;
    /** Entradas da lista "recolhidas" do bloco do loader. */
    private List<String> loaderRecolhidas = new ArrayList<>();

    public String getShaDoLoader() { return shaDoLoader; }

    /**
     * Never null; starts empty and only grows through comDadosDoLoader, so calling it twice
     * appends to the list.
     */
    public List<String> getLoaderRecolhidas() { return loaderRecolhidas; }

    /**
     * Lê o bloco {@code "loader"} da resposta: só o {@code sha256} e a lista
     * {@code recolhidas}; os demais campos são ignorados.
     */
    public LicenseResponse comDadosDoLoader(JsonObject loader) {
        // A missing "loader" block leaves every field at its default instead of failing.
        if (loader == null) return this;
        if (loader.has("sha256") && !loader.get("sha256").isJsonNull()) {
            String sha = loader.get("sha256").getAsString().trim();
            // A blank or whitespace-only hash becomes null, the same as an absent one.
            this.shaDoLoader = sha.isEmpty() ? null : sha;
        }
        if (loader.has("recolhidas") && loader.get("recolhidas").isJsonArray()) {
            for (JsonElement e : loader.getAsJsonArray("recolhidas")) {
                // Nested arrays and objects are skipped; numbers and booleans are kept as trimmed
                // text.
                if (e.isJsonPrimitive()) loaderRecolhidas.add(e.getAsString().trim());
            }
        }
        return this;
    }
}
