package fr.valrirex.clientmodgate.i18n;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Message texts an administrator sets in the settings file under "messages.en" and
 * "messages.fr", nested like the bundled catalogs. A key left out falls back to the bundled text,
 * and unknown ids are ignored because TextCatalog reads only known keys.
 */
public final class MessageOverrides {
    private final Map<PluginLanguage, TextCatalog> catalogs;

    private MessageOverrides(Map<PluginLanguage, TextCatalog> catalogs) {
        this.catalogs = catalogs;
    }

    public static MessageOverrides load(ConfigurationSection settings) {
        Objects.requireNonNull(settings, "settings");
        EnumMap<PluginLanguage, TextCatalog> catalogs = new EnumMap<>(PluginLanguage.class);
        for (PluginLanguage language : PluginLanguage.values()) {
            ConfigurationSection section = settings.getConfigurationSection("messages." + language.code());
            if (section != null) {
                catalogs.put(language, TextCatalog.fromConfiguration(language, section));
            }
        }
        return new MessageOverrides(Map.copyOf(catalogs));
    }

    public LanguageService createService(PluginLanguage language) {
        return new LanguageService(catalogs, language);
    }

    /** Installs these overrides and the configured language on a live service. */
    public void applyTo(LanguageService service, PluginLanguage language) {
        Objects.requireNonNull(service, "service").update(catalogs, language);
    }
}
