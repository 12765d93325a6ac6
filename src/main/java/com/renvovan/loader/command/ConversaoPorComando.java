package com.renvovan.loader.command;

import com.renvovan.loader.RenvoVanBootstrap;
import com.renvovan.loader.product.BancoGlobal;
import com.renvovan.loader.product.ConfigDeBanco;
import com.renvovan.loader.product.ConversorDeBanco;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

/**
 * Converte os dados de um produto entre MySQL e SQLite a pedido do comprador, sem ele editar
 * config.yml: {@code /renvovan converter <produto> <mysql|sqlite>}.
 *
 * <p>
 * O produto precisa estar desligado. O fluxo (1) le o tipo de banco no config e resolve as
 * credenciais, (2) confere o MySQL e monta o plano, (3) troca o tipo no config, (4) quando
 * preciso, liga o produto uma vez para ele criar as tabelas no banco destino, (5) desliga e
 * copia os dados.
 *
 * <p>
 * Ao passar para o SQLite, o banco antigo nao some: vira {@code <nome>.antes-conversao-...}. Se
 * qualquer etapa falhar, o config.yml e os arquivos voltam como estavam.
 */
final class ConversaoPorComando {

	private static final String PREFIX = ChatColor.AQUA + "" + ChatColor.BOLD + "RenvoVan"
			+ ChatColor.WHITE + " ";

