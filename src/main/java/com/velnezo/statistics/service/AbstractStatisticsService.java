/*
 * Collects usage statistics for plugin configuration entities and periodically reports them to a
 * remote endpoint. Entity operations arrive through onOperationPerformed, which finds or creates a
 * persisted RuleData record per entity type, action and rule level, increments its count and
 * merges the entity's annotated property values into it. sendStatistics builds a message from
 * installation, tenant, license and period data plus per-type feature counts and totals over all
 * current entities, posts it as JSON with an HS256-signed bearer token, records the send date and
 * then deletes every RuleData record. A single META_DATA record is shared across calls: it holds
 * the tenant id and the last send date, which becomes the next message's period start. Subclasses
 * decide whether collecting and sending are enabled and supply the packages to scan, the entity
 * loader, the plugin key and the host app name.
 */
package com.velnezo.statistics.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.velnezo.component.TenantIdProvider;
import com.velnezo.service.OperationListener;
import com.velnezo.statistics.PropertyStatisticsCollector;
import com.velnezo.statistics.annotations.StatisticsEntity;
import com.velnezo.statistics.annotations.StatisticsField;
import com.velnezo.statistics.annotations.StatisticsRuleLevel;
import com.velnezo.statistics.ao.converter.RuleDataConverter;
import com.velnezo.statistics.ao.repository.StatisticsEntityRepository;
import com.velnezo.statistics.model.RuleData;
import com.velnezo.statistics.model.StatisticsMessage;
import com.velnezo.statistics.model.StatisticsMetaData;
import com.velnezo.statistics.model.Tenant;
import com.velnezo.util.ConnectorUtil;
import com.velnezo.util.HttpUtils;
import com.velnezo.util.JavaUtils;
import com.velnezo.util.JwtUtil;
import com.velnezo.util.MwfPropertyUtils;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.springframework.core.annotation.AnnotationUtils;

@Slf4j
public abstract class AbstractStatisticsService implements StatisticsService {

    /**
     * Passed as the timeout argument to HttpUtils.createHttpClient for each statistics post.
     */
    private static final int DEFAULT_TIMEOUT = 10;

    /**
     * Set by every constructor call, so it refers to the most recently constructed service.
     */
    public static StatisticsService INSTANCE;

    private final StatisticsEntityRepository statisticsRepository;
    private final PluginAccessor pluginAccessor;
    private final ApplicationProperties applicationProperties;
    private final PluginLicenseManager pluginLicenseManager;
    private final TenantIdProvider tenantIdProvider;
    private final PropertyStatisticsCollector propertyStatisticsCollector = new PropertyStatisticsCollector();

    /**
     * Resolved once at construction and served through getStatisticsClasses, so classes added
     * later are not picked up until a new instance is built.
     */
    private List<Class<?>> statisticsClasses;

    public AbstractStatisticsService(StatisticsEntityRepository statisticsRepository,
                                     @ComponentImport PluginAccessor pluginAccessor,
                                     @ComponentImport ApplicationProperties applicationProperties,
                                     @ComponentImport PluginLicenseManager pluginLicenseManager,
                                     TenantIdProvider tenantIdProvider) {
        this.statisticsRepository = statisticsRepository;
        this.pluginAccessor = pluginAccessor;
        this.applicationProperties = applicationProperties;
        this.pluginLicenseManager = pluginLicenseManager;
        this.tenantIdProvider = tenantIdProvider;
        // This runs inside the base constructor, so a subclass's getPackagesToScan executes before
        // that subclass's own field initializers and constructor body.
        this.statisticsClasses = resolveStatisticsClasses();

        INSTANCE = this;
    }

    protected List<Class<?>> resolveStatisticsClasses() {
        List<String> packages = Arrays.asList(getPackagesToScan());
        return packages.stream()
                .flatMap(p -> JavaUtils.getClassesWithAnnotation(p, StatisticsEntity.class).stream())
                .collect(Collectors.toList());
    }

    /**
     * Spring's AnnotationUtils also searches superclasses and interfaces; a null result is what
     * callers treat as an untracked class.
     */
    protected <T> String getEntityType(Class<T> tClass) {
        StatisticsEntity annotation = AnnotationUtils.findAnnotation(tClass, StatisticsEntity.class);
        if (annotation != null) {
            return annotation.value();
        }
        return null;
    }

    protected abstract boolean isCollectStatistics();

    protected abstract boolean isSendStatistics();

