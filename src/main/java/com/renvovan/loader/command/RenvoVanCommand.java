/*
 * Handles the loader's command and its tab completion on a Bukkit server. onCommand turns the
 * first argument into a subcommand and checks the view or admin node. It then sends the work to a
 * helper that calls the loader (load, unload, update, reload, fix config), opens one of the two
 * menus, or prints text built from the product manager's state. The batch actions (load all,
 * update all, fix all) pass completion callbacks to the loader and count down the pending ones, so
 * the menu's reopen callback runs once when the batch ends. The account lookup, the licence
 * re-read and the loader jar download run in async scheduler tasks; the download hands its replies
 * back to the main thread with runTask.
 */
package com.renvovan.loader.command;

import com.renvovan.loader.RenvoVanBootstrap;
import com.renvovan.loader.license.LicenseClient;
import com.renvovan.loader.menu.MenuAvaliacoes;
import com.renvovan.loader.menu.MenuPlugins;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Comandos do RenvoVan.
 *
 *   /renvovan              — lista dos plugins
 *   /renvovan menu         — abre o menu inteiro
 *   /renvovan menu <plugin> — ficha do plugin no menu
 *   /renvovan status       — diagnóstico
 *   /renvovan atualizar -> baixa o jar novo do plugin
 *   /renvovan carregar|descarregar -> liga e desliga no ar
 */
public final class RenvoVanCommand implements CommandExecutor, TabCompleter {

    /**
     * Prefix for most replies. The empty string is needed because Java has no + between two enum
     * values; it makes the whole expression a String concatenation.
     */
    private static final String PREFIX = ChatColor.AQUA + "" + ChatColor.BOLD + "RenvoVan" + ChatColor.WHITE + " ";
    /**
     * With only this node a sender may run just the subcommands in SUBCOMANDOS_VER.
     */
    private static final String PERMISSAO_VER = "renvovan.usar";
    /**
     * Unlocks every subcommand. onCommand tests this node first, so it also covers viewing without
     * the other node.
     */
    private static final String PERMISSAO_ADMIN = "renvovan.admin";

    /**
     * Every word onCommand dispatches. It is also how a first argument is told apart from a plugin
     * name for the shortcut, and it is the admin's tab list. The aliases "licença" and "license"
     * are turned into "licenca" before any lookup.
     */
    private static final List<String> SUBCOMANDOS_TODOS = List.of(
        "lista", "menu", "licenca", "ativar", "desativar", "status", "avaliar", "carregar", "descarregar", "atualizar", "corrigir", "sincronizar", "converter");

    /**
     * The subset a sender with only the view node may use; anything else goes through exigirAdmin.
     */
    private static final List<String> SUBCOMANDOS_VER = List.of("lista", "avaliar");

    /**
     * The loader does the real loading, unloading, updating and licence work. The two menus cover
     * the in-game screens and the batch reopen callbacks.
     */
    private final RenvoVanBootstrap loader;
    private final MenuPlugins menu;
    private final MenuAvaliacoes avaliacoes;

    public RenvoVanCommand(RenvoVanBootstrap loader, MenuPlugins menu, MenuAvaliacoes avaliacoes) {
        this.loader = loader;
        this.menu = menu;
        this.avaliacoes = avaliacoes;
    }

