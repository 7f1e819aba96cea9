// Stand-in for Atlassian's ActiveObjects ModelVersion: a version number written as a string.
package com.atlassian.activeobjects.external;

public final class ModelVersion {

    private final String version;

    private ModelVersion(String version) {
        this.version = version;
    }

    public static ModelVersion valueOf(String version) {
        return new ModelVersion(version);
    }

    @Override
    public String toString() {
        return version;
    }
}
