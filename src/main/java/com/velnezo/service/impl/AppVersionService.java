/*
 * Resolves versions of the host product and of plugins from three sources: the stored record of
 * the last notified version, the running installation, and a remote feed (the product download
 * feed or the Marketplace REST API). getMostRecentVersion merges the stored and installed versions
 * and keeps the greater by AppVersion.compareTo. The two remote lookups never throw; on any
 * exception they log it and return an AppVersion holding only the key. The remaining public
 * methods pass straight through to the repository.
 */
package com.velnezo.service.impl;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.ao.impl.AppVersionRepository;
import com.velnezo.model.AppVersion;
import com.velnezo.util.ConnectorUtil;
import com.velnezo.util.HttpUtils;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AppVersionService {

	/**
	 * The placeholder takes the feed product name produced by getProduct, not the raw platform id;
	 * the response body comes wrapped in the downloads( ... ) prefix and suffix below.
	 */
	private static final String PRODUCT_VERSION_URL = "https://my.atlassian.com/download/feeds/current/%s.json";
	private static final String MARKET_PLACE_URL = "https://marketplace.atlassian.com";
	/**
	 * The plugin key is formatted into the path as given, without URL encoding.
	 */
	private static final String PLUGIN_VERSION_URL = MARKET_PLACE_URL + "/rest/2/addons/%s?withVersion=true";
	private static final String PRODUCT_WRAPPER_PREFIX = "downloads(";
	private static final String PRODUCT_WRAPPER_SUFFIX = ")";

	private final ApplicationProperties applicationProperties;
	private final ObjectMapper objectMapper = ConnectorUtil.createObjectMapper(true);
	private final AppVersionRepository repository;
	private final PluginAccessor pluginAccessor;

	@Autowired
	public AppVersionService(AppVersionRepository repository,
							 @ComponentImport ApplicationProperties applicationProperties,
							 @ComponentImport PluginAccessor pluginAccessor) {
		this.applicationProperties = applicationProperties;
		this.repository = repository;
		this.pluginAccessor = pluginAccessor;
	}

	/**
	 * The installed version counts only when the requested product and the running platform map to
	 * the same feed name, e.g. "conf" against a platform id of "confluence" both give
	 * "confluence"; otherwise the supplier yields null and the stored record, or a bare key, is
	 * returned.
	 */
	public AppVersion getLastNotifiedOrInstalledProductVersion(String product) {
		return getMostRecentVersion(product, () -> {
			String currentPlatformId = applicationProperties.getPlatformId();
			if (getProduct(product).equals(getProduct(currentPlatformId))) {
				return new AppVersion(product, StringUtils.capitalize(product), applicationProperties.getVersion());
			}
			return null;
		});
	}

	/**
	 * A non-200 status is turned into an exception inside the try so that it reaches the same
	 * catch as network and parse errors, which returns a key-only AppVersion.
	 */
	public AppVersion getLastAvailableProductVersion(String product) {

		try {
			URI uri = new URI(String.format(PRODUCT_VERSION_URL, getProduct(product)));

			try (CloseableHttpClient client = HttpUtils.createHttpClient(uri);) {
				HttpGet request = new HttpGet(uri);
				CloseableHttpResponse response = client.execute(request);

				int statusCode = response.getStatusLine().getStatusCode();
				if (HttpStatus.SC_OK == statusCode) {
					String content = EntityUtils.toString(response.getEntity());
					return buildProductVersion(product, content);
				} else {
					throw new RuntimeException("Can't get product version: " + product);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new AppVersion(product);
		}
	}

	@SneakyThrows
	private AppVersion buildProductVersion(String product, String content) {
		AppVersion appVersion = new AppVersion(product);

		// Removes the 10-character prefix and the last character, so "downloads([...])" becomes
		// "[...]"; content no longer than the prefix leaves the version without name, version or
		// URL.
		if (content.length() > PRODUCT_WRAPPER_PREFIX.length()) {
			content = content.substring(PRODUCT_WRAPPER_PREFIX.length(), content.length() - PRODUCT_WRAPPER_SUFFIX.length());

			List<Map<String, Object>> productVersions = objectMapper.readValue(content, new TypeReference<List<Map<String, Object>>>() {
			});

			appVersion.setName(StringUtils.capitalize(product));

			// Only the first entry of the feed array is read; an empty array leaves version and
			// URL unset.
			if (productVersions.size() > 0) {
				String version = (String) productVersions.get(0).get("version");
				String releaseNotesUrl = (String) productVersions.get(0).get("releaseNotes");
				appVersion.setVersion(version);
				appVersion.setUrl(releaseNotesUrl);
			}
		}

		return appVersion;
	}

	/**
	 * Exceptions from the plugin accessor are logged as warnings and treated as "not installed",
	 * so the stored record decides.
	 */
	public AppVersion getLastNotifiedOrInstalledPluginVersion(String pluginKey) {
		return getMostRecentVersion(pluginKey, () -> {
			try {
				Plugin plugin = pluginAccessor.getPlugin(pluginKey);
				if (plugin == null) {
					return null;
				}
				return new AppVersion(pluginKey, plugin.getName(), plugin.getPluginInformation().getVersion());
			} catch (Exception e) {
				log.warn(e.getMessage(), e);
				return null;
			}
		});
	}

	public AppVersion getLastAvailablePluginVersion(String pluginKey) {
		try {
			URI uri = new URI(String.format(PLUGIN_VERSION_URL, pluginKey));

			try (CloseableHttpClient client = HttpUtils.createHttpClient(uri);) {
				HttpGet request = new HttpGet(uri);
				CloseableHttpResponse response = client.execute(request);

				int statusCode = response.getStatusLine().getStatusCode();
				if (HttpStatus.SC_OK == statusCode) {
					String content = EntityUtils.toString(response.getEntity());
					return buildPluginVersion(pluginKey, content);
				} else {
					throw new RuntimeException("Can't get plugin version: " + pluginKey);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new AppVersion(pluginKey);
		}
	}

	@SneakyThrows
	@SuppressWarnings("unchecked")
	private AppVersion buildPluginVersion(String pluginKey, String content) {
		// An absent _links or alternate gives a null URL; a present href is relative and gets the
		// Marketplace base prepended.
		Map<String, Object> pluginInfo = objectMapper.readValue(content, new TypeReference<Map<String, Object>>() {
		});

		String name = (String) pluginInfo.get("name");

		String url = Optional.ofNullable(pluginInfo.get("_links"))
				.map(o -> ((Map<String, Object>) o).get("alternate"))
				.map(o -> MARKET_PLACE_URL + ((Map<String, Object>) o).get("href"))
				.orElse(null);

		// _embedded.version is required; if it is missing a NullPointerException escapes through
		// @SneakyThrows and the caller's catch returns a key-only AppVersion.
		Map<String, Object> versionInfo = (Map<String, Object>) ((Map<String, Object>) pluginInfo.get("_embedded")).get("version");

		String version = (String) versionInfo.get("name");
		String releaseSummary = (String) Optional.ofNullable(versionInfo.get("text"))
				.map(o -> ((Map<String, Object>) o).get("releaseSummary")).orElse(null);

		return new AppVersion(pluginKey, name, version, releaseSummary, url);
	}

	/**
	 * Either side that is null becomes a key-only AppVersion before comparing; the installed
	 * version wins only when strictly newer, so a tie returns the stored record.
	 */
	private AppVersion getMostRecentVersion(String key, Supplier<AppVersion> installedVersionSupplier) {
		// load the last notified version of the product/plugin from database
		AppVersion notifiedVersion = get(key);

		// load the currently installed product/plugin version
		AppVersion installedVersion = installedVersionSupplier.get();

		// compare version from db and current version
		notifiedVersion = notifiedVersion == null ? new AppVersion(key) : notifiedVersion;
		installedVersion = installedVersion == null ? new AppVersion(key) : installedVersion;
		return notifiedVersion.compareTo(installedVersion) < 0 ? installedVersion : notifiedVersion;
	}

	/**
	 * Any id not listed is returned unchanged, e.g. "confluence" stays "confluence".
	 */
	public String getProduct(String platformId) {
		// map platform id to the product name used by the download feed
		switch (platformId) {
			case "jira":
				return "jira-core";
			case "bitbucket":
				return "stash";
			case "conf":
				return "confluence";
			default:
				return platformId;
		}
	}

	/**
	 * These methods delegate directly to the repository with no caching or validation.
	 */
	public List<AppVersion> getAll() {
		return repository.getAll();
	}

	public int deleteAll() {
		return repository.deleteAll();
	}

	public AppVersion get(String key) {
		return repository.getByKey(key);
	}

	public AppVersion delete(String key) {
		return repository.deleteByKey(key);
	}

	public AppVersion save(AppVersion appVersion) {
		return repository.save(appVersion);
	}
}
