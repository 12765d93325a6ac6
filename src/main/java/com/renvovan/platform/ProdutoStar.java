package com.renvovan.platform;

import java.lang.reflect.Method;

/**
 * Helper interno de integração: acessa a API de um produto como OPCIONAL,
 * por reflexão.
 *
 * <p>A classe-fachada é resolvida pelo loader da INSTÂNCIA ativa do produto e
 * fica em cache enquanto esse loader não mudar.</p>
 *
 * <p>Uso:
 * <pre>
 *   private final ProdutoStar api = new ProdutoStar("Kits", "com.renvovan.platform.KitsAPI");
 *   ...
 *   Object kit = api.chamar("get", "Combate");
 *   if (api.sim("possui", jogador, nomeDesc)) { ... }
 * </pre>
 * </p>
 */
final class ProdutoStar {

    /** Nome do produto (para achar a instância do RenvoVan). */
    private final String produto;
    /** Nome completo da classe-fachada. */
    private final String classeApi;

    private ClassLoader ultimoClassLoader;
    private Class<?> api;

    ProdutoStar(String produto, String classeApi) {
        this.produto = produto;
        this.classeApi = classeApi;
    }

    /**
     * {@code true} se o produto está instalado ({@link StarPlugin#temProduto});
     * qualquer falha conta como {@code false}.
     */
    boolean instalado() {
        try {
            return StarPlugin.temProduto(produto);
        } catch (Throwable ignorado) {
            return false;
        }
    }

    /**
     * A classe-fachada resolvida no loader do produto ativo (cacheada por loader,
     * para acompanhar um reload). {@code null} se o produto não está ligado ou a
     * classe não existe.
     */
    synchronized Class<?> api() {
        StarPlugin instancia = null;
        // Takes the first enabled instance whose name matches, ignoring case. No enabled instance
        // gives null without touching the cache.
        for (StarPlugin p : StarPlugin.getInstances().values()) {
            if (produto.equalsIgnoreCase(p.getName()) && p.isEnabled()) {
                instancia = p;
                break;
            }
        }
        if (instancia == null) {
            return null;
        }
        ClassLoader loader = instancia.getClass().getClassLoader();
        // A new loader (the product was reloaded) forces the class to be resolved again, so a
        // class from the old loader is not kept.
        if (loader != ultimoClassLoader || api == null) {
            try {
                api = Class.forName(classeApi, true, loader);
                ultimoClassLoader = loader;
            } catch (Throwable ausente) {
                // Loader sem a classe — não cacheia.
                api = null;
                ultimoClassLoader = null;
            }
        }
        return api;
    }

    /**
     * Invoca um método estático da API pelo nome e número de parâmetros.
     * Devolve {@code null} se a API/método não existe ou a chamada falhou —
     * nunca lança.
     */
    Object chamar(String nome, Object... args) {
        Class<?> api = api();
        if (api == null) {
            return null;
        }
        int n = args == null ? 0 : args.length;
        // Picks the first public method with a matching name and parameter count. If overloads
        // have the same count, which one is picked is not defined, and wrong argument types give
        // null.
        for (Method metodo : api.getMethods()) {
            if (metodo.getName().equals(nome) && metodo.getParameterTypes().length == n) {
                try {
                    // null as the target only works for static methods; an instance method fails
                    // and returns null.
                    return metodo.invoke(null, args);
                } catch (Throwable falhou) {
                    // Pode ser InvocationTargetException se o método da API lançou,
                    // ou IllegalArgumentException se os tipos não casam. Trata como null.
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Atalho de {@link #chamar(String, Object...)} para métodos booleanos.
     * Devolve {@code true} SOMENTE se a API retornou {@code true} (qualquer outra
     * coisa — ausência, {@code null}, erro — é {@code false}).
     */
    boolean sim(String nome, Object... args) {
        return Boolean.TRUE.equals(chamar(nome, args));
    }

    /**
     * Consulta um flag ligar/desligar pela API do produto, chamando o método
     * sem argumentos. Método ausente ou falha → {@code false}.
     */
    boolean ligado(String metodoDeTeste) {
        return sim(metodoDeTeste);
    }
}
