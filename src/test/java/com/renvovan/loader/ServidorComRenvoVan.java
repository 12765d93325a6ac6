package com.renvovan.loader;

import com.renvovan.loader.product.ProductJar;
import com.renvovan.loader.product.ProductManager;
import com.renvovan.servidor.Servidor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/** O servidor substituto com o RenvoVan.jar montado em plugins/, numa pasta temporaria. */
public final class ServidorComRenvoVan implements AutoCloseable {

    public final Servidor servidor = new Servidor();
    public final File pasta;

    public ServidorComRenvoVan() throws IOException {
        this(Map.of());
    }

    /** Com os arquivos dados (caminho relativo a pasta do servidor, conteudo: texto ou bytes) gravados antes da partida. */
    public ServidorComRenvoVan(Map<String, ?> arquivos) throws IOException {
        pasta = Files.createTempDirectory("servidor").toFile();
        Path plugins = Files.createDirectories(pasta.toPath().resolve("plugins"));
        Files.copy(Path.of(System.getProperty("renvovan.jar")), plugins.resolve("RenvoVan.jar"));
        for (Map.Entry<String, ?> arquivo : arquivos.entrySet()) {
            Path destino = pasta.toPath().resolve(arquivo.getKey());
            Files.createDirectories(destino.getParent());
            if (arquivo.getValue() instanceof byte[] bytes) {
                Files.write(destino, bytes);
            } else {
                Files.writeString(destino, (String) arquivo.getValue());
            }
        }
        servidor.iniciar(pasta);
    }

    public RenvoVanBootstrap loader() {
        return RenvoVanBootstrap.get();
    }

    public ProductManager produtos() {
        return loader().getProductManager();
    }

    /** Prepara e liga os jars num lote, como no start, na thread principal; devolve quantos ligaram. */
    public int carregar(ProductJar... jars) throws Exception {
        return naPrincipal(() -> {
            produtos().prepararTodos(List.of(jars), Map.of());
            return produtos().ativarPreparados();
        });
    }

    /** Roda na thread principal do servidor e devolve o resultado. */
    public <T> T naPrincipal(Callable<T> tarefa) throws Exception {
        return Bukkit.getScheduler().callSyncMethod(loader().casca(), tarefa).get(20, TimeUnit.SECONDS);
    }

    /** Roda a linha e, se o trecho nao saiu nela, espera por ele (ate 10 s); devolve o que saiu. */
    public String executarAte(String linha, String trecho) {
        String saida = servidor.executar(linha);
        return saida.contains(trecho) ? saida : saida + servidor.esperar(trecho, 10_000);
    }

    /**
     * Roda agora a tarefa repetida do agendador com esse periodo (em ticks): a sincrona na thread
     * principal, a assincrona nesta.
     */
    static void rodarTarefaDe(long periodo) throws Exception {
        for (BukkitTask tarefa : Bukkit.getScheduler().getPendingTasks()) {
            Field p = tarefa.getClass().getDeclaredField("periodo");
            p.setAccessible(true);
            if (p.getLong(tarefa) == periodo) {
                Field t = tarefa.getClass().getDeclaredField("task");
                t.setAccessible(true);
                Runnable r = (Runnable) t.get(tarefa);
                if (tarefa.isSync()) {
                    Bukkit.getScheduler().callSyncMethod(tarefa.getOwner(), Executors.callable(r)).get(20, TimeUnit.SECONDS);
                } else {
                    r.run();
                }
                return;
            }
        }
        throw new AssertionError("Nenhuma tarefa de periodo " + periodo);
    }

    @Override
    public void close() {
        servidor.parar();
    }
}
