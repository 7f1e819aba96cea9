/*
 * Spring component storing models in the UserSurveyEntity table with all operations inherited from
 * the base repository. ActiveObjects and TransactionTemplate come from the host through
 * ComponentImport.
 */
package com.velnezo.v2.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.entity.UserSurveyEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SuppressWarnings("SpringJavaAutowiringInspection")
@Component
public class UserSurveyRepository extends AbstractPluginRepository<UserSurveyEntity> {
    @Autowired
    public UserSurveyRepository(@ComponentImport ActiveObjects activeObjects, @ComponentImport TransactionTemplate transactionTemplate) {
        super(activeObjects, transactionTemplate);
    }
}
