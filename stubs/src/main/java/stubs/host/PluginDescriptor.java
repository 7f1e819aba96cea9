// Stand-in for Confluence's plug-in loader: reads the plug-in's atlassian-plugin.xml from the classpath.
package stubs.host;

import com.atlassian.confluence.macro.browser.beans.MacroParameter;
import com.atlassian.confluence.macro.browser.beans.MacroParameterType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.Getter;
import lombok.SneakyThrows;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Getter
public class PluginDescriptor {

    public record Macro(String name, String className, List<MacroParameter> parameters) {}

    public record Action(String namespace, String name, String className, String successTemplate) {}

    public record WebItem(String key, String labelKey, String link, String conditionClass) {}

    private final String key;
    private final String name;
    private final String version;
    private final String vendor;
    private final String i18nBundle;
    private final Map<String, Macro> macros = new LinkedHashMap<>();
    private final String restPath;
    private final String restVersion;
    private final String restPackage;
    private final String servletClass;
    private final String servletUrlPattern;
    private final List<Action> actions = new ArrayList<>();
    private final List<WebItem> webItems = new ArrayList<>();
    private final List<String> aoEntities = new ArrayList<>();
    private final List<String> upgradeTasks = new ArrayList<>();

    @SneakyThrows
    public PluginDescriptor() {
        Element root;
        try (InputStream in = PluginDescriptor.class.getResourceAsStream("/atlassian-plugin.xml")) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        key = root.getAttribute("key");
        name = root.getAttribute("name");
        Element info = first(root, "plugin-info");
        version = text(first(info, "version"));
        vendor = first(info, "vendor").getAttribute("name");

        String bundle = null;
        // When several i18n resources are declared, only the last one is kept, whereas Confluence
        // loads every i18n bundle.
        for (Element resource : children(root, "resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                bundle = resource.getAttribute("location");
            }
        }
        i18nBundle = bundle;

        for (Element macro : children(root, "xhtml-macro")) {
            List<MacroParameter> parameters = new ArrayList<>();
            for (Element parameter : all(macro, "parameter")) {
                List<String> values = new ArrayList<>();
                for (Element value : all(parameter, "value")) {
                    values.add(value.getAttribute("name"));
                }
                parameters.add(new MacroParameter(parameter.getAttribute("name"),
                        MacroParameterType.valueOf(parameter.getAttribute("type").toUpperCase()),
                        "true".equals(parameter.getAttribute("hidden")),
                        parameter.hasAttribute("default") ? parameter.getAttribute("default") : null,
                        values));
            }
            String macroName = macro.getAttribute("name");
            macros.put(macroName, new Macro(macroName, macro.getAttribute("class"), parameters));
        }

        // Only the first rest module and the first servlet module are read, while Confluence's
        // loader sets up every one.
        Element rest = first(root, "rest");
        restPath = rest.getAttribute("path");
        restVersion = rest.getAttribute("version");
        restPackage = text(first(rest, "package"));

        Element servlet = first(root, "servlet");
        servletClass = servlet.getAttribute("class");
        servletUrlPattern = text(first(servlet, "url-pattern"));

        for (Element pack : all(root, "package")) {
            if (!pack.getParentNode().getNodeName().equals("xwork")) {
                continue;
            }
            for (Element action : children(pack, "action")) {
                String template = null;
                // Only the success result's template is kept; other results such as input or error
                // are dropped, unlike XWork.
                for (Element result : children(action, "result")) {
                    if ("success".equals(result.getAttribute("name"))) {
                        template = text(result);
                    }
                }
                actions.add(new Action(pack.getAttribute("namespace"), action.getAttribute("name"),
                        action.getAttribute("class"), template));
            }
        }

        for (Element item : children(root, "web-item")) {
            // Only a direct condition element's class is kept; its invert attribute and grouped
            // conditions elements are ignored, unlike Confluence, which applies them.
            Element condition = first(item, "condition");
            webItems.add(new WebItem(item.getAttribute("key"), first(item, "label").getAttribute("key"),
                    text(first(item, "link")), condition == null ? null : condition.getAttribute("class")));
        }

        for (Element ao : children(root, "ao")) {
            children(ao, "entity").forEach(e -> aoEntities.add(text(e)));
            children(ao, "upgradeTask").forEach(e -> upgradeTasks.add(text(e)));
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> elements = new ArrayList<>();
        for (Element element : all(parent, tag)) {
            if (element.getParentNode() == parent) {
                elements.add(element);
            }
        }
        return elements;
    }

    private static List<Element> all(Element parent, String tag) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static Element first(Element parent, String tag) {
        List<Element> elements = children(parent, tag);
        return elements.isEmpty() ? null : elements.get(0);
    }

    private static String text(Element element) {
        return element.getTextContent().trim();
    }
}
