package com.renvovan.loader;

import com.renvovan.servidor.Servidor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;

/** O servidor substituto com o RenvoVan.jar montado em plugins/, numa pasta temporaria. */
public final class ServidorComRenvoVan implements AutoCloseable {

    public final Servidor servidor = new Servidor();
    public final File pasta;

    public ServidorComRenvoVan() throws IOException {
        pasta = Files.createTempDirectory("servidor").toFile();
        Path plugins = Files.createDirectories(pasta.toPath().resolve("plugins"));
        Files.copy(Path.of(System.getProperty("renvovan.jar")), plugins.resolve("RenvoVan.jar"));
        servidor.iniciar(pasta);
    }

    public RenvoVanBootstrap loader() {
        return RenvoVanBootstrap.get();
    }

    /** Roda na thread principal do servidor e devolve o resultado. */
    public <T> T naPrincipal(Callable<T> tarefa) throws Exception {
        return Bukkit.getScheduler().callSyncMethod(loader().casca(), tarefa).get(20, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        servidor.parar();
    }
}
