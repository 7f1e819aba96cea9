/*
 * Stores scheduled report configurations of type T as rows of one shared ReportEntity table and
 * tells them apart by the TYPE column. Each inherited read and write runs inside a transaction
 * through the injected template. Time queries build a LIKE pattern from a date or day number plus
 * hour and minute, and they return only enabled rows of this repository's type. Tag queries narrow
 * rows with an SQL substring match, then keep only rows whose comma-separated tag list holds the
 * exact tag. createParams and updateParams copy the indexed columns and the whole entity as JSON
 * into CONTENT, and convertValue maps rows back to T.
 */
package com.velnezo.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.ScheduledPluginRepository;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.ao.entity.ReportEntity;
import com.velnezo.ao.entity.ScheduledEntity;
import com.velnezo.util.DayTimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import net.java.ao.Query;

@Slf4j
public abstract class AbstractScheduledConfigurationRepository<T extends ScheduledEntity & PluginEntity>
        extends AbstractPluginRepository<T, ReportEntity>
        implements ScheduledPluginRepository<T> {

    /**
     * Kept here as well as handed to the base class so that the overrides below can wrap their
     * calls; it is protected so subclasses can reuse it.
     */
    protected TransactionTemplate transactionTemplate;

    public AbstractScheduledConfigurationRepository(ActiveObjects activeObjects, TransactionTemplate transactionTemplate) {
        // ReportEntity.class fixes the table that every scheduled configuration type shares, which
        // is why each query below also filters on TYPE.
        super(activeObjects, ReportEntity.class, transactionTemplate);
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public T get(int id) {
        // Like the other delegating overrides, this runs the base-class logic unchanged and only
        // places it inside a transaction.
        return transactionTemplate.execute(() -> super.get(id));
    }

    @Override
    public List<T> getAll() {
        return transactionTemplate.execute(() -> super.getAll());
    }

    @Override
    public List<T> getByDateAndTime(Date date, int hour, int minute) {
        return transactionTemplate.execute(() -> {
            log.debug("Get entities by date:{}, hour: {}, minute: {} , type: {}", date, hour, minute, entityType);
            // The result goes straight into REPORT_TIME LIKE, so the format DayTimeUtil produces
            // decides which stored times match.
            String dateTimePattern = DayTimeUtil.getDateTimePattern(date, hour, minute);
            // TYPE keeps out other configuration types in the shared table, and ENABLED = true
            // leaves out disabled schedules.
            List<ReportEntity> entities = Arrays.asList(activeObjects.find(
                    ReportEntity.class,
                    Query.select().where("TYPE = ? AND ENABLED = ? AND REPORT_TIME like ?", entityType, true, dateTimePattern
                    )));
            // An empty result returns a new mutable list and skips conversion.
            if (entities.isEmpty()) {
                log.debug("Entities with time {} is not found", dateTimePattern);
                return new ArrayList<>();
            }
            return entities.stream().map(this::convertValue).collect(Collectors.toList());
        });
    }

    /**
     * Same query as the Date overload, except the pattern is built from a day number instead of a
     * Date.
     */
    @Override
    public List<T> getByDateAndTime(int day, int hour, int minute) {
        return transactionTemplate.execute(() -> {
            log.debug("Get entities by day:{}, hour: {}, minute: {} , type: {}", day, hour, minute, entityType);
            String dateTimePattern = DayTimeUtil.getDateTimePattern(day, hour, minute);
            List<ReportEntity> entities = Arrays.asList(activeObjects.find(
                    ReportEntity.class,
                    Query.select().where("TYPE = ? AND ENABLED = ? AND REPORT_TIME like ?", entityType, true, dateTimePattern)));
            if (entities.isEmpty()) {
                log.debug("Entities with time {} is not found", dateTimePattern);
                return new ArrayList<>();
            }
            return entities.stream().map(this::convertValue).collect(Collectors.toList());
        });
    }

    @Override
    protected void updateParams(ReportEntity reportEntity, T entity) throws IOException {
        // Refreshes an existing row and never touches TYPE. It must set the same columns as
        // createParams so that the indexed columns and the CONTENT JSON stay in step.
        reportEntity.setKey(entity.getKey());
        reportEntity.setTag(entity.getTag());
        reportEntity.setReportTime(entity.getReportTime());
        reportEntity.setEnabled(entity.isEnabled());
        reportEntity.setContent(objectMapper.writeValueAsString(entity));
    }

    @Override
    protected Map<String, Object> createParams(T entity) throws IOException {
        // Keys must match ReportEntity column names, and TYPE is written only here, when the row
        // is created.
        Map<String, Object> params = new HashMap<>();
        params.put("TYPE", entityType);
        params.put("KEY", entity.getKey());
        params.put("TAG", entity.getTag());
        params.put("REPORT_TIME", entity.getReportTime());
        params.put("ENABLED", entity.isEnabled());
        params.put("CONTENT", objectMapper.writeValueAsString(entity));
        return params;
    }

    @Override
    public List<T> getByTag(String tag) {
        log.debug("Get entities by tag: {} , type: {}", tag, entityType);
        return transactionTemplate.execute(() -> {
            // The LIKE '%tag%' match is only a coarse first pass. For example, tag "a" also
            // matches a row tagged "ab,c", and that row is dropped after conversion.
            List<ReportEntity> entities = Arrays.asList(activeObjects.find(
                    ReportEntity.class,
                    Query.select().where("TYPE = ? AND TAG LIKE ?", entityType, "%" + tag + "%")));
            if (entities.isEmpty()) {
                log.debug("Entities with tag {} is not found", tag);
                return new ArrayList<>();
            }
            // The stored tags are split on a bare comma with no trimming. So for tag "y", a row
            // tagged "x, y" yields " y" and does not match.
            return entities.stream().map(this::convertValue)
                    .filter(t -> Arrays.asList(t.getTag().split(",")).contains(tag))
                    .collect(Collectors.toList());
        });
    }

    @Override
    public T save(T entity) {
        return transactionTemplate.execute(() -> super.save(entity));
    }

    @Override
    public T delete(int id) {
        return transactionTemplate.execute(() -> super.delete(id));
    }

    @Override
    public T deleteByKey(String key) {
        return transactionTemplate.execute(() -> super.deleteByKey(key));
    }

    @Override
    public int deleteAll() {
        // Returns the number of removed rows that the base class reports.
        return transactionTemplate.execute(() -> super.deleteAll());
    }

    @Override
    public List<T> deleteByTag(String tag) {
        return transactionTemplate.execute(() -> super.deleteByTag(tag));
    }

    @Override
    public int count() {
        return transactionTemplate.execute(() -> super.count());
    }

    @Override
    public T getByKey(String key) {
        return transactionTemplate.execute(() -> super.getByKey(key));
    }
}
