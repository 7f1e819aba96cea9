package at.alrelin.confluence.ao.converters;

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
        persistenceEntity.setKey("05f11044-da77-41a8-ac66-a9388ffd0925");
        persistenceEntity.setTag("05f11044-da77-41a8-ac66-a9388ffd0925");
        persistenceEntity.setType("GLOBAL_SETTINGS");
        persistenceEntity.setContent(ConnectorUtil.createObjectMapper().writeValueAsString(target));
        return persistenceEntity;
    }
}