    /**
     * Returns true on every path, so Bukkit never prints the command's usage text; each error
     * sends its own message instead. The order is: permission gate, plugin-name shortcut, admin
     * gate, then the switch.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the command acts as "lista". Locale.ROOT keeps the lower-casing free
        // of locale-specific rules, so matching does not depend on the server's default locale.
        String sub = args.length == 0 ? "lista" : args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("licença") || sub.equals("license")) sub = "licenca";

        boolean admin = sender.hasPermission(PERMISSAO_ADMIN);

        // Refuses only when the sender has neither node; the admin node alone is enough to pass.
        if (!admin && !sender.hasPermission(PERMISSAO_VER)) {
            sender.sendMessage(PREFIX + ChatColor.RED + "Sem permissão.");
            return true;
        }

        // Atalho: se mandou o nome do plugin em vez do subcomando, leva direto
        // pra ficha dele.
        if (!SUBCOMANDOS_TODOS.contains(sub) && ehPlugin(args[0])) {
            // Here args has at least one element. With none, sub is "lista", which is in
            // SUBCOMANDOS_TODOS, so the && short-circuits before args[0] is read. Example:
            // "/renvovan Foo", with Foo licensed, behaves like "/renvovan menu Foo", but only for
            // admins.
            if (!exigirAdmin(sender, admin)) return true;
            abrirMenu(sender, new String[]{"menu", args[0]});
            return true;
        }

        // Any word outside the view subset needs admin, unknown words included. A viewer who types
        // an unknown word gets the admin notice, not the subcommand list.
        if (!SUBCOMANDOS_VER.contains(sub) && !exigirAdmin(sender, admin)) {
            return true;
        }

        switch (sub) {
            case "lista" -> enviarLista(sender, admin);
            case "status" -> enviarStatus(sender);
            case "menu" -> abrirMenu(sender, args);
            case "avaliar" -> abrirAvaliacoes(sender);
            case "carregar" -> {
                // temAlvo guarantees args[1] exists before the branches below read it.
                if (!temAlvo(sender, label, args, "carregar")) return true;

                // "todos" (ou "all") não é um plugin: carrega o que falta da licença.
                if (args[1].equalsIgnoreCase("todos") || args[1].equalsIgnoreCase("all")) {
                    carregarTodos(sender);
                    return true;
                }

                sender.sendMessage(PREFIX + ChatColor.YELLOW + "Carregando " + args[1] + "...");
                // A single load has no follow-up, so the callback is null; the loader gets the
                // sender for its own feedback.
                loader.carregar(args[1], sender, null);
            }
            case "descarregar" -> {
                if (!temAlvo(sender, label, args, "descarregar")) return true;
                // A false result is reported as "not loaded".
                if (loader.descarregar(args[1])) {
                    sender.sendMessage(PREFIX + ChatColor.GREEN + args[1] + " descarregado.");
                } else {
                    sender.sendMessage(PREFIX + ChatColor.RED + "Plugin não carregado: " + args[1]);
                }
            }
            case "atualizar" -> {
                if (!temAlvo(sender, label, args, "atualizar")) return true;
                if (args[1].equalsIgnoreCase("todos") || args[1].equalsIgnoreCase("all")) {
                    atualizarTodos(sender);
                    return true;
                }
                // O próprio RenvoVan também atualiza por aqui.
                if (args[1].equalsIgnoreCase("loader") || args[1].equalsIgnoreCase("renvovan")) {
                    // Names "loader" and "renvovan" both lead to the self-update, ignoring case.
                    atualizarOLoader(sender);
                    return true;
                }
                sender.sendMessage(PREFIX + ChatColor.YELLOW + "Atualizando " + args[1] + "...");
                loader.atualizar(args[1], sender, null);
            }
            case "corrigir" -> {
                if (!temAlvo(sender, label, args, "corrigir")) return true;
                if (args[1].equalsIgnoreCase("todos") || args[1].equalsIgnoreCase("all")) {
                    corrigirTodos(sender);
                    return true;
                }
                // A single named plugin; corrigirConfiguracaoDoPlugin itself checks that it is
                // loaded.
                corrigirConfiguracaoDoPlugin(sender, args[1]);
            }
            case "sincronizar" -> sincronizar(sender);
            case "licenca" -> abrirLicenca(sender);
            case "ativar", "desativar" -> {
                // Unlike carregar and the others, these two check their own argument so the help
                // line can explain each action.
                if (args.length < 2) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "Uso: /" + label + " " + sub + " <plugin>");
                    sender.sendMessage(ChatColor.GRAY + (sub.equals("ativar")
                        ? "  Põe o plugin (da sua conta) nesta licença e já carrega."
                        : "  Tira o plugin desta licença e descarrega. Volta com /" + label + " ativar."));
                    return true;
                }
                // The boolean is true for ativar and false for desativar; no completion callback
                // is given.
                menu.alterarNaLicenca(sender, args[1], sub.equals("ativar"), null);
            }
            case "converter" -> {
                // /renvovan converter <plugin> <mysql|sqlite> [confirmar]
                if (args.length < 3) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "Uso: /" + label + " converter <plugin> <mysql|sqlite> [confirmar]");
                    sender.sendMessage(ChatColor.GRAY + "  Leva os dados do plugin para o outro banco. Descarregue o plugin antes; ele liga sozinho no fim. A origem nunca e apagada.");
                    return true;
                }
                // Confirmation counts only when a fourth argument equals "confirmar", ignoring
                // case; otherwise false is passed on.
                boolean confirmar = args.length >= 4 && args[3].equalsIgnoreCase("confirmar");
                ConversaoPorComando.iniciar(loader, sender, args[1], args[2], confirmar);
            }
            // In practice only admins get here, with an unknown word. Viewers are stopped at the
            // admin gate above before reaching the switch.
            default -> sender.sendMessage(PREFIX + ChatColor.RED + "Subcomandos: "
                + String.join(", ", admin ? SUBCOMANDOS_TODOS : SUBCOMANDOS_VER));
            }

        return true;
    }

    /*
     * Os plugins da conta: os que estão nesta licença e os que estão fora.
     */
    private void abrirLicenca(CommandSender sender) {
        // No jogo é uma tela; no console sai em texto.
        if (sender instanceof Player jogador) {
            // A player gets the in-game screen at page 0 and nothing is printed.
            menu.abrirLicenca(jogador, 0);
            return;
        }

        // The console path runs the account lookup in an async task, so the server thread does not
        // wait on it.
        Bukkit.getScheduler().runTaskAsynchronously(loader.casca(), () -> {
            LicenseClient.PluginsDaConta conta = menu.buscarConta();

            // A non-null erro means the lookup failed; only that message is sent and the lists are
            // skipped.
            if (conta.erro != null) {
                sender.sendMessage(PREFIX + ChatColor.RED + conta.erro);
                return;
            }

            var na = new java.util.ArrayList<String>();
            var fora = new java.util.ArrayList<String>();
            // Each plugin goes to exactly one of the two lists, based on its naLicenca flag.
            for (LicenseClient.PluginDaConta p : conta.plugins) (p.naLicenca ? na : fora).add(p.nome);

            sender.sendMessage(PREFIX + ChatColor.AQUA + "Plugins da conta"
                + (conta.licenca == null ? "" : ChatColor.GRAY + " (licença " + conta.licenca + ")"));
            sender.sendMessage(ChatColor.GREEN + "  Na licença (" + na.size() + "): " + ChatColor.WHITE + (na.isEmpty() ? "-" : String.join(", ", na)));
            sender.sendMessage(ChatColor.GRAY + "  Fora (" + fora.size() + "): " + ChatColor.WHITE + (fora.isEmpty() ? "-" : String.join(", ", fora)));

            // A paused licence adds a warning but still prints both lists.
            if (conta.pausada)
                sender.sendMessage(ChatColor.RED + "  Licença pausada por pagamento em atraso: nada pode ser alterado.");

            sender.sendMessage(ChatColor.DARK_GRAY + "  /renvovan ativar <plugin> · /renvovan desativar <plugin>");
        });
    }

