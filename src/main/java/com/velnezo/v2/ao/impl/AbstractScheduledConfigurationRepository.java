/*
 * Extends the generic repository for report entities that carry an enabled flag and a report time.
 * It adds lookups for enabled rows whose REPORT_TIME matches a LIKE pattern built by DayTimeUtil
 * from a date or a day number plus an hour and minute. It also widens createParams and
 * updateParams so that save writes these two extra columns. Both overrides cast the converted
 * entity to ReportPersistenceEntity, so the model's converter must produce one.
 */
package com.velnezo.v2.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.entity.PersistenceEntity;
import com.velnezo.ao.entity.ReportEntity;
import com.velnezo.ao.entity.ReportPersistenceEntity;
import com.velnezo.util.DayTimeUtil;
import com.velnezo.v2.ao.ScheduledPluginRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import net.java.ao.Query;

@Slf4j
public abstract class AbstractScheduledConfigurationRepository<K extends ReportEntity> extends AbstractPluginRepository<K> implements ScheduledPluginRepository<K> {

    /**
     * Hides the superclass field of the same name; the constructor sets both to the same template.
     */
    protected TransactionTemplate transactionTemplate;

    public AbstractScheduledConfigurationRepository(ActiveObjects activeObjects, TransactionTemplate transactionTemplate) {
        super(activeObjects, transactionTemplate);
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public <T> List<T> getByDateAndTime(Date date, int hour, int minute, Class<T> clazz) {
        String entityType = getType(clazz);
        String dateTimePattern = DayTimeUtil.getDateTimePattern(date, hour, minute);
        return getByDateTimePattern(dateTimePattern, entityType, clazz);
    }

    @Override
    public <T> List<T> getByDateAndTime(int day, int hour, int minute, Class<T> clazz) {
        String entityType = getType(clazz);
        String dateTimePattern = DayTimeUtil.getDateTimePattern(day, hour, minute);
        return getByDateTimePattern(dateTimePattern, entityType, clazz);
    }

    protected <T> List<T> getByDateTimePattern(String dateTimePattern, String entityType, Class<T> clazz) {
        log.debug("Get entities by dateTimePattern: {}, type: {}", dateTimePattern, entityType);
        return transactionTemplate.execute(() -> {
            // Has no limit, offset or ordering, so every enabled row of this TYPE whose
            // REPORT_TIME matches is returned.
            Query query = Query.select(getFields())
                    .where("TYPE = ? AND ENABLED = ? AND REPORT_TIME like ?", entityType, true, dateTimePattern);
            List<T> result = new ArrayList<>();
            activeObjects.stream(persistentClass, query, item -> result.add(convertFromPersistence(item, clazz)));
            return result;
        });
    }

    @Override
    protected void updateParams(K existingEntity, PersistenceEntity newEntity) {
        existingEntity.setKey(newEntity.getKey());
        existingEntity.setTag(newEntity.getTag());
        existingEntity.setContent(newEntity.getContent());
        // The cast throws ClassCastException if the converter returned a plain PersistenceEntity.
        existingEntity.setEnabled(((ReportPersistenceEntity) newEntity).isEnabled());
        existingEntity.setReportTime(((ReportPersistenceEntity) newEntity).getReportTime());
    }

    @Override
    protected Map<String, Object> createParams(PersistenceEntity entity) {
        Map<String, Object> params = new HashMap<>();
        params.put("TYPE", entity.getType());
        params.put("KEY", entity.getKey());
        params.put("TAG", entity.getTag());
        params.put("CONTENT", entity.getContent());
        // REPORT_TIME and ENABLED are added to the base columns so that new rows can be found by
        // the date-time lookups.
        params.put("REPORT_TIME", ((ReportPersistenceEntity) entity).getReportTime());
        params.put("ENABLED", ((ReportPersistenceEntity) entity).isEnabled());
        return params;
    }
}
