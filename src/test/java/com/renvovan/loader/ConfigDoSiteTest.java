/*
 * Checks that the loader sends its local settings to /api/validate, then lets the reply's
 * configDoLoader block overwrite config.yml keys in memory. Sections are renamed, null values are
 * dropped and text yes/no becomes a boolean. A config-do-site.yml mirror is written with passwords
 * hidden, and it is deleted once a later validation brings no site config.
 */
package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

class ConfigDoSiteTest {

    @Test
    void configDoSiteVenceOConfigYmlEOEspelhoSaiQuandoOSiteNaoMandaNada() throws Exception {
        // Site keys use underscores, while the loader's config uses hyphenated or Portuguese
        // names. A group name with a dot becomes "rede-sul" in the path.
        String site = "\"configDoLoader\":{\"atualizar_sozinho\":false,\"npc\":\"CITIZENS\",\"hologram\":\"DECENTHOLOGRAMS\","
                + "\"numeros\":{\"tipo\":\"NUMERO\",\"casas\":1,\"abreviar\":null},"
                + "\"banco_global\":{\"ativado\":false,\"host\":\"db.rede\",\"senha\":\"segredo\",\"lista_negra\":[\"Arena\"],\"converter_dados\":null},"
                + "\"grupos\":[{\"nome\":\"rede.sul\",\"senha\":\"outro\",\"ssl\":\"sim\",\"plugins\":[\"Arena\"]}]},";
        // O config.yml local diz o sim/nao em texto, como o banco global o le.
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(Map.of("plugins/RenvoVan/config.yml",
                        "database-global:\n  ativado: sim\n  host: db.local\n  banco: rede\n  ssl: 1\n"));
                PainelDeTeste painel = PainelDeTeste.comLicenca(PainelDeTeste.licenca(site))) {
            RenvoVanBootstrap loader = s.loader();
            painel.licenciar(loader);
            // prepararNoStart is private, so it is called through reflection. Each call sends a
            // validation and applies the reply, and it is invoked twice below.
            Method preparar = RenvoVanBootstrap.class.getDeclaredMethod("prepararNoStart");
            preparar.setAccessible(true);
            preparar.invoke(loader);

            // The request carries the values the loader had before the reply arrived: defaults
            // plus the local database section.
            assertTrue(painel.ultimo("/api/validate").contains("\"config\":{\"atualizar_sozinho\":true,\"npc\":\"AUTO\""));
            // The local "sim" and "1" arrive as true, and the missing porta, usuario and senha
            // become 3306 and empty strings.
            assertTrue(painel.ultimo("/api/validate").contains("\"banco_global\":{\"ativado\":true,\"host\":\"db.local\",\"porta\":3306,"
                    + "\"banco\":\"rede\",\"usuario\":\"\",\"senha\":\"\",\"ssl\":true"), painel.ultimo("/api/validate"));
            FileConfiguration config = loader.getConfig();
            assertFalse(config.getBoolean("atualizar-sozinho"));
            assertEquals("CITIZENS", config.getString("npc"));
            assertEquals("DECENTHOLOGRAMS", config.getString("hologram"));
            assertEquals("NUMERO", config.getString("Formato de numeros.Tipo"));
            assertEquals(1, config.getInt("Formato de numeros.Casas decimais", 0));
            assertEquals("db.rede", config.getString("database-global.host"));
            assertEquals("segredo", config.getString("database-global.senha"));
            // converter_dados was null on the site, so the key is removed rather than kept.
            assertFalse(config.contains("database-global.converter-dados"));
            assertEquals(List.of("Arena"), config.getStringList("database-grupos.rede-sul.plugins"));
            // The site's ssl value "sim" is read as the boolean true.
            assertTrue(config.getBoolean("database-grupos.rede-sul.ssl"));
            File espelho = new File(loader.getDataFolder(), "config-do-site.yml");
            String texto = Files.readString(espelho.toPath());
            // Both passwords, the global one and the group's, are replaced by a placeholder in the
            // mirror.
            assertTrue(texto.contains("(definida no site)") && !texto.contains("segredo") && !texto.contains("outro"), texto);
            // Sections overridden by the site are logged, with the group count in parentheses.
            assertTrue(s.servidor.saida().contains("Configuracao do site valendo (vence o config.yml): atualizar-sozinho, npc, "
                    + "hologram, Formato de numeros, database-global, database-grupos (1)"));

            // A reply whose site part is empty must remove the mirror on the next run.
            painel.respostas.put("/api/validate", PainelDeTeste.licenca(""));
            preparar.invoke(loader);
            assertFalse(espelho.exists());
        }
    }
}