    /**
     * The ratings menu is an in-game screen, so the console gets a refusal instead.
     */
    private void abrirAvaliacoes(CommandSender sender) {
        if (sender instanceof Player jogador) {
            avaliacoes.abrir(jogador, 0);
            return;
        }
        sender.sendMessage(PREFIX + ChatColor.RED + "Só jogador pode avaliar (o menu é uma tela do jogo).");
    }

    /*
     * Sincronizar relê a licença. Não baixa nem carrega nada: só informa.
     */
    private void sincronizar(CommandSender sender) {
        // This message is sent before the async task, so the sender sees a reply at once.
        sender.sendMessage(PREFIX + ChatColor.YELLOW + "Relendo a licença...");

        Bukkit.getScheduler().runTaskAsynchronously(loader.casca(), () -> {
            com.renvovan.loader.license.LicenseResponse resposta = loader.revalidar();

            // A null response and an invalid one are handled alike: one failure message and
            // nothing else.
            if (resposta == null || !resposta.isValid()) {
                sender.sendMessage(PREFIX + ChatColor.RED + "Não foi possível reler a licença agora.");
                return;
            }

            // Read after revalidar, so the list reflects the licence just re-read.
            java.util.List<String> paraCarregar = loader.nomesParaCarregar();

            // Two counts: the plugins in the fresh response and the products currently loaded in
            // the manager.
            sender.sendMessage(PREFIX + ChatColor.GREEN + "Licença atualizada: "
                + ChatColor.WHITE + resposta.getPlugins().size() + ChatColor.GRAY + " na licença"
                + " · " + ChatColor.GREEN + loader.getProductManager().count() + ChatColor.GRAY + " carregados");

            if (paraCarregar.isEmpty()) {
                sender.sendMessage(ChatColor.GRAY + "  Nada esperando para ser carregado.");
            } else {
                sender.sendMessage(ChatColor.GRAY + "  Prontos para carregar: "
                    + ChatColor.AQUA + String.join(", ", paraCarregar));
                sender.sendMessage(ChatColor.DARK_GRAY + "  Use /renvovan carregar <plugin> ou o menu.");
            }
        });
    }

    /*
     * Completa a configuração de um plugin carregado e o recarrega.
     */
    private void corrigirConfiguracaoDoPlugin(CommandSender sender, String nome) {
        // Only a loaded plugin can be fixed; an unloaded name stops here.
        if (loader.getProductManager().get(nome) == null) {
            sender.sendMessage(PREFIX + ChatColor.RED + "Plugin não carregado: " + nome);
            return;
        }

        // Each entry describes one change made. An empty list means nothing was written, whether
        // the file was already complete or could not be parsed.
        java.util.List<String> feitos = loader.getProductManager().corrigirConfig(nome);

        if (feitos.isEmpty()) {
            sender.sendMessage(PREFIX + ChatColor.YELLOW
                + "Nada foi alterado — ou já estava completo, ou é um arquivo com erro de YAML que precisa de correção manual.");
            return;
        }

        sender.sendMessage(PREFIX + ChatColor.GREEN + "Configuração de " + nome + " completada:");
        for (String feito : feitos) sender.sendMessage(ChatColor.GRAY + "  • " + feito);
        // States the .bak copy that corrigirConfig is expected to leave.
        sender.sendMessage(ChatColor.DARK_GRAY + "  Cópia do arquivo original salva como .bak");

        sender.sendMessage(PREFIX + ChatColor.YELLOW + "Recarregando " + nome + " para valer...");
        // Reloads so the new config takes effect; there is no callback, because nothing follows in
        // this single-plugin path.
        loader.recarregar(nome, sender, null);
    }

    /*
     * Atualiza todos os plugins licenciados que têm atualização disponível.
     */
    private void atualizarTodos(CommandSender sender) {
        // May be null, which is why every run below is guarded.
        Runnable reabrir = menu.reaberturaDoLote(sender);
        var comAtualizacao = new java.util.ArrayList<String>();
        // Only licensed plugins with a pending update join the batch.
        for (String nome : loader.nomesLicenciados()) {
            if (loader.temAtualizacao(nome)) comAtualizacao.add(nome);
        }

        if (comAtualizacao.isEmpty()) {
            sender.sendMessage(PREFIX + ChatColor.GREEN + "Nenhum plugin tem atualização disponível.");
        } else {
            sender.sendMessage(PREFIX + ChatColor.YELLOW + "Atualizando " + comAtualizacao.size() + " plugin(s): "
                + ChatColor.WHITE + String.join(", ", comAtualizacao));

            // Dispara todos de uma vez; o menu reabre quando o último terminar.
            var falta = new java.util.concurrent.atomic.AtomicInteger(comAtualizacao.size());
            for (String nome : comAtualizacao) {
                loader.atualizar(nome, sender, ok -> {
                    if (falta.decrementAndGet() == 0 && reabrir != null) reabrir.run();
                });
            }
        }

        // O loader não entra no lote: só avisa que há versão nova.
        String loaderNovo = loader.atualizacaoDoLoader();
        // A newer loader version is only announced here, never downloaded by the batch.
        if (loaderNovo != null) {
            sender.sendMessage(ChatColor.GRAY + "  O loader tem a v" + loaderNovo
                + " — atualize à parte com " + ChatColor.WHITE + "/renvovan atualizar loader"
                + ChatColor.GRAY + " (precisa de restart).");
        }

        // Sem nada pra baixar, nenhum retorno reabre o menu; reabre aqui.
        if (comAtualizacao.isEmpty() && reabrir != null) reabrir.run();
    }

