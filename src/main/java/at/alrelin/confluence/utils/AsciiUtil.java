/*
 * Rewrites diagram blocks in AsciiDoc-like text. Each "[mermaid" or "[plantuml" marker that is
 * followed by a delimited block is found, and the whole marker plus block is replaced in the
 * returned string. Mermaid bodies come back as a "[source,mermaid]" listing between "----"
 * delimiters. PlantUML bodies are wrapped in @startuml/@enduml and rendered to inline SVG text.
 * Both scanners use getBlockIndex to find the opening delimiter after the marker's "]" and then
 * the next delimiter as the closing one; a block that fails is logged and left as it was.
 */
package at.alrelin.confluence.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import net.sourceforge.plantuml.FileFormat;
import net.sourceforge.plantuml.FileFormatOption;
import net.sourceforge.plantuml.SourceStringReader;

@Slf4j
public class AsciiUtil {
    public static final String ASCII_PLANTUML_BLOCK = "----";
    public static final String ASCII_MERMAID_BLOCK = "....";

    public String prepareMermaidContent(String content) {
        int index = -1;
        int startIndex = 0;
        do {
            index = content.indexOf("[mermaid", startIndex);
            if (index >= 0) {
                // The opening "...." counts only if nothing but whitespace lies between the
                // marker's closing "]" and it. Otherwise getBlockIndex returns -1 and this marker
                // is skipped.
                int blockStartIndex = getBlockIndex(content, ASCII_MERMAID_BLOCK, content.indexOf("]", index) + 1, true);
                if (blockStartIndex > 0) {
                    int blockEndIndex = getBlockIndex(content, ASCII_MERMAID_BLOCK, blockStartIndex + ASCII_MERMAID_BLOCK.length(), false);
                    if (blockEndIndex > 0) {
                        try {
                            // The body excludes both delimiters. For example,
                            // "[mermaid]\n....\ngraph TD\n...." yields "\ngraph TD\n", so the new
                            // listing keeps the original line breaks.
                            String mermaidBlock = content.substring(blockStartIndex + ASCII_MERMAID_BLOCK.length(), blockEndIndex);
                            StringBuilder builder = new StringBuilder();
                            builder.append("\n[source,mermaid]\n");
                            builder.append(ASCII_PLANTUML_BLOCK);
                            builder.append(mermaidBlock);
                            builder.append(ASCII_PLANTUML_BLOCK + "\n");

                            // String.replace swaps every identical copy of this span in the
                            // content, not only the one found here.
                            String wholeMermaidBlock = content.substring(index, blockEndIndex + ASCII_MERMAID_BLOCK.length());
                            content = content.replace(wholeMermaidBlock, builder.toString());
                        } catch (Exception e) {
                            log.error("Error while processing plantuml block", e);
                        }
                    }
                }
            }
            // Resumes just after this marker. The inserted "[source,mermaid]" text contains no
            // "[mermaid", so it is not matched again.
            startIndex = index + 1;
        } while (index >= 0);
        return content;
    }

    public String preparePlantUmlContent(String content) {
        int index = -1;
        int startIndex = 0;
        do {
            index = content.indexOf("[plantuml", startIndex);
            if (index >= 0) {
                int blockStartIndex = getBlockIndex(content, ASCII_PLANTUML_BLOCK, content.indexOf("]", index) + 1, true);
                if (blockStartIndex > 0) {
                    int blockEndIndex = getBlockIndex(content, ASCII_PLANTUML_BLOCK, blockStartIndex + ASCII_PLANTUML_BLOCK.length(), false);
                    if (blockEndIndex > 0) {
                        try {
                            String plantUmlBlock = content.substring(blockStartIndex + ASCII_PLANTUML_BLOCK.length(), blockEndIndex);
                            StringBuilder builder = new StringBuilder();
                            builder.append("@startuml\n");
                            builder.append(plantUmlBlock);
                            builder.append("\n@enduml\n");

                            String wholePlantUmlBlock = content.substring(index, blockEndIndex + ASCII_PLANTUML_BLOCK.length());
                            // Any rendering exception from getPlantUmlImage is caught below, and
                            // this block stays unchanged in the content.
                            content = content.replace(wholePlantUmlBlock, getPlantUmlImage(builder.toString()));
                        } catch (Exception e) {
                            log.error("Error while processing plantuml block", e);
                        }
                    }
                }
            }
            startIndex = index + 1;
        } while (index >= 0);
        return content;
    }

    /**
     * Renders the first diagram in the source as SVG and returns the markup decoded as UTF-8.
     */
    protected String getPlantUmlImage(String plantUmlBlock) throws IOException {
        SourceStringReader reader = new SourceStringReader(plantUmlBlock);
        try (final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            // Write the first image to "os"
            reader.outputImage(os, new FileFormatOption(FileFormat.SVG));
            return new String(os.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Finds the next blockDivider at or after startIndex. With checkEmptyContent, a hit is
     * returned only when the skipped text is blank; otherwise the result is -1. A hit at position
     * 0 skips that check and returns 0, which both callers treat as not found because they test
     * for values above zero.
     */
    protected int getBlockIndex(String content, String blockDivider, int startIndex, boolean checkEmptyContent) {
        int index = content.indexOf(blockDivider, startIndex);
        if (index > 0 && checkEmptyContent) {
            String contentBetween = content.substring(startIndex, index);
            if (contentBetween.trim().isEmpty()) {
                return index;
            } else {
                return -1;
            }
        }
        return index;
    }
}
