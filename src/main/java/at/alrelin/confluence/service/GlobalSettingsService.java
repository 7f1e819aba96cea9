/*
 * Serves the single global settings record, falling back to an empty GlobalSettings when none is
 * stored, and runs a read-permission check on everything it hands out.
 */
package at.alrelin.confluence.service;

import at.alrelin.confluence.ao.GitLabRepository;
import at.alrelin.confluence.model.GlobalSettings;
import at.alrelin.confluence.validator.GitLabRecordValidator;

import com.velnezo.service.OperationListener;
import com.velnezo.v2.service.impl.AbstractConfigurationService;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GlobalSettingsService extends AbstractConfigurationService<GlobalSettings> {

    @Autowired
    public GlobalSettingsService(GitLabRepository pluginRepository, GitLabRecordValidator recordValidator, List<OperationListener> operationListeners) {
        super(pluginRepository, recordValidator, operationListeners);
    }

    /**
     * Returns the first stored record, or a new default. When nothing is stored, the default
     * object gets its own read-permission check, so every result is checked.
     */
    public GlobalSettings get() {
        List<GlobalSettings> all = getAll();
        GlobalSettings result = CollectionUtils.isNotEmpty(all) ? all.get(0) : new GlobalSettings();
        if (all.isEmpty()) {
            recordValidator.checkReadPermissions(result);
        }
        return result;
    }

    @Override
    protected List<GlobalSettings> filter(List<GlobalSettings> entities) {
        // The predicate always returns true, so no entity is removed. The only effect is the
        // permission check run on each one.
        return entities.stream().filter(t -> {
            recordValidator.checkReadPermissions(t);
            return true;
        }).collect(Collectors.toList());
    }

}
