/*
 * Velocity command that lets an operator list, inspect, update, load and unload licensed products
 * on this proxy. execute lowercases the first argument and dispatches to private handlers, with
 * Portuguese and English aliases sharing a branch. lista and status read the bootstrap's state on
 * the calling thread. The update, load and unload handlers run on a scheduler task owned by the
 * bootstrap and report back to the sender from inside that task. suggest offers the same
 * subcommand names and completes product names from the loaded set or the license.
 */
package com.renvovan.proxyloader.command;

import com.renvovan.loader.license.LicenseResponse;
import com.renvovan.loader.license.LicensedPlugin;
import com.renvovan.proxyloader.RenvoVanProxyBootstrap;
import com.renvovan.proxyloader.product.VelocityLoadedProduct;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/** Comando /starpluginsproxy do proxy. */
public final class ComandoRenvoVan implements SimpleCommand {

	/**
	 * Permission node that hasPermission requires of players.
	 */
	public static final String PERMISSAO = "renvovan.admin";

	/**
	 * Owns the license, the product manager and the load/update operations, and is the plugin
	 * instance that every scheduled task is registered under.
	 */
	private final RenvoVanProxyBootstrap loader;
	private final ProxyServer server;

	public ComandoRenvoVan(RenvoVanProxyBootstrap loader, ProxyServer server) {
		this.loader = loader;
		this.server = server;
	}

	@Override
	public boolean hasPermission(Invocation invocation) {
		CommandSource origem = invocation.source();
		// Non-player sources skip the check entirely, so only a Player needs renvovan.admin to
		// run or see this command.
		return !(origem instanceof Player) || origem.hasPermission(PERMISSAO);
	}

	@Override
	public void execute(Invocation invocation) {
		CommandSource quem = invocation.source();
		String[] args = invocation.arguments();

		// A bare command, like any unknown subcommand, falls through to the help listing.
		if (args.length == 0) {
			ajuda(quem);
			return;
		}

		// Locale.ROOT keeps matching independent of the server's default locale; under a Turkish
		// locale, "LISTA" would not lowercase to "lista".
		switch (args[0].toLowerCase(Locale.ROOT)) {
			case "lista" -> lista(quem);
			case "status" -> status(quem);
			case "atualizar", "update" -> {
				// The literal "loader" is checked first and case-insensitively, so a product named
				// loader cannot be updated on its own. Any other second argument is a product
				// name, and with no second argument every product is reloaded.
				if (args.length >= 2 && args[1].equalsIgnoreCase("loader")) {
					atualizarLoader(quem);
				} else if (args.length >= 2) {
					atualizar(quem, args[1]);
				} else {
					atualizar(quem);
				}
			}
			case "carregar", "load" -> {
				if (args.length < 2) {
					quem.sendMessage(prefixo().append(texto("Use /starpluginsproxy carregar <plugin>", NamedTextColor.YELLOW)));
					return;
				}
				carregarOuDescarregar(quem, args[1], true);
			}
			case "descarregar", "unload" -> {
				if (args.length < 2) {
					quem.sendMessage(prefixo().append(texto("Use /starpluginsproxy descarregar <plugin>", NamedTextColor.YELLOW)));
					return;
				}
				carregarOuDescarregar(quem, args[1], false);
			}
			default -> ajuda(quem);
		}
	}

	/** Carrega ou descarrega um produto sem atualizar a licenca inteira, via async. */
	private void carregarOuDescarregar(CommandSource quem, String nome, boolean carregar) {
		// The task has no delay or repeat, so it runs once, off the command thread, as soon as the
		// scheduler picks it up.
		server.getScheduler().buildTask(loader, () -> {
			quem.sendMessage(prefixo().append(texto(
					(carregar ? "Carregando " : "Descarregando ") + nome + "...", NamedTextColor.GRAY)));

			RenvoVanProxyBootstrap.Resultado r = carregar
					? loader.carregarProduto(nome)
					: loader.descarregarProduto(nome);

			// A non-null error ends the report there, so no success or warning line follows it.
			if (r.getErro() != null) {
				quem.sendMessage(prefixo().append(texto(r.getErro(), NamedTextColor.RED)));
				return;
			}

			// For a load, a loaded count of zero with no error means the product was found but
			// failed to start. For example, 1 gives a green "X carregado." and 0 a yellow line
			// pointing to the console. An unload without error is always reported green.
			if (carregar) {
				quem.sendMessage(prefixo().append(texto(
						r.getCarregados() > 0 ? nome + " carregado." : nome + " nao subiu; veja o console.",
						r.getCarregados() > 0 ? NamedTextColor.GREEN : NamedTextColor.YELLOW)));
			} else {
				quem.sendMessage(prefixo().append(texto(
						nome + " descarregado. Volta com /starpluginsproxy carregar " + nome
								+ " ou no proximo restart.", NamedTextColor.GREEN)));
			}
		}).schedule();
	}