    /*
     * Conserta a configuração de todo plugin carregado com pendências, e
     * recarrega cada um que foi alterado.
     */
    private void corrigirTodos(CommandSender sender) {
        // Same nullable reopen callback as the other batches.
        Runnable reabrir = menu.reaberturaDoLote(sender);
        var alvos = new java.util.ArrayList<String>();
        // Targets are the loaded plugins whose pending-config list is not empty.
        for (com.renvovan.loader.product.LoadedProduct produto : loader.getProductManager().getLoaded()) {
            String nome = produto.getName();
            if (!loader.getProductManager().getPendenciasDeConfig(nome).isEmpty()) {
                alvos.add(nome);
            }
        }

        // With no targets the batch ends at once and still reopens the menu.
        if (alvos.isEmpty()) {
            sender.sendMessage(PREFIX + ChatColor.GREEN + "Nenhum plugin com configuração incompleta.");
            if (reabrir != null) reabrir.run();
            return;
        }

        sender.sendMessage(PREFIX + ChatColor.YELLOW + "Corrigindo a configuração de " + alvos.size() + " plugin(s)...");

        // Primeiro corrige os arquivos; depois recarrega só os que mudaram.
        var recarregar = new java.util.ArrayList<String>();

        // All files are fixed first, then the reloads start, so no reload begins while another
        // target's file is still being written.
        for (String nome : alvos) {
            java.util.List<String> feitos = loader.getProductManager().corrigirConfig(nome);
            // An empty result means nothing changed, for example a YAML file that cannot be
            // parsed, so that plugin is not reloaded.
            if (feitos.isEmpty()) continue;

            recarregar.add(nome);
            sender.sendMessage(ChatColor.GRAY + "  • " + ChatColor.WHITE + nome + ChatColor.GRAY + ": " + feitos.size() + " ajuste(s)");
        }

        int corrigidos = recarregar.size();
        // Counts down pending reloads; the callback that brings it to zero reopens the menu.
        var falta = new java.util.concurrent.atomic.AtomicInteger(corrigidos);

        for (String nome : recarregar) {
            loader.recarregar(nome, sender, ok -> {
                if (falta.decrementAndGet() == 0 && reabrir != null) reabrir.run();
            });
        }

        // Sem nenhuma recarga, nenhum retorno reabre o menu; reabre já.
        if (corrigidos == 0) {
            sender.sendMessage(PREFIX + ChatColor.YELLOW + "Nada foi alterado — as pendências restantes são erros de YAML que precisam de correção manual.");
            if (reabrir != null) reabrir.run();
            return;
        }

        sender.sendMessage(PREFIX + ChatColor.GREEN + corrigidos + " plugin(s) corrigido(s) e recarregado(s).");
        sender.sendMessage(ChatColor.DARK_GRAY + "  Cópia dos originais salva como .bak");
    }

    /*
     * Sobe todos os plugins da licença que ainda não estão no ar. Quem falha
     * ganha uma segunda tentativa, depois que os outros já subiram.
     */
    private void carregarTodos(CommandSender sender) {
        Runnable reabrir = menu.reaberturaDoLote(sender);
        // Names in the licence that are not yet loaded; this list is the one sorted and walked
        // below.
        var alvos = loader.nomesParaCarregar();

        if (alvos.isEmpty()) {
            sender.sendMessage(PREFIX + ChatColor.GREEN + "Todos os plugins da licença já estão carregados.");
            // Nada pra subir: nenhum retorno reabre o menu, então reabre aqui.
            if (reabrir != null) reabrir.run();
            return;
        }

        // Ordem alfabética, para o lote ser previsível.
        alvos.sort(String.CASE_INSENSITIVE_ORDER);

        sender.sendMessage(PREFIX + ChatColor.YELLOW + "Carregando " + alvos.size() + " plugin(s): "
            + ChatColor.WHITE + String.join(", ", alvos));

        // Starts the first pass at index 0 with an empty failure list.
        carregarEmFila(sender, alvos, 0, new java.util.ArrayList<>(), false, reabrir);
    }

