// Stand-in for the Paper/Bukkit server API (org.bukkit.configuration.InvalidConfigurationException): called members only.
package org.bukkit.configuration;

/** Thrown when a configuration text cannot be parsed. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