	/** Plugins carregados AQUI neste proxy e em que versao, direto da memoria. */
	private void lista(CommandSource quem) {
		// Reads only the product manager's in-memory set and makes no license request.
		Collection<VelocityLoadedProduct> produtos = loader.getProductManager().getLoaded();

		quem.sendMessage(prefixo().append(texto("Produtos carregados neste proxy", NamedTextColor.WHITE)));

		if (produtos.isEmpty()) {
			quem.sendMessage(texto("  Nenhum. Direcione os plugins para este proxy no painel.", NamedTextColor.GRAY));
			return;
		}

		for (VelocityLoadedProduct produto : produtos) {
			quem.sendMessage(
					texto("  " + produto.getName() + " ", NamedTextColor.WHITE)
							.append(texto("v" + produto.getLicensedVersion(), NamedTextColor.GRAY)));
		}
	}

	private void status(CommandSource quem) {
		LicenseResponse licenca = loader.getLicense();

		quem.sendMessage(prefixo().append(texto("Status da licenca", NamedTextColor.WHITE)));
		quem.sendMessage(linha("Loader", "v" + RenvoVanProxyBootstrap.VERSAO + " (Velocity)"));

		// A null license means validation has not finished yet, so only the loader version is
		// shown.
		if (licenca == null) {
			quem.sendMessage(linha("Situacao", "ainda nao validada", NamedTextColor.YELLOW));
			return;
		}

		// The address may still be null before the proxy's IP is confirmed.
		String endereco = licenca.getEndereco() != null ? licenca.getEndereco() : "IP ainda nao confirmado";
		quem.sendMessage(linha("Proxy", endereco));

		// Server name and plugin counts are shown only for a valid license.
		if (!licenca.isValid()) {
			quem.sendMessage(linha("Situacao", "invalida - " + licenca.getError(), NamedTextColor.RED));
			return;
		}

		quem.sendMessage(linha("Situacao", "ativa", NamedTextColor.GREEN));
		if (licenca.getServerName() != null) {
			quem.sendMessage(linha("Nome", licenca.getServerName()));
		}
		// Loaded versus licensed, e.g. 2 running out of 3 licensed gives "2 carregado(s) de 3
		// licenciado(s)".
		quem.sendMessage(linha("Plugins",
				loader.getProductManager().getLoaded().size() + " carregado(s) de "
						+ licenca.getPlugins().size() + " licenciado(s)"));
	}

	/** Confere a licenca e recarrega todos os produtos. */
	private void atualizar(CommandSource quem) {
		server.getScheduler().buildTask(loader, () -> {
			quem.sendMessage(prefixo().append(texto("Conferindo a licenca e baixando...", NamedTextColor.GRAY)));

			RenvoVanProxyBootstrap.Resultado resultado = loader.recarregarProdutos();
			if (resultado.getErro() != null) {
				quem.sendMessage(prefixo().append(texto(resultado.getErro(), NamedTextColor.RED)));
				return;
			}

			quem.sendMessage(prefixo().append(texto(
					resultado.getCarregados() + " de " + resultado.getLicenciados() + " plugin(s) ativos.",
					NamedTextColor.GREEN)));

			// The failures line appears only when at least one plugin failed.
			if (resultado.getFalhas() > 0) {
				quem.sendMessage(linha("Falhas",
						resultado.getFalhas() + " plugin(s) nao subiram", NamedTextColor.YELLOW));
			}
		}).schedule();
	}

	/** So o loader, sem mexer nos produtos. */
	private void atualizarLoader(CommandSource quem) {
		server.getScheduler().buildTask(loader, () -> {
			quem.sendMessage(prefixo().append(texto("Conferindo a versao do loader...", NamedTextColor.GRAY)));

			String resposta = loader.atualizarLoaderAgora();
			// Success is read from the start of the returned text. "RenvoVanProxy v..." or "O
			// RenvoVanProxy ja..." turn green, and any other reply, including an error message,
			// turns yellow.
			boolean ok = resposta.startsWith("RenvoVanProxy v") || resposta.startsWith("O RenvoVanProxy ja");
			quem.sendMessage(prefixo().append(texto(resposta, ok ? NamedTextColor.GREEN : NamedTextColor.YELLOW)));
		}).schedule();
	}

	/** Atualiza so um produto. */
	private void atualizar(CommandSource quem, String nome) {
		server.getScheduler().buildTask(loader, () -> {
			quem.sendMessage(prefixo().append(texto("Atualizando " + nome + "...", NamedTextColor.GRAY)));

			RenvoVanProxyBootstrap.Resultado resultado = loader.atualizarProduto(nome);
			if (resultado.getErro() != null) {
				quem.sendMessage(prefixo().append(texto(resultado.getErro(), NamedTextColor.RED)));
				return;
			}

			// Same zero-loaded rule as a single load: no error but nothing loaded means it did not
			// start.
			quem.sendMessage(prefixo().append(texto(
					resultado.getCarregados() > 0
							? nome + " atualizado." : nome + " nao subiu; veja o console.",
					resultado.getCarregados() > 0 ? NamedTextColor.GREEN : NamedTextColor.YELLOW)));
		}).schedule();
	}

