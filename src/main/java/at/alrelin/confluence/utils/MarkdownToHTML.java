/*
 * Converts GitLab-flavoured markdown to HTML with flexmark. Tables, strikethrough, task lists,
 * autolinks, and the mermaid and plantuml macro extensions are enabled. The options, parser and
 * renderer are built once as static finals and shared by every call. toHTML passes null through,
 * and convertMarkdownToHtml parses and renders its input directly.
 */
package at.alrelin.confluence.utils;

import at.alrelin.confluence.mermaid.MermaidMacroExtension;
import at.alrelin.confluence.plantuml.PlantUmlExtension;

import com.vladsch.flexmark.ext.autolink.AutolinkExtension;
import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughExtension;
import com.vladsch.flexmark.ext.gfm.tasklist.TaskListExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.DataHolder;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.util.Arrays;

/**
 * Converts GitLab- flavoured markdown to HTML
 */
public class MarkdownToHTML {
    /**
     * The mermaid and plantuml extensions each add a post-processor for fenced code, but each one
     * only takes blocks with its own info string, so they never compete for a block.
     */
    private static final DataHolder OPTIONS = new MutableDataSet()
            .set(Parser.EXTENSIONS, Arrays.asList(
                    TablesExtension.create(),
                    StrikethroughExtension.create(),
                    TaskListExtension.create(),
                    AutolinkExtension.create(),
                    MermaidMacroExtension.create(),
                    PlantUmlExtension.create()))
            // keep leading whitespace, so mermaid code keeps its indentation (mindmaps depend on it)
            .set(HtmlRenderer.FORMAT_FLAGS, 0)
            .toImmutable();
    /**
     * The parser and renderer are built from the same options. The parser creates the macro nodes
     * and the renderer holds their node renderers, so both need the same extension list.
     */
    private static final Parser PARSER = Parser.builder(OPTIONS).build();
    private static final HtmlRenderer RENDERER = HtmlRenderer.builder(OPTIONS).build();

    /**
     * Converts a description, note or comment; null stays null
     */
    public static String toHTML(String markdown) {
        return markdown == null ? null : convertMarkdownToHtml(markdown);
    }

    /**
     * Converts a whole markdown document
     */
    public static String convertMarkdownToHtml(String markdown) {
        return RENDERER.render(PARSER.parse(markdown));
    }
}
