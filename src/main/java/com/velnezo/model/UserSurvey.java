/*
 * Records how often one user submitted or cancelled one survey, and when. It is persisted as
 * entity type SURVEY through UserSurveyConverter. Bean Validation requires a non-null user key, a
 * non-blank survey id and non-negative counters.
 */
package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.v2.ao.Persistence;
import com.velnezo.v2.ao.converters.UserSurveyConverter;
import com.velnezo.v2.model.IdModel;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect
@Persistence(entityType = UserSurvey.TYPE, converter = UserSurveyConverter.class)
public class UserSurvey implements IdModel {
    public static final String TYPE = "SURVEY";

    /**
     * Equality and hash code use only id, so two unsaved surveys with null ids compare equal.
     */
    @EqualsAndHashCode.Include
    private Integer id;

    @NotNull
    private String userKey;

    @NotBlank
    private String surveyId;

    private Date submittedAt;

    private Date cancelledAt;

    @PositiveOrZero
    private int submitCount;

    @PositiveOrZero
    private int cancelCount;
}