    /*
     * Carrega a fila um por um, cada um só depois do retorno do anterior. Ao fim
     * da primeira volta, os que falharam tentam de novo numa segunda.
     */
    private void carregarEmFila(CommandSender sender, java.util.List<String> fila, int indice,
                                java.util.List<String> falharam, boolean segundaVolta, Runnable reabrir) {
        // One call per queue index. The next call happens only inside the previous load's
        // callback, so loads run one after another and never overlap.
        if (indice >= fila.size()) {
            // A retry happens only after the first pass, and only if some plugins failed but not
            // all. If every one failed, nothing new came up that they could depend on, so the lot
            // ends. Example: queue [A, B, C] with B failing leads to a second pass over [B]; if
            // all three fail, there is no retry.
            if (!segundaVolta && !falharam.isEmpty() && falharam.size() < fila.size()) {
                // Quem caiu tenta de novo, agora com os outros já no ar.
                carregarEmFila(sender, new java.util.ArrayList<>(falharam), 0, new java.util.ArrayList<>(), true, reabrir);
                return;
            }

            // In the second pass fila is the retry list, so this counts only what came up on
            // retry. Example: retry [B, D] with D failing again gives 1, and the report names only
            // D.
            int carregados = fila.size() - falharam.size();
            sender.sendMessage(PREFIX + (falharam.isEmpty()
                ? ChatColor.GREEN + "Lote concluído."
                : ChatColor.YELLOW + "Lote concluído com falha em " + falharam.size() + ": "
                    + ChatColor.WHITE + String.join(", ", falharam)));

            if (segundaVolta && carregados > 0) {
                sender.sendMessage(ChatColor.DARK_GRAY + "  " + carregados + " subiu(ram) na segunda tentativa, depois das dependências.");
            }

            // Runs once, at the end of the final pass.
            if (reabrir != null) reabrir.run();
            return;
        }

        String nome = fila.get(indice);

        // O loader só fala com quem mandou na segunda volta ou num lote de um;
        // na primeira volta sai aqui só uma linha curta por plugin.
        CommandSender feedback = (segundaVolta || fila.size() == 1) ? sender : null;

        loader.carregar(nome, feedback, ok -> {
            // A failure counts only if the callback reports not ok and the manager also lacks the
            // plugin. A not-ok result for a plugin that is loaded counts as a success.
            if (!ok && loader.getProductManager().get(nome) == null) {
                // Só conta como falha quem de fato não está carregado.
                falharam.add(nome);
            } else if (feedback == null) {
                sender.sendMessage(PREFIX + ChatColor.GREEN + nome + " carregado.");
            }
            // Moves on to the next index from inside the callback, which keeps the chain
            // sequential.
            carregarEmFila(sender, fila, indice + 1, falharam, segundaVolta, reabrir);
        });
    }

    /**
     * Se o nome é de um plugin carregado ou licenciado, sem diferenciar maiúsculas.
     */
    private boolean ehPlugin(String nome) {
        // Licensed names are compared ignoring case below; the loaded lookup uses whatever
        // matching get applies.
        if (loader.getProductManager().get(nome) != null) return true;
        for (String licenciado : loader.nomesLicenciados()) {
            if (licenciado.equalsIgnoreCase(nome)) return true;
        }
        return false;
    }

    /** Avisa quem não pode gerenciar de que precisa o nó. */
    private boolean exigirAdmin(CommandSender sender, boolean admin) {
        // Returns true silently for admins; otherwise it sends the notice and returns false, so
        // the caller stops.
        if (admin) return true;
        sender.sendMessage(PREFIX + ChatColor.RED
            + "Você só pode ver a lista. Gerenciar exige " + ChatColor.WHITE + PERMISSAO_ADMIN + ChatColor.RED + ".");
        return false;
    }

    /**
     * The usage line is built from label, so it shows the alias the sender actually typed.
     */
    private boolean temAlvo(CommandSender sender, String label, String[] args, String sub) {
        if (args.length < 2) {
            sender.sendMessage(PREFIX + ChatColor.RED + "Uso: /" + label + " " + sub + " <plugin>");
            return false;
        }
        return true;
    }

    private void abrirMenu(CommandSender sender, String[] args) {
        // The console gets a refusal that points to the text list.
        if (!(sender instanceof Player jogador)) {
            sender.sendMessage(PREFIX + ChatColor.RED + "O menu só abre no jogo. Use /renvovan lista no console.");
            return;
        }

        // A second element is taken as a plugin name. The shortcut in onCommand builds the array
        // {"menu", name}.
        if (args.length >= 2) {
            menu.abrirPlugin(jogador, args[1]);
        } else {
            menu.abrirLista(jogador, 0);
        }
    }

    private void enviarLista(CommandSender sender, boolean admin) {
        // A new list, so adding loaded names below does not touch what nomesLicenciados returned.
        var nomes = new java.util.ArrayList<String>(loader.nomesLicenciados());

        // Entram também os carregados que não estão entre os licenciados.
        for (com.renvovan.loader.product.LoadedProduct produto : loader.getProductManager().getLoaded()) {
            // Duplicates are removed ignoring case, keeping the licensed spelling. Example:
            // licensed "Foo" plus loaded "foo" appears once, as "Foo".
            if (nomes.stream().noneMatch(n -> n.equalsIgnoreCase(produto.getName()))) {
                nomes.add(produto.getName());
            }
        }
        nomes.sort(String.CASE_INSENSITIVE_ORDER);

        // Empty only when nothing is licensed and nothing is loaded.
        if (nomes.isEmpty()) {
            sender.sendMessage(PREFIX + ChatColor.GRAY + "Nenhum plugin marcado nesta licença. Marque em "
                + ChatColor.WHITE + "loja.example/cliente/licencas"
                + ChatColor.GRAY + " e reinicie o servidor.");
            return;
        }

        // Header reads loaded over listed, for example "(3/5)" with three of five names loaded.
        int carregados = loader.getProductManager().count();

        sender.sendMessage(ChatColor.AQUA + "RenvoVan " + ChatColor.DARK_GRAY
            + "(" + carregados + "/" + nomes.size() + "):");

        // Cada item: nome colorido, ficha do hover e comando do clique.
        List<String[]> partes = new java.util.ArrayList<>();
        for (String nome : nomes) {
            // Three parts per entry: the colored name, the hover card and the click command. A
            // non-admin's click just reruns the list.
            partes.add(new String[]{nomeColorido(nome, admin), fichaDoPlugin(nome, admin), admin ? "renvovan menu " + nome : "renvovan lista"});
        }
        com.renvovan.loader.compat.Mensagens.listaDePlugins(sender, partes);

        // Só quem gerencia ganha o atalho clicável para o menu.
        if (admin) {
            com.renvovan.loader.compat.Mensagens.comClique(sender,
                ChatColor.DARK_GRAY + "Clique em um nome para gerenciar, ou use", ChatColor.WHITE + "/renvovan menu", "renvovan menu");
        }
    }