    /**
     * Returns null without touching storage when collection is disabled or the class has no
     * StatisticsEntity type; otherwise it loads the record for the type/action/rule-level key,
     * creates one if absent, lets the updater mutate it, and returns the saved record.
     */
    @Transactional
    public <T> RuleData addRuleStatistics(@NonNull T value, @NonNull OperationListener.OperationType action, @NonNull Consumer<RuleData> updater) {
        if (!isCollectStatistics()) {
            return null;
        }
        Class<?> clazz = value.getClass();
        String configurationType = getEntityType(clazz);
        if (configurationType == null) {
            log.debug("Can't find configuration type for class: " + clazz);
            return null;
        }
        String ruleType = getRuleType(value);
        String key = RuleDataConverter.getKey(configurationType, action, ruleType);
        // A new record is stamped with action, rule type and configuration type because
        // collectRules later filters on exactly these fields.
        RuleData ruleData = Optional.ofNullable(statisticsRepository.getByKey(key, RuleData.class)).orElseGet(() -> {
            RuleData newRuleData = new RuleData();
            newRuleData.setAction(action);
            newRuleData.setRuleType(ruleType);
            newRuleData.setConfigurationType(configurationType);
            return newRuleData;
        });
        // The updater must run before save so its changes are persisted in the same transaction.
        updater.accept(ruleData);

        return statisticsRepository.save(ruleData);
    }

    /**
     * Checked exceptions from serialization, signing or the HTTP call surface unchecked; because
     * the post happens before the metadata update and cleanUp, a failed send leaves the send date
     * and all RuleData counters in place for the next attempt.
     */
    @SneakyThrows
    @Override
    public boolean sendStatistics() {
        if (!isSendStatistics()) {
            return false;
        }
        StatisticsMessage statisticsMessage = generateMessage();
        MwfPropertyUtils propertyUtils = MwfPropertyUtils.getInstance();
        String url = propertyUtils.getProperty(MwfPropertyUtils.STATISTICS_URL);
        String secret = propertyUtils.getProperty(MwfPropertyUtils.STATISTICS_SECRET);
        // The tenant id comes from generateMessage, whose getTenant call has already created the
        // META_DATA record if it was missing.
        sendStatistics(url, getAuthToken(statisticsMessage.getTenant().getId(), secret), ConnectorUtil.createObjectMapper(true).writeValueAsString(statisticsMessage));
        // The stored send date becomes the period start of the next generated message.
        StatisticsMetaData statisticsMetaData = Optional.ofNullable(statisticsRepository.getByKey("META_DATA", StatisticsMetaData.class)).orElse(new StatisticsMetaData());
        statisticsMetaData.setLastSendDate(new Date());
        statisticsRepository.save(statisticsMetaData);
        // Counters are cleared only after a successful post, so each message reports operations
        // since the previous send.
        cleanUp();

        return true;
    }

    /**
     * Produces a compact JWS whose payload is a JSON object holding only the tenant id; MACSigner
     * rejects a secret shorter than 256 bits for HS256 with an exception.
     */
    @SneakyThrows
    private String getAuthToken(String tenantId, String secret) {
        String payload = "{\"tenantId\":\"" + tenantId + "\"}";

        // Signing requires the shared secret/key.
        JwtUtil.enableBouncyCastleIfPossible();
        JWSSigner signer = new MACSigner(secret);

        JWSObject jwsObject = new JWSObject(
                    new JWSHeader(JWSAlgorithm.HS256),
                    new Payload(payload));

        // Apply the HMAC protection
        jwsObject.sign(signer);

        // Serialize the JWS to compact form
        return jwsObject.serialize();
    }

