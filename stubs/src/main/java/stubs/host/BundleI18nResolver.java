// Stand-in for SAL's I18nResolver: texts from a resource bundle on the classpath; a missing key answers the key.
package stubs.host;

import com.atlassian.sal.api.message.I18nResolver;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class BundleI18nResolver implements I18nResolver {

    private ResourceBundle bundle;

    public BundleI18nResolver(String bundleBaseName) {
        try {
            bundle = ResourceBundle.getBundle(bundleBaseName);
        } catch (MissingResourceException e) {
            bundle = null;
        }
    }

    @Override
    public String getText(String key) {
        return bundle != null && bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