    /*
     * A cor do nome conta a situação antes da ficha.
     *
     * Para o admin: vermelho descarregado, azul com atualização, verde em ordem,
     * amarelo com pendência de config ou erro.
     *
     * Para os demais: verde carregado, cinza não carregado.
     */
    private String nomeColorido(String nome, boolean admin) {
        // The tests below are ordered, and the first match decides the color.
        com.renvovan.loader.product.LoadedProduct produto = loader.getProductManager().get(nome);

        if (!admin) {
            return (produto == null ? ChatColor.GRAY : ChatColor.GREEN) + nome;
        }

        // Not loaded is tested first, so an unloaded plugin with an update is still red.
        if (produto == null) return ChatColor.RED + nome;
        // An update wins over problems, so a loaded plugin with both an update and pending config
        // shows aqua.
        if (loader.temAtualizacao(nome)) return ChatColor.AQUA + nome;
        // Green needs both no pending config and no recorded failure; either one alone gives
        // yellow.
        if (loader.getProductManager().getPendenciasDeConfig(nome).isEmpty()
            && loader.getProductManager().getFalha(nome) == null) return ChatColor.GREEN + nome;
        return ChatColor.YELLOW + nome;
    }

    /*
     * A ficha que aparece ao passar o mouse sobre o nome na lista. Quem não é
     * admin vê só versão, autor e descrição.
     */
    private String fichaDoPlugin(String nome, boolean admin) {
        com.renvovan.loader.product.LoadedProduct produto = loader.getProductManager().get(nome);

        // The non-admin card has no state line, and only a loaded plugin adds version, author and
        // description.
        if (!admin) {
            StringBuilder simples = new StringBuilder();
            simples.append(ChatColor.GREEN).append(nome);

            if (produto != null) {
                simples.append('\n').append(ChatColor.GRAY).append("Versão: ")
                    .append(ChatColor.WHITE).append("v").append(produto.getLicensedVersion());

                java.util.List<String> autores = produto.getDescription().getAuthors();
                if (!autores.isEmpty()) {
                    simples.append('\n').append(ChatColor.GRAY).append("Autor: ")
                        .append(ChatColor.WHITE).append(String.join(", ", autores));
                }

                String desc = produto.getDescription().getDescription();
                // Null or blank descriptions are skipped, so no empty paragraph appears.
                if (desc != null && !desc.trim().isEmpty()) {
                    simples.append('\n').append('\n').append(ChatColor.GRAY).append(desc);
                }
            }

            return simples.toString();
        }

        // A recorded failure is shown whether or not the plugin is loaded now.
        String falha = loader.getProductManager().getFalha(nome);
        String licenciada = loader.versaoLicenciada(nome);

        String cor;
        String estado;
        // Three states in priority order: not loaded, with an update, then loaded. The failure
        // text only splits the unloaded case into failed versus unloaded.
        if (produto == null) {
            cor = ChatColor.RED.toString();
            estado = falha != null ? "Falhou ao carregar" : "Descarregado";
        } else if (loader.temAtualizacao(nome)) {
            cor = ChatColor.AQUA.toString();
            estado = "Atualização disponível";
        } else {
            cor = ChatColor.GREEN.toString();
            estado = "Carregado";
        }

        StringBuilder ficha = new StringBuilder();
        ficha.append(cor).append(nome).append('\n');
        ficha.append(ChatColor.GRAY).append("Estado: ").append(cor).append(estado);

        if (produto != null) {
            ficha.append('\n').append(ChatColor.GRAY).append("Versão: ")
                .append(ChatColor.WHITE).append("v").append(produto.getLicensedVersion());

            // The licensed version appears only when it differs from the loaded one. Example:
            // loaded v1.2 and licensed v1.3 add "Na licença: v1.3".
            if (licenciada != null && !licenciada.equals(produto.getLicensedVersion())) {
                ficha.append('\n').append(ChatColor.GRAY).append("Na licença: ")
                    .append(ChatColor.AQUA).append("v").append(licenciada);
            }

            java.util.List<String> autores = produto.getDescription().getAuthors();
            if (!autores.isEmpty()) {
                ficha.append('\n').append(ChatColor.GRAY).append("Autor: ")
                    .append(ChatColor.WHITE).append(String.join(", ", autores));
            }

            String descricao = produto.getDescription().getDescription();
            if (descricao != null && !descricao.trim().isEmpty()) {
                ficha.append('\n').append('\n').append(ChatColor.GRAY).append(descricao);
            }

            int comandos = produto.getCommands().size();
            // The command count appears only when the plugin registers at least one command.
            if (comandos > 0) {
                ficha.append('\n').append(ChatColor.GRAY).append("Comandos: ")
                    .append(ChatColor.WHITE).append(comandos);
            }
        } else if (licenciada != null) {
            ficha.append('\n').append(ChatColor.GRAY).append("Na licença: ")
                .append(ChatColor.WHITE).append("v").append(licenciada);
        }

        if (falha != null) {
            ficha.append('\n').append('\n').append(ChatColor.GOLD).append("Último erro:")
                .append('\n').append(ChatColor.GRAY).append(falha);
        }

        java.util.List<String> pendencias = loader.getProductManager().getPendenciasDeConfig(nome);
        if (!pendencias.isEmpty()) {
            ficha.append('\n').append('\n').append(ChatColor.YELLOW).append("Configuração incompleta:");
            // At most five pending items are listed. Example: 8 pending lists five and then "e
            // mais 3...".
            for (int i = 0; i < Math.min(pendencias.size(), 5); i++) {
                ficha.append('\n').append(ChatColor.GRAY).append(" • ").append(pendencias.get(i));
            }
            if (pendencias.size() > 5) {
                ficha.append('\n').append(ChatColor.DARK_GRAY)
                    .append(" e mais ").append(pendencias.size() - 5).append("...");
            }
        }

        return ficha.toString();
    }

