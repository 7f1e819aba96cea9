/*
 * Spring component storing report models in the ReportEntity table. All behaviour is inherited;
 * the ReportEntity type argument is what getPersistentClass reads to pick the table.
 */
package com.velnezo.v2.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.entity.ReportEntity;
import com.velnezo.v2.ao.ReportRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReportRepositoryImpl extends AbstractScheduledConfigurationRepository<ReportEntity> implements ReportRepository {
    @Autowired
    public ReportRepositoryImpl(ActiveObjects activeObjects, TransactionTemplate transactionTemplate) {
        super(activeObjects, transactionTemplate);
    }
}
