/*
 * Spring component that gives generic persistence over StatisticsEntity rows by passing the host's
 * ActiveObjects and TransactionTemplate to AbstractPluginRepository. It declares no members of its
 * own, so all of its storage behaviour comes from that base class.
 */
package com.velnezo.statistics.ao.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.statistics.ao.entity.StatisticsEntity;
import com.velnezo.v2.ao.impl.AbstractPluginRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StatisticsEntityRepository extends AbstractPluginRepository<StatisticsEntity> {

    /**
     * Both dependencies are imported from the host application rather than created inside the
     * plugin.
     */
    @Autowired
    public StatisticsEntityRepository(@ComponentImport ActiveObjects activeObjects,
            @ComponentImport TransactionTemplate transactionTemplate) {
        super(activeObjects, transactionTemplate);
    }

}
