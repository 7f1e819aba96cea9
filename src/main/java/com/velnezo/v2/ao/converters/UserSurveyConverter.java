/*
 * Stores a UserSurvey as a generic entity whose key joins the user and survey ids, whose tag is
 * the survey id and whose content is its JSON.
 */
package com.velnezo.v2.ao.converters;

import com.velnezo.model.UserSurvey;
import com.velnezo.util.ConnectorUtil;
import com.velnezo.v2.ao.PersistentConverter;
import com.velnezo.v2.model.BasePersistenceEntity;

import lombok.NonNull;
import lombok.SneakyThrows;

public class UserSurveyConverter implements PersistentConverter<BasePersistenceEntity, UserSurvey> {

    @Override
    @SneakyThrows
    public BasePersistenceEntity convertToAo(UserSurvey userSurvey) {
        final BasePersistenceEntity baseAoEntity = new BasePersistenceEntity();
        // A null id maps to 0.
        baseAoEntity.setID(userSurvey.getId() == null ? 0 : userSurvey.getId().intValue());
        baseAoEntity.setKey(getKey(userSurvey.getUserKey(), userSurvey.getSurveyId()));
        // Tagging by survey id lets the tag queries fetch or delete all answers to one survey.
        baseAoEntity.setTag(userSurvey.getSurveyId());
        baseAoEntity.setType("SURVEY");
        // The whole survey is serialised to JSON; @SneakyThrows lets a Jackson processing
        // exception propagate without being declared.
        baseAoEntity.setContent(ConnectorUtil.createObjectMapper().writeValueAsString(userSurvey));
        return baseAoEntity;
    }

    public static String getKey(@NonNull final String userKey, @NonNull final String surveyId) {
        return userKey + "_" + surveyId;
    }
}
