// Proxy substituto: faz o papel do Velocity para os jars de plugins/. Roda pela linha de comando
// (java -jar, linhas na entrada padrao) ou dentro de um teste.
package com.renvovan.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * O proxy substituto. Nao abre porta nem aceita jogadores: carrega os plugins, dispara
 * {@link ProxyInitializeEvent} e {@link ProxyShutdownEvent}, guarda comandos, tarefas e containers.
 *
 * <p>No console, uma linha e um comando (sem a barra); {@code end} desliga o proxy.
 *
 * <p>Num teste: {@code new ProxySubstituto(saida)}, {@link #iniciar(File)}, {@link #executar(String)} e
 * {@link #esperar(String, long)} para o que chega depois, e {@link #parar()}.
 */
public final class ProxySubstituto implements ProxyServer {

    private final Plugins plugins = new Plugins();
    private final Eventos eventos = new Eventos(plugins);
    private final Comandos comandos = new Comandos();
    private final Agendador agendador = new Agendador(plugins);
    /**
     * The proxy reports this fixed address, but nothing ever listens on it; Velocity reports the
     * address its proxy is actually bound to.
     */
    private final InetSocketAddress endereco = new InetSocketAddress("0.0.0.0", 25577);
    private final Console console;
    /** Ate onde a saida do console ja foi devolvida por esperar. */
    private int lido;

    public ProxySubstituto(PrintStream saida) {
        this.console = new Console(saida);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showDateTime", "true");
        System.setProperty("org.slf4j.simpleLogger.dateTimeFormat", "HH:mm:ss");
        ProxySubstituto proxy = new ProxySubstituto(System.out);
        proxy.iniciar(new File("."));
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String linha;
        while ((linha = entrada.readLine()) != null && !linha.trim().equalsIgnoreCase("end")) {
            if (!linha.isBlank()) {
                proxy.executar(linha);
            }
        }
        proxy.parar();
    }

    /** Carrega os plugins de {@code pasta/plugins} e dispara o {@link ProxyInitializeEvent}. */
    public void iniciar(File pasta) {
        plugins.carregar(new File(pasta, "plugins"), this);
        eventos.fire(new ProxyInitializeEvent());
    }

    /** Roda a linha como comando do console. */
    public void executar(String linha) {
        if (!comandos.rodar(console, linha.startsWith("/") ? linha.substring(1) : linha)) {
            console.imprimir("Comando desconhecido.");
        }
    }

    /** As sugestoes de completar a linha no console. */
    public List<String> sugerir(String linha) {
        return comandos.sugerir(console, linha);
    }

    /** O que o console imprimiu desde a ultima espera, aguardando ate {@code ms} que apareca {@code trecho}. */
    public String esperar(String trecho, long ms) throws InterruptedException {
        String novo = console.esperar(lido, trecho, ms);
        lido += novo.length();
        return novo;
    }

    /** A instancia do plugin de id dado, ou null. */
    public Object plugin(String id) {
        return plugins.instancia(id);
    }

    /** Dispara o {@link ProxyShutdownEvent} e para o agendador. */
    public void parar() {
        eventos.fire(new ProxyShutdownEvent());
        agendador.desligar();
    }

    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public EventManager getEventManager() { return eventos; }
    @Override public CommandManager getCommandManager() { return comandos; }
    @Override public Scheduler getScheduler() { return agendador; }
    @Override public InetSocketAddress getBoundAddress() { return endereco; }
}
