// Stand-in for SAL's I18nResolver: the text of an i18n key.
package com.atlassian.sal.api.message;

public interface I18nResolver {

    String getText(String key);
}
