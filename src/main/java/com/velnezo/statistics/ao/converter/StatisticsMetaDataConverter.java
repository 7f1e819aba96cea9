/*
 * Maps StatisticsMetaData into a BasePersistenceEntity whose key, tag and type are all the
 * constant "META_DATA", so every metadata object shares one key; the full object is stored as JSON
 * content.
 */
package com.velnezo.statistics.ao.converter;

import com.velnezo.statistics.model.StatisticsMetaData;
import com.velnezo.util.ConnectorUtil;
import com.velnezo.v2.ao.PersistentConverter;
import com.velnezo.v2.model.BasePersistenceEntity;

import lombok.SneakyThrows;

public class StatisticsMetaDataConverter implements PersistentConverter<BasePersistenceEntity, StatisticsMetaData> {

    @Override
    @SneakyThrows
    public BasePersistenceEntity convertToAo(StatisticsMetaData target) {
        // map fields to BasePersistenceEntity
        BasePersistenceEntity persistenceEntity = new BasePersistenceEntity();
        // A null id becomes 0; a long id is narrowed by intValue.
        persistenceEntity.setID(target.getId() == null ? 0 : target.getId().intValue());
        persistenceEntity.setKey("META_DATA");
        persistenceEntity.setTag("META_DATA");
        persistenceEntity.setType("META_DATA");
        persistenceEntity.setContent(ConnectorUtil.createObjectMapper().writeValueAsString(target));
        return persistenceEntity;
    }
}
