package com.renvovan.proxyloader.product;

import com.velocitypowered.api.plugin.Plugin;

/**
 * Descreve (id, nome e versão) e localiza a classe anotada com
 * {@code @Plugin} dentro de um jar de plugin do Velocity.
 *
 * <p>A anotação é lida por reflexão a partir do classloader do próprio
 * produto.</p>
 */
public final class VelocityPluginDescription {

    private final String id;
    private final String name;
    private final String version;
    private final Class<?> mainClass;

    private VelocityPluginDescription(String id, String name, String version, Class<?> mainClass) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.mainClass = mainClass;
    }

    /**
     * Procura no jar a classe anotada com {@code @Plugin} e devolve a
     * descrição.
     *
     * @throws ClassNotFoundException se nenhuma classe tiver {@code @Plugin}
     */
    public static VelocityPluginDescription encontrar(ProductJar jar, VelocityProductClassLoader loader)
            throws ClassNotFoundException {
        // Entries are scanned in the map's iteration order, and the first class carrying @Plugin
        // wins. A jar with two annotated classes yields whichever comes first.
        for (String caminho : jar.getEntries().keySet()) {
            // module-info is not a loadable class, so it is skipped instead of being sent to
            // Class.forName.
            if (!caminho.endsWith(".class") || caminho.contains("module-info")) {
                continue;
            }
            // For example, "com/x/Main.class" becomes "com.x.Main".
            String nomeClasse = caminho.substring(0, caminho.length() - ".class".length()).replace('/', '.');
            Class<?> classe;
            try {
                // With initialize set to false, static initializers do not run during the scan.
                // Any failure, such as a missing dependency or a linkage error, skips only that
                // class.
                classe = Class.forName(nomeClasse, false, loader);
            } catch (Throwable ignorada) {
                continue;
            }
            Plugin anotacao = classe.getAnnotation(Plugin.class);
            if (anotacao != null) {
                return new VelocityPluginDescription(anotacao.id(), anotacao.name(), anotacao.version(), classe);
            }
        }
        throw new ClassNotFoundException("Nenhuma classe anotada com @Plugin foi encontrada no jar.");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public Class<?> getMainClass() {
        return mainClass;
    }
}