	private final RenvoVanBootstrap loader;
	private final CommandSender quem;
	private final String nome;
	private final boolean paraMysql;
	private final boolean confirmar;
	private final File pasta;
	/**
	 * One timestamp per conversion, so every file renamed in it (db, -wal, -shm, -journal) carries
	 * the same suffix and the set stays together, e.g. "x.db.antes-conversao-20240101-120000".
	 */
	private final String carimbo = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());

	private ConfigDeBanco config;
	private String tipoOriginal;
	private boolean tipoTrocado;
	private boolean entrouNaListaNegra;
	/**
	 * Each entry pairs the original path with its renamed backup, so falhar can rename every
	 * backup back in the order the renames were made.
	 */
	private final List<File[]> renomeados = new ArrayList<File[]>(); // [original, renomeado]

	private String host;
	private int porta;
	private String banco;
	private String usuario;
	private String senha;
	private boolean ssl;
	private String prefixo;
	private List<File> sqlitesDeOrigem = new ArrayList<File>();
	private boolean precisaCriarTabelas;

	private ConversaoPorComando(RenvoVanBootstrap loader, CommandSender quem, String nome,
			boolean paraMysql, boolean confirmar) {
		this.loader = loader;
		this.quem = quem;
		this.nome = nome;
		this.paraMysql = paraMysql;
		this.confirmar = confirmar;
		this.pasta = loader.pastaDoProduto(nome);
	}

	static void iniciar(RenvoVanBootstrap loader, CommandSender quem, String digitado,
			String destino, boolean confirmar) {
		boolean paraMysql;
		if (destino.equalsIgnoreCase("mysql") || destino.equalsIgnoreCase("mariadb")) {
			paraMysql = true;
		} else if (destino.equalsIgnoreCase("sqlite")) {
			paraMysql = false;
		} else {
			quem.sendMessage(PREFIX + ChatColor.RED + "Destino deve ser mysql ou sqlite.");
			return;
		}

		String nome = loader.nomeCanonico(digitado);
		if (nome == null) {
			quem.sendMessage(PREFIX + ChatColor.RED + digitado + " nao esta na licenca deste servidor.");
			return;
		}
		// A running product could write to the database during the copy, so the command only
		// proceeds with the product stopped.
		if (loader.getProductManager().get(nome) != null) {
			quem.sendMessage(PREFIX + ChatColor.RED + nome + " esta ligado: a copia so roda com ele"
					+ " desligado, para nada ser escrito no meio dela.");
			quem.sendMessage(ChatColor.GRAY + "  Rode antes " + ChatColor.WHITE + "/renvovan"
					+ " descarregar " + nome + ChatColor.GRAY + " \u2014 ele liga sozinho no fim da"
					+ " conversao.");
			return;
		}
		// The mark blocks a second conversion of the same product; every exit path afterwards must
		// call desmarcarConversao (encerrar, pedirConfirmacao, falhar or ligar).
		if (!loader.marcarConversao(nome)) {
			quem.sendMessage(PREFIX + ChatColor.RED + "Ja existe uma conversao de " + nome
					+ " em andamento.");
			return;
		}

		new ConversaoPorComando(loader, quem, nome, paraMysql, confirmar).conferir();
	}

	// ----------------------------------------------------------------------------------------
	// As etapas. Parte corre fora da thread principal (rede, disco); parte na principal (Bukkit).
	// ----------------------------------------------------------------------------------------

	/** Etapa 1 (principal): le o tipo atual no config, acha o SQLite existente e resolve as credenciais. */
	private void conferir() {
		config = ConfigDeBanco.ler(pasta);
		if (config == null) {
			encerrar(ChatColor.RED + "Nao achei no plugins/" + nome + "/config.yml uma chave de tipo"
					+ " de banco (SQLITE/MYSQL). Este plugin usa banco?");
			return;
		}
		tipoOriginal = config.tipoOriginal;
		prefixo = config.prefixo;

		// O MySQL que vale sob o database-global (ou null se ele nao cobre o produto).
		BancoGlobal global = loader.bancoGlobal();
		BancoGlobal destino = global == null ? null : global.para(nome);
		boolean usaGlobal = destino != null;

		// Produto em grupo de banco proprio nao passa para o SQLite: sair do grupo e decisao
		// do dono, no config.
		if (!paraMysql && destino != null && destino.grupo() != null) {
			encerrar(ChatColor.RED + nome + " esta no grupo de banco '" + destino.grupo()
					+ "' (config do RenvoVan ou do site): tire-o do grupo antes de passar"
					+ " para o SQLite.");
			return;
		}

		if (paraMysql) {
			sqlitesDeOrigem = ConversorDeBanco.acharSqlite(pasta);
			if (sqlitesDeOrigem.isEmpty()) {
				encerrar(ChatColor.RED + "Nenhum arquivo SQLite (.db) em plugins/" + nome
						+ ": nada para levar.");
				return;
			}
		}

		if (usaGlobal) {
			host = destino.host();
			porta = destino.porta();
			banco = destino.banco();
			usuario = destino.usuario();
			senha = destino.senha();
			ssl = destino.ssl();
		} else {
			// Without the global database, the credentials come from the product's own config, and
			// the connection runs without SSL.
			if (!config.temCredenciais()) {
				encerrar(ChatColor.RED + "Sem dados do MySQL: preencha host e banco em "
						+ config.caminhoDoTipo() + " no config do " + nome
						+ ", ou ligue o database-global do RenvoVan.");
				return;
			}
			host = config.host;
			porta = config.porta;
			banco = config.banco;
			usuario = config.usuario;
			senha = config.senha;
			ssl = false;
		}

		String desc = paraMysql ? "MySQL" : "SQLite";
		avisar(ChatColor.YELLOW + "Convertendo " + nome + " para " + desc + ChatColor.GRAY + " ("
				+ usuario + "@" + host + ":" + porta + "/" + banco
				+ (prefixo.isEmpty() ? "" : ", prefixo " + prefixo) + ")...");

		// Com o database-global ligado, um produto na lista-negra usa o MySQL do proprio config.
		if (paraMysql && global != null && global.ligado() && !usaGlobal && global.grupoDe(nome) == null) {
			avisar(ChatColor.GRAY + "  " + nome + " esta na lista-negra do database-global:"
					+ " vale o MySQL do config dele. Para usar o global, tire-o da lista-negra"
					+ " no config do RenvoVan.");
		}

		// A conexao de conferencia (que pode levar segundos) sai da thread principal.
		assincrono(new Runnable() {
			public void run() {
				conferirBanco();
			}
		});
	}

	/** Fora da thread principal: confere o MySQL e monta o plano. */
	private void conferirBanco() {
		try (Connection mysql = abrirMysql()) {
			if (!paraMysql) {
				// Para o SQLite basta a conexao funcionar; o resto comeca pelo config.
				principal(new Runnable() {
					public void run() {
						trocarConfig();
					}
				});
				return;
			}

			ConversorDeBanco.Plano plano =
					ConversorDeBanco.planejarParaMysql(sqlitesDeOrigem, mysql, prefixo, nome);

			avisar(ChatColor.GRAY + "  SQLite: " + ChatColor.WHITE + plano.linhasNaOrigem()
					+ ChatColor.GRAY + " linha(s) com tabela no MySQL"
					+ (plano.linhasSemPar > 0
							? ", " + plano.linhasSemPar + " em tabela(s) que o " + nome
									+ " ainda vai criar"
							: "")
					+ ".");

			// Existing rows in MySQL require confirmar; without it, pedirConfirmacao releases the
			// mark and nothing has been changed yet.
			if (plano.linhasNoDestino() > 0 && !confirmar) {
				avisar(ChatColor.GOLD + "O MySQL ja tem " + plano.linhasNoDestino() + " linha(s) do "
						+ nome + ":");
				for (ConversorDeBanco.Par par : plano.pares) {
					if (par.linhasDestinoAntes > 0) {
						avisar(ChatColor.GRAY + "  " + par.destino + ": "
								+ par.linhasDestinoAntes + " no MySQL, " + par.linhasOrigem
								+ " no SQLite");
					}
				}
				avisar(ChatColor.GRAY + "  A copia junta os dois; nas chaves repetidas o SQLite vence."
						+ " Nada no MySQL e apagado.");
				pedirConfirmacao();
				return;
			}

			if (!plano.ambiguas.isEmpty() && !confirmar) {
				avisar(ChatColor.GOLD + "Tabelas com mais de um destino possivel (ficariam de fora):");
				for (String a : plano.ambiguas) {
					avisar(ChatColor.GRAY + "  " + a);
				}
				pedirConfirmacao();
				return;
			}

			precisaCriarTabelas = !plano.semPar.isEmpty();
			principal(new Runnable() {
				public void run() {
					trocarConfig();
				}
			});
		} catch (Throwable t) {
			// Throwable is caught so that any failure, even one outside SQL, still releases the
			// mark; the config has not been touched at this point.
			encerrar(ChatColor.RED + "Nao deu para conectar no MySQL: " + t.getMessage());
		}
	}

	/** Principal: troca o tipo no config e guarda o SQLite antigo. */
	private void trocarConfig() {
		try {
			if (paraMysql) {
				if (!ConfigDeBanco.ehMysql(tipoOriginal)) {
					config.gravarTipo("MYSQL");
					tipoTrocado = true;
				}
			} else {
				// Sob o database-global (sem grupo), o produto entra na lista-negra para
				// continuar no SQLite.
				BancoGlobal global = loader.bancoGlobal();
				BancoGlobal destino = global == null ? null : global.para(nome);
				// Only a product the global covers without a group is put on the blacklist;
				// grouped products were already refused in conferir, so here destino.grupo() is
				// null or destino is null.
				if (destino != null && destino.grupo() == null) {
					loader.listaNegraDoBancoGlobal(nome, true);
					entrouNaListaNegra = true;
					avisar(ChatColor.GRAY + "  " + nome + " entrou na lista-negra do database-global"
							+ " (config do RenvoVan), para continuar no SQLite.");
				}
				// The type is written only when it differs from the original, and tipoTrocado
				// records it, so falhar rewrites the config only when this run changed it.
				if (!ConfigDeBanco.ehSqlite(tipoOriginal)) {
					config.gravarTipo("SQLITE");
					tipoTrocado = true;
				}
				// Guarda o SQLite antigo: o plugin vai criar um arquivo novo aqui e a copia nao
				// pode misturar dados antigos.
				for (File antigo : ConversorDeBanco.acharSqlite(pasta)) {
					// The -wal, -shm and -journal side files are renamed along with the .db; left
					// behind, they could be applied to the new file the plugin creates under the
					// same name.
					for (String sufixo : new String[] { "", "-wal", "-shm", "-journal" }) {
						File f = new File(antigo.getPath() + sufixo);
						if (!f.exists()) {
							continue;
						}
						File copia = new File(f.getPath() + ".antes-conversao-" + carimbo);
						// A failed rename throws so the catch below calls falhar, which renames
						// back the files already moved and restores the config type.
						if (!f.renameTo(copia)) {
							throw new IOException("nao deu para renomear " + f);
						}
						renomeados.add(new File[] { f, copia });
					}
				}
				if (!renomeados.isEmpty()) {
					avisar(ChatColor.GRAY + "  SQLite antigo guardado como "
							+ ChatColor.WHITE + renomeados.get(0)[1].getName());
				}
			}
		} catch (Throwable t) {
			falhar("nao deu para preparar o config/arquivos: " + t.getMessage());
			return;
		}

		// Para o MySQL, sem tabela faltando no destino nao ha o que criar: copia direto.
		if (paraMysql && !precisaCriarTabelas) {
			assincrono(new Runnable() {
				public void run() {
					copiar();
				}
			});
			return;
		}
		criarTabelas();
	}

	/** Principal: liga o produto uma vez para as tabelas nascerem, e o desliga na sequencia. */
	private void criarTabelas() {
		String desc = paraMysql ? "MySQL" : "SQLite";
		avisar(ChatColor.GRAY + "  Ligando " + nome + " uma vez para ele criar as tabelas no " + desc
				+ "...");
		loader.carregarDuranteConversao(nome, ok -> {
			// ok alone is not enough: the product must also be registered in the manager,
			// otherwise there is nothing to unload and the tables may not exist.
			if (!ok || loader.getProductManager().get(nome) == null) {
				falhar(nome + " nao ligou com o banco novo (o erro esta no console).");
				return;
			}
			// Espera 60 ticks antes de desligar e copiar.
			Bukkit.getScheduler().runTaskLater(loader.casca(), new Runnable() {
				public void run() {
					loader.getProductManager().unload(nome);
					assincrono(new Runnable() {
						public void run() {
							copiar();
						}
					});
				}
			}, 60L);
		});
	}

	/** Fora da thread principal: a copia propriamente dita, progresso no log e na tela. */
	private void copiar() {
		try (Connection mysql = abrirMysql()) {
			ConversorDeBanco.Plano plano;
			if (paraMysql) {
				// The plan is rebuilt here instead of reusing the one from conferirBanco, because
				// the tables created in the meantime can now pair with SQLite tables that had none
				// before.
				plano = ConversorDeBanco.planejarParaMysql(sqlitesDeOrigem, mysql, prefixo, nome);
			} else {
				List<File> novos = ConversorDeBanco.acharSqlite(pasta);
				if (novos.isEmpty()) {
					falhar(nome + " ligou mas nao criou arquivo SQLite em plugins/" + nome + ".");
					return;
				}
				plano = ConversorDeBanco.planejarParaSqlite(mysql, novos, prefixo, nome);
				if (plano.pares.isEmpty()) {
					falhar("nenhuma tabela do " + nome + " foi achada no MySQL.");
					return;
				}
			}

			// Rows left without a destination, or in ambiguous tables, stop the copy unless
			// confirmar was given; falhar then restores the config and files, since they were
			// already changed.
			if (plano.temPendencia() && !confirmar) {
				avisar(ChatColor.GOLD + "Ficariam dados para tras:");
				for (String t : plano.semPar) {
					avisar(ChatColor.GRAY + "  sem tabela no destino: " + t);
				}
				for (String t : plano.ambiguas) {
					avisar(ChatColor.GRAY + "  ambigua: " + t);
				}
				falhar("nada foi copiado. Para copiar o resto mesmo assim, rode de novo com"
						+ " confirmar no fim.");
				return;
			}
			for (String t : plano.semPar) {
				avisar(ChatColor.GOLD + "  Fica de fora (sem tabela no destino): " + t);
			}
			for (String t : plano.ambiguas) {
				avisar(ChatColor.GOLD + "  Fica de fora (ambigua): " + t);
			}

			avisar(ChatColor.YELLOW + "Copiando " + plano.linhasNaOrigem() + " linha(s) em "
					+ plano.pares.size() + " tabela(s)...");
			long inicio = System.currentTimeMillis();
			long copiadas = ConversorDeBanco.copiar(plano, mysql, this::progresso);
			// Math.max keeps the message at "1s" or more: a copy of 400 ms would otherwise show
			// "0s".
			long segundos = Math.max(1, (System.currentTimeMillis() - inicio) / 1000);

			for (ConversorDeBanco.Par par : plano.pares) {
				// Gold flags a table that ended with fewer rows in the destination than in the
				// source.
				ChatColor cor = par.linhasDestinoDepois >= par.linhasOrigem
						? ChatColor.GREEN : ChatColor.GOLD;
				avisar(ChatColor.GRAY + "  " + par.origem + " -> " + par.destino + ": " + cor
						+ par.copiadas + ChatColor.GRAY + " copiadas, " + par.linhasDestinoDepois
						+ " no destino");
			}
			avisar(ChatColor.GREEN + "" + copiadas + " linha(s) copiadas em " + segundos + "s.");

			principal(new Runnable() {
				public void run() {
					ligar();
				}
			});
		} catch (Throwable t) {
			loader.getLogger().log(Level.SEVERE,
					"[" + nome + "] Falhou a conversao", t);
			falhar(t.getMessage());
		}
	}

	/** Principal: liga o produto de novo, agora com os dados no banco novo. */
	private void ligar() {
		loader.carregarDuranteConversao(nome, ok -> {
			// The conversion mark is released before ok is checked, so a product that failed to
			// start can still be converted again.
			loader.desmarcarConversao(nome);
			if (!ok) {
				avisar(ChatColor.RED + "Os dados foram copiados, mas " + nome
						+ " nao ligou (erro no console). Tente /renvovan carregar " + nome);
				return;
			}
			avisar(ChatColor.GREEN + nome + " convertido para "
					+ (paraMysql ? "MySQL" : "SQLite") + " e ligado.");
			if (paraMysql) {
				avisar(ChatColor.DARK_GRAY + "  O arquivo SQLite foi mantido em plugins/"
						+ nome + ".");
			}
		});
	}

	/** Principal: desliga o que tiver sido ligado, devolve config e arquivos como estavam. */
	private void falhar(final String motivo) {
		principal(new Runnable() {
			public void run() {
				// unload runs even when nothing was loaded, because falhar can be reached both
				// before and after the product is started by criarTabelas.
				loader.getProductManager().unload(nome);

				List<String> problemas = new ArrayList<String>();
				// Desfaz o que foi trocado; o que nao voltar vira aviso para o dono.
				if (tipoTrocado) {
					try {
						// The config is read again because the version held in config may not
						// reflect what is on disk after the product started and stopped.
						ConfigDeBanco atual = ConfigDeBanco.ler(pasta);
						if (atual != null) {
							atual.gravarTipo(tipoOriginal);
						}
					} catch (Throwable t) {
						problemas.add("o tipo no config.yml ficou trocado (volte para " + tipoOriginal + ")");
					}
				}
				if (entrouNaListaNegra) {
					loader.listaNegraDoBancoGlobal(nome, false);
				}
				// O arquivo que o plugin criou sai do caminho e o SQLite antigo volta para o lugar.
				if (!renomeados.isEmpty()) {
					for (File novo : ConversorDeBanco.acharSqlite(pasta)) {
						// Um arquivo que nao foi renomeado e o original, nao o que o plugin criou.
						if (renomeados.stream().noneMatch(par -> par[0].equals(novo))) {
							continue;
						}
						for (String sufixo : new String[] { "", "-wal", "-shm", "-journal" }) {
							File f = new File(novo.getPath() + sufixo);
							// The file the plugin created is not deleted, only renamed with
							// ".falhou-", so nothing is lost if the restore goes wrong.
							if (f.exists() && !f.renameTo(new File(f.getPath() + ".falhou-" + carimbo))) {
								problemas.add("nao deu para tirar " + f.getName() + " do caminho");
							}
						}
					}
					for (File[] par : renomeados) {
						// A backup that cannot be renamed back becomes a warning telling the owner
						// which name to restore by hand.
						if (!par[1].renameTo(par[0])) {
							problemas.add("restaure " + par[1].getName() + " para " + par[0].getName());
						}
					}
				}
				loader.desmarcarConversao(nome);

				avisar(ChatColor.RED + "Conversao de " + nome + " cancelada: " + motivo);
				if (problemas.isEmpty()) {
					avisar(ChatColor.GRAY + "  Config e arquivos voltaram ao que eram. " + nome
							+ " ficou descarregado: " + ChatColor.WHITE + "/renvovan carregar " + nome);
				} else {
					for (String p : problemas) {
						avisar(ChatColor.RED + "  Atencao: " + p);
					}
				}
			}
		});
	}

	/** Encerra sem ter alterado nada. */
	private void encerrar(String motivo) {
		// encerrar is used only before trocarConfig, so only the mark needs releasing and there is
		// nothing to undo.
		loader.desmarcarConversao(nome);
		avisar(motivo);
	}

	private void pedirConfirmacao() {
		loader.desmarcarConversao(nome);
		avisar(ChatColor.YELLOW + "Nada foi alterado. Para seguir: " + ChatColor.WHITE
				+ "/renvovan converter " + nome + " " + (paraMysql ? "mysql" : "sqlite")
				+ " confirmar");
	}

	// ----------------------------------------------------------------------------------------

	private Connection abrirMysql() throws SQLException {
		return ConversorDeBanco.abrirMysql(host, porta, banco, usuario, senha, ssl);
	}

	private void progresso(final String texto) {
		loader.getLogger().info("[" + nome + "] " + texto);
		// O console ja ve o progresso pelo log.
		if (!(quem instanceof ConsoleCommandSender)) {
			principal(new Runnable() {
				public void run() {
					quem.sendMessage(ChatColor.DARK_GRAY + "  " + texto);
				}
			});
		}
	}

	private void avisar(final String texto) {
		// CommandSender is used only from the main thread; calls from async tasks are moved to it
		// through principal.
		if (Bukkit.isPrimaryThread()) {
			quem.sendMessage(PREFIX + texto);
		} else {
			principal(new Runnable() {
				public void run() {
					quem.sendMessage(PREFIX + texto);
				}
			});
		}
	}

	private void assincrono(Runnable tarefa) {
		Bukkit.getScheduler().runTaskAsynchronously(loader.casca(), tarefa);
	}

	private void principal(Runnable tarefa) {
		// On the main thread the task runs right away and in order; otherwise it is queued for the
		// next tick.
		if (Bukkit.isPrimaryThread()) {
			tarefa.run();
		} else {
			Bukkit.getScheduler().runTask(loader.casca(), tarefa);
		}
	}
}