	private void ajuda(CommandSource quem) {
		quem.sendMessage(prefixo().append(texto("Comandos", NamedTextColor.WHITE)));
		quem.sendMessage(comando("/starpluginsproxy lista", "o que esta carregado aqui"));
		quem.sendMessage(comando("/starpluginsproxy status", "a licenca deste proxy"));
		quem.sendMessage(comando("/starpluginsproxy atualizar", "baixa e recarrega todos, sem reiniciar"));
		quem.sendMessage(comando("/starpluginsproxy atualizar <plugin>", "atualiza so um produto"));
		quem.sendMessage(comando("/starpluginsproxy atualizar loader", "baixa o loader novo (entra no restart)"));
		quem.sendMessage(comando("/starpluginsproxy carregar <plugin>", "sobe um plugin da licenca que nao esta rodando"));
		quem.sendMessage(comando("/starpluginsproxy descarregar <plugin>", "desliga um plugin ate o restart"));
	}

	@Override
	public List<String> suggest(Invocation invocation) {
		// Completions are built only for the second word of atualizar, descarregar or carregar, or
		// for the first word. Matching is a case-insensitive prefix, but names are returned as the
		// products spell them.
		List<String> opcoes = new ArrayList<>();
		String[] args = invocation.arguments();

		// Only these exact aliases are recognised here, and the case is ignored.
		if (args.length == 2 && (args[0].equalsIgnoreCase("atualizar") || args[0].equalsIgnoreCase("update"))) {
			String parcial = args[1].toLowerCase(Locale.ROOT);

			if ("loader".startsWith(parcial)) {
				opcoes.add("loader");
			}

			for (VelocityLoadedProduct produto : loader.getProductManager().getLoaded()) {
				if (produto.getName().toLowerCase(Locale.ROOT).startsWith(parcial)) {
					opcoes.add(produto.getName());
				}
			}

			return opcoes;
		}

		// Only products already running can be unloaded, so only loaded names are offered.
		if (args.length == 2 && (args[0].equalsIgnoreCase("descarregar") || args[0].equalsIgnoreCase("unload"))) {
			String parcial = args[1].toLowerCase(Locale.ROOT);

			for (VelocityLoadedProduct produto : loader.getProductManager().getLoaded()) {
				if (produto.getName().toLowerCase(Locale.ROOT).startsWith(parcial)) {
					opcoes.add(produto.getName());
				}
			}

			return opcoes;
		}

		// Without a validated license there is nothing to load, so the list stays empty.
		if (args.length == 2 && (args[0].equalsIgnoreCase("carregar") || args[0].equalsIgnoreCase("load"))) {
			String parcial = args[1].toLowerCase(Locale.ROOT);
			LicenseResponse licenca = loader.getLicense();
			if (licenca == null) {
				return opcoes;
			}

			for (LicensedPlugin p : licenca.getPlugins()) {
				// Products already in the manager are skipped, leaving only licensed products that
				// are not running.
				if (loader.getProductManager().get(p.getName()) != null) {
					continue;
				}
				if (p.getName().toLowerCase(Locale.ROOT).startsWith(parcial)) {
					opcoes.add(p.getName());
				}
			}

			return opcoes;
		}

		// Third and later words, and second words of other subcommands, get no suggestions.
		if (args.length > 1) {
			return opcoes;
		}

		// With no words typed, the empty prefix matches all five names. The English aliases are
		// accepted by execute but never suggested.
		String comecando = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
		for (String opcao : new String[]{"lista", "status", "atualizar", "carregar", "descarregar"}) {
			if (opcao.startsWith(comecando)) {
				opcoes.add(opcao);
			}
		}

		return opcoes;
	}

	private Component prefixo() {
		// Gold "RenvoVan" followed by a dark-gray separator, prepended to every headline message.
		return texto("RenvoVan ", NamedTextColor.GOLD).append(texto("» ", NamedTextColor.DARK_GRAY));
	}

	private Component linha(String rotulo, String valor) {
		return linha(rotulo, valor, NamedTextColor.WHITE);
	}

	private Component linha(String rotulo, String valor, NamedTextColor cor) {
		// Indented gray label followed by a value in the given colour.
		return texto("  " + rotulo + ": ", NamedTextColor.GRAY).append(texto(valor, cor));
	}

	/** Comando a esquerda, explicacao a direita, pra ler de relance. */
	private Component comando(String uso, String oQueFaz) {
		return texto("  " + uso + " ", NamedTextColor.YELLOW).append(texto("- " + oQueFaz, NamedTextColor.GRAY));
	}

	private Component texto(String conteudo, NamedTextColor cor) {
		return Component.text(conteudo, cor);
	}
}
