// Stand-in for SAL's LoginUriProvider: the host's sign-in page.
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {

    URI getLoginUri(URI returnUri);
}
