/*
 * Turns a GitLabConfiguration into a generic persistence row. The whole object is serialized to
 * JSON as the row content, and the row is tagged by configuration level. Each call draws a fresh
 * random key.
 */
package at.alrelin.confluence.ao.converters;

import at.alrelin.confluence.model.GitLabConfiguration;

import com.velnezo.util.ConnectorUtil;
import com.velnezo.v2.ao.PersistentConverter;
import com.velnezo.v2.model.BasePersistenceEntity;

import java.util.UUID;

import lombok.SneakyThrows;

public class GitLabConfigurationConverter implements PersistentConverter<BasePersistenceEntity, GitLabConfiguration> {

    @Override
    @SneakyThrows
    public BasePersistenceEntity convertToAo(GitLabConfiguration target) {
        BasePersistenceEntity persistenceEntity = new BasePersistenceEntity();
        // A null id becomes 0, and any other id is narrowed from Long to int with intValue.
        persistenceEntity.setID(target.getId() == null ? 0 : target.getId().intValue());
        // Converting the same configuration twice yields two different keys.
        persistenceEntity.setKey(UUID.randomUUID().toString());
        persistenceEntity.setTag(getTag(target));
        persistenceEntity.setType(GitLabConfiguration.TYPE);
        // @SneakyThrows lets Jackson's checked serialization exception escape without a throws
        // clause.
        persistenceEntity.setContent(ConnectorUtil.createObjectMapper().writeValueAsString(target));
        return persistenceEntity;
    }

    /**
     * Global configurations share the ALL_SPACES tag, while personal ones are tagged with their
     * user key. Any other level throws a RuntimeException.
     */
    public static String getTag(GitLabConfiguration target) {
        switch (target.getLevel()) {
            case GLOBAL -> {
                return GitLabConfiguration.ALL_SPACES;
            }
            case PERSONAL -> {
                return target.getUserKey();
            }
            default -> throw new RuntimeException("Unknown level: " + target.getLevel());

        }
    }
}