    private void enviarStatus(CommandSender sender) {
        // Both are read once here and used for the rest of the report.
        com.renvovan.loader.license.LicenseResponse license = loader.getLicense();
        com.renvovan.loader.license.LicenseClient client = loader.getLicenseClient();

        sender.sendMessage(PREFIX + ChatColor.WHITE + "Status da licença");
        // Falls back to the port plus a note when there is no licence yet or it carries no
        // address.
        String endereco = (license != null && license.getEndereco() != null)
            ? license.getEndereco()
            : "porta " + client.getServerPort() + " (IP ainda não confirmado)";
        sender.sendMessage(ChatColor.GRAY + "  Servidor: " + ChatColor.WHITE + endereco);
        sender.sendMessage(ChatColor.GRAY + "  Loader: " + ChatColor.WHITE + "v" + loader.getDescription().getVersion());

        // An unvalidated licence stops the report before any counts.
        if (license == null) {
            sender.sendMessage(ChatColor.GRAY + "  Situação: " + ChatColor.YELLOW + "ainda não validada");
            return;
        }

        // An invalid licence shows its error text and also skips the counts.
        if (!license.isValid()) {
            sender.sendMessage(ChatColor.GRAY + "  Situação: " + ChatColor.RED + "inválida — " + license.getError());
            return;
        }

        sender.sendMessage(ChatColor.GRAY + "  Situação: " + ChatColor.GREEN + "ativa");
        if (license.getServerName() != null) {
            sender.sendMessage(ChatColor.GRAY + "  Nome: " + ChatColor.WHITE + license.getServerName());
        }
        // Licensed comes from the response; loaded, failed and pending counts come from the
        // product manager.
        int licenciados = license.getPlugins().size();
        int carregados = loader.getProductManager().count();
        int comFalha = loader.getProductManager().getFalhas().size();

        int comAtualizacao = 0;
        for (String nome : loader.nomesLicenciados()) {
            if (loader.temAtualizacao(nome)) comAtualizacao++;
        }

        // "fora" is the number of licensed plugins still waiting to be loaded.
        sender.sendMessage(ChatColor.GRAY + "  Licenciados: " + ChatColor.WHITE + licenciados
            + ChatColor.GRAY + " · carregados: " + ChatColor.GREEN + carregados
            + ChatColor.GRAY + " · fora: " + ChatColor.RED + loader.nomesParaCarregar().size());
        // The no-argument overload gives the whole set of plugins with pending config; its size
        // counts plugins.
        int comPendencia = loader.getProductManager().getPendenciasDeConfig().size();

        sender.sendMessage(ChatColor.GRAY + "  Atualizações: " + ChatColor.AQUA + comAtualizacao
            + ChatColor.GRAY + " · com erro: " + (comFalha > 0 ? ChatColor.GOLD : ChatColor.GRAY) + comFalha
            + ChatColor.GRAY + " · config incompleta: " + (comPendencia > 0 ? ChatColor.YELLOW : ChatColor.GRAY) + comPendencia);

        // The hint appears only when something has failed.
        if (comFalha > 0) {
            sender.sendMessage(ChatColor.GRAY + "  Veja os relatórios em " + ChatColor.WHITE + "/renvovan menu");
        }
    }

