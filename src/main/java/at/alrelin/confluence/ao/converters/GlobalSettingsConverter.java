/*
 * Maps GlobalSettings onto a generic persistence row and serializes the object to JSON as its
 * content. ALL_SPACES serves as both key and tag, so every GlobalSettings converts to the same
 * key.
 */
package at.alrelin.confluence.ao.converters;

import at.alrelin.confluence.model.GitLabConfiguration;
import at.alrelin.confluence.model.GlobalSettings;

import com.velnezo.util.ConnectorUtil;
import com.velnezo.v2.ao.PersistentConverter;
import com.velnezo.v2.model.BasePersistenceEntity;

import lombok.SneakyThrows;

public class GlobalSettingsConverter implements PersistentConverter<BasePersistenceEntity, GlobalSettings> {

    @Override
    @SneakyThrows
    public BasePersistenceEntity convertToAo(GlobalSettings target) {
        BasePersistenceEntity persistenceEntity = new BasePersistenceEntity();
        persistenceEntity.setID(target.getId() == null ? 0 : target.getId().intValue());
        // This fixed key is the one the upgrade tasks pass to getByKey when they look up the
        // stored global settings.
        persistenceEntity.setKey(GitLabConfiguration.ALL_SPACES);
        persistenceEntity.setTag(GitLabConfiguration.ALL_SPACES);
        persistenceEntity.setType(GlobalSettings.TYPE);
        persistenceEntity.setContent(ConnectorUtil.createObjectMapper().writeValueAsString(target));
        return persistenceEntity;
    }
}
