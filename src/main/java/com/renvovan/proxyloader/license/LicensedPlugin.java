package com.renvovan.proxyloader.license;

/** Plugin do proxy licenciado no RenvoVan. */
public final class LicensedPlugin {

    private final int pluginId;
    private final String name;
    private final int versionId;
    private final String version;
    private final long fileSize;
    private final String versionMode;
    private String downloadUrl;

    public LicensedPlugin(int pluginId, String name, int versionId, String version,
                          long fileSize, String versionMode) {
        this.pluginId = pluginId;
        this.name = name;
        this.versionId = versionId;
        this.version = version;
        this.fileSize = fileSize;
        this.versionMode = versionMode;
    }

    /** URL de download, ou {@code null} se nao houver. */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        // An empty URL is stored as null, so callers only have to test for null.
        this.downloadUrl = (downloadUrl == null || downloadUrl.isEmpty()) ? null : downloadUrl;
    }

    public int getPluginId() {
        return pluginId;
    }

    public String getName() {
        return name;
    }

    public int getVersionId() {
        return versionId;
    }

    public String getVersion() {
        return version;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getVersionMode() {
        return versionMode;
    }

    /** Se o modo de versao e "keep". */
    public boolean keepsInstalled() {
        return "keep".equals(versionMode);
    }

    /** Nome seguro do jar no cache local, sem caracteres problematicos do name. */
    public String cacheFileName() {
        // Characters outside letters, digits, dot, underscore and hyphen are dropped; plugin 12,
        // version 40, name "My Plugin!" gives "12-40-MyPlugin.jar". The ids keep names that clean
        // down to the same text apart.
        return pluginId + "-" + versionId + "-" + name.replaceAll("[^A-Za-z0-9._-]", "") + ".jar";
    }

    @Override
    public String toString() {
        return name + " v" + version;
    }
}