    /**
     * The response body is always read so it can be logged; any status other than 200, including
     * other 2xx codes, raises a RuntimeException, and the try-with-resources closes the response
     * before the client.
     */
    @SneakyThrows
    private void sendStatistics(String url, String token, String payload) {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
        String authHeader = "Bearer " + token;
        httpPost.setHeader("Authorization", authHeader);
        try (CloseableHttpClient httpClient = HttpUtils.createHttpClient(URI.create(url), DEFAULT_TIMEOUT);
             CloseableHttpResponse response = httpClient.execute(httpPost)) {

            HttpEntity entity = response.getEntity();
            String responseString = EntityUtils.toString(entity, StandardCharsets.UTF_8);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                log.error("Error during sending statistics: " + responseString);
                log.error("\tstatus code: " + response.getStatusLine().getStatusCode());
                log.error("\tstatus reason: " + response.getStatusLine().getReasonPhrase());
                throw new RuntimeException("Can't send statistics: " + response.getStatusLine().getStatusCode() + " - " + responseString);
            }
        }
    }

    /**
     * Deletes only RuleData records; the META_DATA record with tenant id and last send date
     * survives.
     */
    @Override
    @Transactional
    public void cleanUp() {
        statisticsRepository.deleteAll(RuleData.class);
    }

    /**
     * Tenant data is resolved before the feature data, and getTenant may create and save the
     * META_DATA record.
     */
    @Override
    public StatisticsMessage generateMessage() {
        StatisticsMessage statisticsMessage = new StatisticsMessage();
        statisticsMessage.setInstallationData(getInstallationData());
        statisticsMessage.setTenant(getTenant());
        statisticsMessage.setData(getStatisticsData());

        return statisticsMessage;
    }

    private StatisticsMessage.StatisticsData getStatisticsData() {
        StatisticsMessage.StatisticsData statisticsData = new StatisticsMessage.StatisticsData();
        statisticsData.setPeriod(getPeriod());
        statisticsData.setFeatures(getFeatures());
        return statisticsData;
    }

    /**
     * All RuleData records are read once and shared across every class; the LinkedHashMap keeps
     * scan order, and types whose Rules are empty are left out.
     */
    private Map<String, StatisticsMessage.Rules> getFeatures() {
        Map<String, StatisticsMessage.Rules> features = new LinkedHashMap<>();
        List<RuleData> rulesData = statisticsRepository.getAll(RuleData.class);
        getStatisticsClasses().forEach(clazz -> {
            // The supplier defers loading all entities until collectRules has confirmed the class
            // has statistics fields and a type.
            StatisticsMessage.Rules rules = collectRules(rulesData, () -> getAllEntities(clazz), clazz);
            if (!rules.isEmpty()) {
                features.put(getEntityType(clazz), rules);
            }
        });
        return features;
    }

    protected abstract <T> List<T> getAllEntities(Class<T> entityClass);

    protected List<Class<?>> getStatisticsClasses() {
        return statisticsClasses;
    }

    protected abstract String[] getPackagesToScan();

    /**
     * Builds created/updated/deleted maps keyed by rule type for one configuration type, then the
     * total entity count and aggregated property statistics over all current entities of the
     * class.
     */
    private <T> StatisticsMessage.Rules collectRules(List<RuleData> rulesData,
                                                     Supplier<List<T>> configurationsSupplier,
                                                     Class clazz) {
        String configurationType = getEntityType(clazz);
        Set<String> properties = JavaUtils.getAnnotatedProperties(clazz, StatisticsField.class);

        StatisticsMessage.Rules rules = new StatisticsMessage.Rules();
        // Without StatisticsField properties or a StatisticsEntity type, an empty Rules is
        // returned and getFeatures drops it.
        if (CollectionUtils.isEmpty(properties) || configurationType == null) {
            log.warn("Can't find data to collect for class: {}", clazz);
            return rules;
        }
        // Collectors.toMap throws on duplicate keys, so each rule type must appear at most once
        // per configuration type and action.
        rules.setCreated(rulesData.stream()
                .filter(r -> configurationType.equals(r.getConfigurationType()))
                .filter(r -> OperationListener.OperationType.CREATE.equals(r.getAction()))
                .collect(Collectors.toMap(RuleData::getRuleType, StatisticsMessage.RulesStatistics::new)));

        rules.setUpdated(rulesData.stream()
                .filter(r -> configurationType.equals(r.getConfigurationType()))
                .filter(r -> OperationListener.OperationType.UPDATE.equals(r.getAction()))
                .collect(Collectors.toMap(RuleData::getRuleType, StatisticsMessage.RulesStatistics::new)));

        rules.setDeleted(rulesData.stream()
                .filter(r -> configurationType.equals(r.getConfigurationType()))
                .filter(r -> OperationListener.OperationType.DELETE.equals(r.getAction()))
                .collect(Collectors.toMap(RuleData::getRuleType, StatisticsMessage.RulesStatistics::new)));

        // Total counts all existing entities, independent of the operations recorded in this
        // period.
        List<T> configurations = configurationsSupplier.get();
        rules.setTotal(configurations.size());
        // One map accumulates values from every configuration, so the result is an aggregate
        // rather than per-entity data.
        Map<String, Object> propertyStatistics = new HashMap<>();
        configurations.forEach(configuration -> collectPropertiesStatistics(propertyStatistics, properties, configuration));
        rules.setPropertyStatistics(propertyStatistics);
        return rules;
    }

    /**
     * Runs from the last successful send to now; on the first send, or before META_DATA exists,
     * the start stays unset.
     */
    private StatisticsMessage.Period getPeriod() {
        StatisticsMessage.Period period = new StatisticsMessage.Period();
        period.setTo(new Date());
        Optional.ofNullable(statisticsRepository.getByKey("META_DATA", StatisticsMetaData.class))
                .ifPresent(statisticsMetaData -> period.setFrom(statisticsMetaData.getLastSendDate()));
        return period;
    }

    private Tenant getTenant() {
        Tenant tenant = new Tenant();
        tenant.setApp(getPluginKey());
        Optional.ofNullable(pluginAccessor.getPlugin(getPluginKey()))
                .ifPresent(plugin -> tenant.setAppVersion(plugin.getPluginInformation().getVersion()));
        // On first use the tenant id is taken from TenantIdProvider and saved, so later messages
        // and tokens reuse the same id.
        StatisticsMetaData statisticsMetaData = Optional.ofNullable(statisticsRepository.getByKey("META_DATA", StatisticsMetaData.class)).orElseGet(() -> {
            StatisticsMetaData metaData = new StatisticsMetaData();
            metaData.setTenantId(tenantIdProvider.getTenantId());
            statisticsRepository.save(metaData);
            return metaData;
        });

        tenant.setId(statisticsMetaData.getTenantId());
        tenant.setHostAppVersion(applicationProperties.getVersion());
        tenant.setHostLocale(Locale.getDefault().toString());
        tenant.setDeployment("data-center");
        tenant.setHostApp(getHostApp());
        tenant.setLicense(getLicense());
        return tenant;
    }

    protected abstract String getHostApp();

    /**
     * An undefined license yields type "NONE" with other fields unset; a license without a user
     * limit reports 0 users, and a missing support entitlement number reports "Unknown".
     */
    private Tenant.License getLicense() {
        Tenant.License license = new Tenant.License();
        if (pluginLicenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
            license.setType(pluginLicense.getLicenseType().toString());
            license.setUsers(pluginLicense.getMaximumNumberOfUsers().getOrElse(0));
            license.setSupportEntitlementNumber(pluginLicense.getSupportEntitlementNumber().getOrElse("Unknown"));
        } else {
            license.setType("NONE");
        }
        return license;
    }

    /**
     * If the plugin cannot be found by its key, both dates stay null.
     */
    private StatisticsMessage.InstallationData getInstallationData() {
        StatisticsMessage.InstallationData installationData = new StatisticsMessage.InstallationData();
        Optional.ofNullable(pluginAccessor.getPlugin(getPluginKey())).ifPresent(plugin -> {
            installationData.setInstalledOn(plugin.getDateInstalled());
            installationData.setEnabledOn(plugin.getDateEnabled());
        });
        return installationData;
    }

    protected abstract String getPluginKey();

    /**
     * Merges values into the caller's map through the shared PropertyStatisticsCollector, once per
     * property; used both for per-operation RuleData and for totals over existing entities.
     */
    public void collectPropertiesStatistics(Map<String, Object> propertyStatistics,
                                            Set<String> properties,
                                            Object configuration) {
        if (CollectionUtils.isEmpty(properties)) {
            log.warn("Can't find properties to collect for class: " + configuration.getClass());
            return;
        }
        for (String property : properties) {
            propertyStatisticsCollector.collect(propertyStatistics, property, configuration);
        }
    }

    /**
     * Walks from the concrete class up through each superclass; within a class, annotated fields
     * are checked before annotated no-argument methods, and the first match wins. For example, a
     * subclass's annotated method beats a parent's annotated field. getDeclaredFields and
     * getDeclaredMethods return members in no specified order, so several annotated members in one
     * class give an unpredictable choice. A null value becomes "null" through String.valueOf.
     */
    @SneakyThrows
    protected String getRuleType(@NonNull Object obj) {
        Class<?> clazz = obj.getClass();
        while (clazz != null) {
            // Check fields (including inherited from parents)
            for (Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(StatisticsRuleLevel.class)) {
                    field.setAccessible(true);
                    Object value = field.get(obj);
                    return String.valueOf(value);
                }
            }

            // Check methods (including inherited from parents)
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.getParameterCount() == 0 && method.isAnnotationPresent(StatisticsRuleLevel.class)) {
                    method.setAccessible(true);
                    Object value = method.invoke(obj);
                    return String.valueOf(value);
                }
            }

            clazz = clazz.getSuperclass(); // Move to parent class
        }

        // Fallback if no annotation found
        return "GLOBAL";
    }

    /**
     * Each operation adds 1 to the record's amount and folds the entity's StatisticsField values
     * into that record's property statistics.
     */
    @Override
    public void onOperationPerformed(Object entity, OperationListener.OperationType operationType) {
        addRuleStatistics(entity, operationType, ruleData -> {
            collectPropertiesStatistics(ruleData.getPropertyStatistics(),
                    JavaUtils.getAnnotatedProperties(entity.getClass(), StatisticsField.class), entity);
            ruleData.setAmount(ruleData.getAmount() + 1);
        });
    }

}
