// Stand-in for the Atlassian Plugins PluginInformation: a plug-in's plugin-info.
package com.atlassian.plugin;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PluginInformation {

    private String version;
}