    /**
     * Each branch returns a list filtered by the typed prefix. Returning an empty list offers no
     * suggestions for that argument.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // The first argument completes against the same subcommand set that onCommand would
            // accept for this sender: none without either node.
            return filtrar(sender.hasPermission(PERMISSAO_ADMIN) ? SUBCOMANDOS_TODOS
                : sender.hasPermission(PERMISSAO_VER) ? SUBCOMANDOS_VER : List.of(), args[0]);
        }

        // Tab completion não oferece o que o jogador não tem o direito de fazer.
        if (!sender.hasPermission(PERMISSAO_ADMIN)) {
            // lista and avaliar take no further argument, so viewers lose nothing here.
            return Collections.emptyList();
        }

        if (args.length == 2) {
            // Lower-cased, so completion works for "Carregar" as well as "carregar".
            String sub = args[0].toLowerCase(Locale.ROOT);

            // descarregar e corrigir oferecem os carregados; corrigir também aceita "todos".
            if (sub.equals("descarregar") || sub.equals("corrigir")) {
                var nomes = new java.util.ArrayList<String>();
                if (sub.equals("corrigir")) nomes.add("todos");
                for (com.renvovan.loader.product.LoadedProduct produto : loader.getProductManager().getLoaded()) {
                    nomes.add(produto.getName());
                }
                return filtrar(nomes, args[1]);
            }

            if (sub.equals("carregar")) {
                java.util.List<String> nomes = new java.util.ArrayList<>(loader.nomesParaCarregar());
                if (!nomes.isEmpty()) nomes.add(0, "todos");
                return filtrar(nomes, args[1]);
            }

            // atualizar oferece todos os licenciados, e o loader quando há versão nova.
            if (sub.equals("atualizar")) {
                java.util.List<String> opcoes = new java.util.ArrayList<>();
                opcoes.add("todos");
                opcoes.addAll(loader.nomesLicenciados());
                if (loader.atualizacaoDoLoader() != null) opcoes.add("loader");
                return filtrar(opcoes, args[1]);
            }

            // menu abre a ficha do plugin; desativar tira o plugin da licença —
            // os dois pedem alguém na lista.
            if (sub.equals("menu") || sub.equals("desativar")) {
                // Both complete against the licensed names.
                return filtrar(loader.nomesLicenciados(), args[1]);
            }

            // Oferece o que a conta tem e a licença não.
            if (sub.equals("ativar")) {
                // Completes from the menu's list of account plugins that are outside the licence.
                return filtrar(menu.nomesForaDaLicenca(), args[1]);
            }

            if (sub.equals("converter")) {
                // Oferece os que ainda não estão carregados.
                return filtrar(loader.nomesParaCarregar(), args[1]);
            }
        }

        // /renvovan converter <plugin> <mysql|sqlite> [confirmar]
        if (args.length == 3 && args[0].equalsIgnoreCase("converter")) {
            // The third argument is the target database.
            return filtrar(java.util.List.of("mysql", "sqlite"), args[2]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("converter")) {
            // The optional fourth word is the confirmation.
            return filtrar(java.util.List.of("confirmar"), args[3]);
        }

        return Collections.emptyList();
    }

    /*
     * Baixa o jar novo do RenvoVan e troca o da pasta de plugins. A versão
     * em uso continua a antiga até o restart.
     */
    private void atualizarOLoader(CommandSender sender) {
        // Null means no newer loader version is known, so nothing is downloaded.
        String nova = loader.atualizacaoDoLoader();

        if (nova == null) {
            sender.sendMessage(PREFIX + ChatColor.GREEN + "O RenvoVan já está na versão mais recente.");
            return;
        }

        sender.sendMessage(PREFIX + ChatColor.YELLOW + "Baixando o RenvoVan v" + nova + "...");

        // O download nunca roda na thread do servidor: um arquivo de vários MB
        // travaria o jogo inteiro enquanto trafega.
        org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(loader.casca(), () -> {
            byte[] jar;
            try {
                // Usa a URL de download que veio na licença, quando houver.
                com.renvovan.loader.license.LicenseResponse licenca = loader.getLicense();
                // Passes the licence's download URL, or null when no licence is held yet.
                jar = loader.getLicenseClient().baixarLoader(licenca == null ? null : licenca.getLoaderDownloadUrl());
            } catch (java.io.IOException erro) {
                // A failed download reports on the main thread through runTask, and the plugins
                // folder is left as it was.
                org.bukkit.Bukkit.getScheduler().runTask(loader.casca(), () -> {
                    sender.sendMessage(PREFIX + ChatColor.RED + "Falhou o download: " + erro.getMessage());
                    sender.sendMessage(PREFIX + ChatColor.GRAY + "Nada foi alterado na pasta de plugins. Se a loja estava reiniciando, espere um minuto e clique de novo.");
                });
                return;
            }

            // Runs on the async thread. A null result means the swap succeeded; otherwise it holds
            // the problem text.
            String problema = loader.trocarJarDoLoader(jar);
            // Integer division in KB. Example: 2,560,000 bytes gives 2500.
            int tamanho = jar.length / 1024;

            // Both success and failure replies go back to the main thread.
            org.bukkit.Bukkit.getScheduler().runTask(loader.casca(), () -> {
                if (problema != null) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "Não deu para trocar o jar: " + problema);
                    return;
                }

                sender.sendMessage(PREFIX + ChatColor.GREEN + "RenvoVan v" + nova
                    + " instalado em " + ChatColor.WHITE + "plugins/" + loader.ultimoDestinoDoJar()
                    + ChatColor.GREEN + " (" + tamanho + " KB).");
                sender.sendMessage(PREFIX + ChatColor.YELLOW + "Reinicie o servidor para valer — a versão em uso continua a antiga até lá.");
                sender.sendMessage(PREFIX + ChatColor.GRAY + "Nada de /reload: o loader segura todos os plugins, e recarregar deixaria tudo pela metade.");
            });
        });
    }

    /**
     * Case-insensitive prefix match that keeps each option's spelling and order. An empty prefix
     * matches everything, and the result is always a new list.
     */
    private List<String> filtrar(List<String> opcoes, String prefixo) {
        String lower = prefixo.toLowerCase(Locale.ROOT);
        List<String> achados = new java.util.ArrayList<>();
        for (String opcao : opcoes) {
            if (opcao.toLowerCase(Locale.ROOT).startsWith(lower)) {
                achados.add(opcao);
            }
        }
        return achados;
    }
}
