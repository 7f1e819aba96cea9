/*
 * Maps a RuleData into the generic BasePersistenceEntity row used for storage. The key combines
 * configuration type, action and rule type so that each combination has its own key, the tag holds
 * the rule type for lookup, the type is fixed to "RULE_DATA", and the whole object is kept as JSON
 * in the content.
 */
package com.velnezo.statistics.ao.converter;

import com.velnezo.service.OperationListener;
import com.velnezo.statistics.model.RuleData;
import com.velnezo.util.ConnectorUtil;
import com.velnezo.v2.ao.PersistentConverter;
import com.velnezo.v2.model.BasePersistenceEntity;

import lombok.NonNull;
import lombok.SneakyThrows;

public class RuleDataConverter implements PersistentConverter<BasePersistenceEntity, RuleData> {

    @Override
    @SneakyThrows
    public BasePersistenceEntity convertToAo(RuleData target) {
        // map fields to BasePersistenceEntity
        BasePersistenceEntity persistenceEntity = new BasePersistenceEntity();
        // A null id becomes 0; a long id is narrowed by intValue.
        persistenceEntity.setID(target.getId() == null ? 0 : target.getId().intValue());
        persistenceEntity.setKey(getKey(target.getConfigurationType(), target.getAction(), target.getRuleType()));
        persistenceEntity.setTag(target.getRuleType());
        persistenceEntity.setType("RULE_DATA");
        persistenceEntity.setContent(ConnectorUtil.createObjectMapper().writeValueAsString(target));
        return persistenceEntity;
    }

    public static String getKey(@NonNull String configurationType, @NonNull OperationListener.OperationType action, @NonNull String ruleType){
        return configurationType + "_" + action + "_" + ruleType;
    }
}
