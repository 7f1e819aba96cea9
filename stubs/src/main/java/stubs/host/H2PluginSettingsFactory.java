// Stand-in for Confluence's PluginSettingsFactory: settings kept as text in the host's H2 database.
package stubs.host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lombok.SneakyThrows;

public class H2PluginSettingsFactory implements PluginSettingsFactory {

    private final Connection connection;

    @SneakyThrows
    public H2PluginSettingsFactory(H2ActiveObjects ao) {
        connection = ao.getConnection();
        synchronized (connection) {
            // Any value is stored as its toString text and get returns a String, unlike SAL, which
            // keeps String, List and Map values as their own types and rejects other types.
            try (PreparedStatement statement = connection.prepareStatement("CREATE TABLE IF NOT EXISTS HOST_PLUGIN_SETTINGS "
                    + "(NAMESPACE VARCHAR NOT NULL, KEY VARCHAR NOT NULL, VALUE VARCHAR, PRIMARY KEY (NAMESPACE, KEY))")) {
                statement.executeUpdate();
            }
        }
    }

    @Override
    public PluginSettings createSettingsForKey(String key) {
        return new Settings(key);
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return new Settings("");
    }

    private class Settings implements PluginSettings {
        private final String namespace;

        Settings(String namespace) {
            this.namespace = namespace;
        }

        @Override
        @SneakyThrows
        public Object get(String key) {
            synchronized (connection) {
                try (PreparedStatement statement = connection.prepareStatement(
                        "SELECT VALUE FROM HOST_PLUGIN_SETTINGS WHERE NAMESPACE = ? AND KEY = ?")) {
                    statement.setString(1, namespace);
                    statement.setString(2, key);
                    try (ResultSet resultSet = statement.executeQuery()) {
                        return resultSet.next() ? resultSet.getString(1) : null;
                    }
                }
            }
        }

        // A null value removes the key; returns the previous value
        @Override
        @SneakyThrows
        public Object put(String key, Object value) {
            synchronized (connection) {
                Object old = get(key);
                try (PreparedStatement statement = connection.prepareStatement(
                        "DELETE FROM HOST_PLUGIN_SETTINGS WHERE NAMESPACE = ? AND KEY = ?")) {
                    statement.setString(1, namespace);
                    statement.setString(2, key);
                    statement.executeUpdate();
                }
                if (value != null) {
                    try (PreparedStatement statement = connection.prepareStatement(
                            "INSERT INTO HOST_PLUGIN_SETTINGS (NAMESPACE, KEY, VALUE) VALUES (?, ?, ?)")) {
                        statement.setString(1, namespace);
                        statement.setString(2, key);
                        statement.setString(3, value.toString());
                        statement.executeUpdate();
                    }
                }
                return old;
            }
        }
    }
}
