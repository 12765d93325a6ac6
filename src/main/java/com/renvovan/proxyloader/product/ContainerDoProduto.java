package com.renvovan.proxyloader.product;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.proxy.ProxyServer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

/**
 * Container proprio de um produto dentro do Velocity, com descricao, instancia e executor.
 *
 * <p>E registrado por reflexao nos mapas do gerenciador de plugins onde o container do loader ja
 * aparece como valor. A chave do produto segue o formato da chave do loader: a instancia, se o
 * loader esta chaveado pela propria instancia, ou o id, se esta chaveado por texto. Mapas em que
 * a chave do loader nao e nenhum dos dois ficam intocados.
 */
public final class ContainerDoProduto implements PluginContainer {

  private final PluginDescription descricao;
  private final Object instancia;
  private final ExecutorService executor;

  private ContainerDoProduto(PluginDescription descricao, Object instancia) {
    this.descricao = descricao;
    this.instancia = instancia;
    // Daemon threads named after the product id do not keep the JVM running at shutdown.
    this.executor = Executors.newCachedThreadPool(tarefa -> {
      Thread thread = new Thread(tarefa, "RenvoVan/" + descricao.getId());
      thread.setDaemon(true);
      return thread;
    });
  }

  @Override
  public PluginDescription getDescription() {
    return descricao;
  }

  @Override
  public Optional<?> getInstance() {
    // Optional.of throws if instancia is null, so a product must always have an instance.
    return Optional.of(instancia);
  }

  @Override
  public ExecutorService getExecutorService() {
    return executor;
  }

  /**
   * Registra um container para o produto nos mapas do gerenciador do Velocity onde o container do
   * loader aparece. Retorna o container, ou {@code null} se o container do loader nao foi achado
   * ou se nenhum mapa foi alterado; nesse caso o executor ja foi desligado.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static ContainerDoProduto registrar(ProxyServer server,
                                              Object loaderPlugin,
                                              VelocityPluginDescription descricao,
                                              Object instancia,
                                              Logger logger) {
    Object gerenciador = server.getPluginManager();
    // O container do LOADER serve de molde para achar os mapas certos do gerenciador.
    PluginContainer moldeLoader =
        server.getPluginManager().fromInstance(loaderPlugin).orElse(null);
    if (moldeLoader == null) {
      logger.warn("Nao achei o container do proprio loader; {} nao vai poder registrar "
          + "eventos em nome proprio.", descricao.getName());
      return null;
    }
    ContainerDoProduto container = new ContainerDoProduto(new DescricaoSimples(descricao), instancia);
    int mapasTocados = 0;
    // Only fields declared on the manager's concrete class are scanned, not those of its
    // superclasses.
    for (Field campo : gerenciador.getClass().getDeclaredFields()) {
      if (!Map.class.isAssignableFrom(campo.getType())) {
        continue;
      }
      try {
        campo.setAccessible(true);
        Map<Object, Object> mapa = (Map<Object, Object>) campo.get(gerenciador);
        if (mapa == null) {
          continue;
        }
        // So mexemos no mapa onde o container do loader ja esta.
        Object chaveDoLoader = null;
        for (Map.Entry<Object, Object> e : mapa.entrySet()) {
          // Containers are compared by identity, not equals, to find the loader's own entry.
          if (e.getValue() == moldeLoader) {
            chaveDoLoader = e.getKey();
            break;
          }
        }
        if (chaveDoLoader == null) {
          continue;
        }
        // A chave do produto segue o formato da chave do loader: instancia ou id.
        // Formato desconhecido: este mapa fica intocado.
        Object chaveDoProduto = chaveDoLoader == loaderPlugin
            ? instancia
            : (chaveDoLoader instanceof String ? descricao.getId() : null);
        if (chaveDoProduto == null) {
          continue;
        }
        mapa.put(chaveDoProduto, container);
        mapasTocados++;
      } catch (Throwable ignorado) {
        // Reflexao vedada ou mapa que recusa a escrita: tenta o proximo.
      }
    }
    if (mapasTocados == 0) {
      logger.warn("Nao consegui registrar {} no gerenciador do Velocity ({}); ele nao vai "
          + "poder registrar eventos nem tarefas em nome proprio.",
          descricao.getName(), gerenciador.getClass().getName());
      // The executor is shut down so no threads are left behind for a container that was never
      // registered.
      container.executor.shutdownNow();
      return null;
    }
    return container;
  }

  /**
   * Tira o container do produto de todos os mapas do gerenciador onde ele aparece como valor e
   * desliga o executor.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void desregistrar(ProxyServer server, ContainerDoProduto container, Object instancia) {
    if (container == null) {
      return;
    }
    Object gerenciador = server.getPluginManager();
    for (Field campo : gerenciador.getClass().getDeclaredFields()) {
      if (!Map.class.isAssignableFrom(campo.getType())) {
        continue;
      }
      try {
        campo.setAccessible(true);
        Map<Object, Object> mapa = (Map<Object, Object>) campo.get(gerenciador);
        if (mapa == null) {
          continue;
        }
        // Remove toda entrada cujo valor e este container.
        mapa.values().removeIf(v -> v == container);
      } catch (Throwable ignorado) {
      }
    }
    // The executor is shut down after the maps are cleared, even if clearing some map failed.
    container.executor.shutdownNow();
  }

  /** Adapter para o {@link PluginDescription} da API a partir do {@link VelocityPluginDescription} do loader. */
  private static final class DescricaoSimples implements PluginDescription {
    private final VelocityPluginDescription origem;

    DescricaoSimples(VelocityPluginDescription origem) {
      this.origem = origem;
    }

    @Override
    public String getId() {
      return origem.getId();
    }

    @Override
    public Optional<String> getName() {
      return Optional.ofNullable(origem.getName());
    }

    @Override
    public Optional<String> getVersion() {
      return Optional.ofNullable(origem.getVersion());
    }

    @Override
    public List<String> getAuthors() {
      // The author list is always this single fixed name, whatever the source description holds.
      return Collections.singletonList("RenvoVan");
    }
  }
}
