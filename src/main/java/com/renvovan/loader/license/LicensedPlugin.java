package com.renvovan.loader.license;

/** Um plugin autorizado pela licença, com a URL para baixar o jar versionado. */
public final class LicensedPlugin {

    private final int pluginId;
    private final String name;
    private final int versionId;
    private final String version;
    private final long fileSize;
    private final String versionMode;
    /**
     * Not final: set after construction, and an empty URL is stored as null.
     */
    private String downloadUrl;
    // Versão mínima do loader informada para este plugin, ou nula.
    private String loaderMinimo;

    public LicensedPlugin(int pluginId, String name, int versionId, String version, long fileSize, String versionMode) {
        this.pluginId = pluginId;
        this.name = name;
        this.versionId = versionId;
        this.version = version;
        this.fileSize = fileSize;
        this.versionMode = versionMode;
    }

    public String getLoaderMinimo() { return loaderMinimo; }

    public void setLoaderMinimo(String loaderMinimo) {
        // An empty value is normalized to null, so null is the only "no minimum" marker.
        this.loaderMinimo = (loaderMinimo == null || loaderMinimo.isEmpty()) ? null : loaderMinimo;
    }

    public String getDownloadUrl() { return downloadUrl; }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = (downloadUrl == null || downloadUrl.isEmpty()) ? null : downloadUrl;
    }

    public int getPluginId() { return pluginId; }
    public String getName() { return name; }
    public int getVersionId() { return versionId; }
    public String getVersion() { return version; }
    public long getFileSize() { return fileSize; }

    /** Modo de versão informado para este plugin (pode ser nulo). */
    public String getVersionMode() { return versionMode; }

    /** {@code true} quando o modo de versão é {@code "keep"}. */
    public boolean keepsInstalled() { return "keep".equals(versionMode); }

    /** Nome de arquivo estável por (plugin, versão) para o cache local. */
    public String cacheFileName() {
        // The ids keep the name unique; every character outside A-Z, a-z, 0-9, '.', '_' and '-' is
        // removed. For example, 7, 3 and "My Plugin!" give "7-3-MyPlugin.jar".
        return pluginId + "-" + versionId + "-" + name.replaceAll("[^A-Za-z0-9._-]", "") + ".jar";
    }

    @Override
    public String toString() {
        return name + " v" + version;
    }
}
