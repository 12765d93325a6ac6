/*
 * Drives the starpluginsproxy command on a started proxy that has no working panel or license. The
 * permission check refuses a source without renvovan.admin and accepts one holding it. Completion
 * offers the subcommands, the word loader and the names of loaded products, and every action that
 * needs a license answers with a refusal message. Each executar call runs one console line and
 * reads output until its second argument appears, so that argument must be part of the expected
 * reply.
 */
package com.renvovan.proxyloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvovan.proxyloader.command.ComandoRenvoVan;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.util.List;

import org.junit.jupiter.api.Test;

class ComandoDoProxyTest {

    @Test
    void permissaoSoParaJogadorCompletarEPedidosSemLicenca() throws Exception {
        try (ProxyComRenvoVan p = new ProxyComRenvoVan(null)) {
            ComandoRenvoVan comando = new ComandoRenvoVan(p.loader, p.proxy);
            // Player is built from a lambda that answers the permission check: this one refuses
            // everything, and the next grants only renvovan.admin.
            Player semPermissao = permissao -> false;
            Player admin = permissao -> permissao.equals("renvovan.admin");
            assertFalse(comando.hasPermission(invocacao(semPermissao)));
            assertTrue(comando.hasPermission(invocacao(admin)));

            assertEquals(List.of("lista", "status", "atualizar", "carregar", "descarregar"), p.proxy.sugerir("starpluginsproxy "));
            assertEquals(List.of("loader"), p.proxy.sugerir("starpluginsproxy atualizar lo"));
            // Ping is loaded straight through the product manager, skipping the license, so the
            // descarregar completion below has a name to offer; the lowercase p still matches
            // Ping.
            p.loader.getProductManager().load(ProxyComRenvoVan.jarDoPing(), "Ping", "1.0");
            assertEquals(List.of("Ping"), p.proxy.sugerir("starpluginsproxy descarregar p"));
            // Even with Ping loaded, carregar suggests no names here.
            assertEquals(List.of(), p.proxy.sugerir("starpluginsproxy carregar "));

            assertTrue(p.executar("starpluginsproxy carregar Ping", "ativa;").contains("A licenca deste proxy nao esta ativa"));
            // No panel was set up, so validation through the default license client fails for both
            // the loader and a single product.
            assertTrue(p.executar("starpluginsproxy atualizar loader", "validar").contains("Nao foi possivel validar a licenca"));
            assertTrue(p.executar("starpluginsproxy atualizar Ping", "validar").contains("Nao foi possivel validar a licenca"));
            assertTrue(p.executar("starpluginsproxy descarregar Nada", "neste proxy").contains("Nada nao esta carregado neste proxy."));
            assertTrue(p.executar("starpluginsproxy carregar", "Use").contains("Use /starpluginsproxy carregar <plugin>"));
        }
    }

    /**
     * The arguments are always just status, so the two hasPermission results above differ only by
     * source.
     */
    private static SimpleCommand.Invocation invocacao(CommandSource quem) {
        return new SimpleCommand.Invocation() {
            @Override
            public CommandSource source() {
                return quem;
            }

            @Override
            public String[] arguments() {
                return new String[] {"status"};
            }
        };
    }
}
