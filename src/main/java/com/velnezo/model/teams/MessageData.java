/*
 * Plain data holders for a message: a title, description and section heading, plus lists of
 * expandable items and link actions. Item content is an untyped list, and the nested content
 * classes turn into display text through toString.
 */
package com.velnezo.model.teams;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Data
@NoArgsConstructor
public class MessageData {

    private String title;
    private String description;
    private String sectionsTitle;
    /**
     * Initialised here so both constructors start with empty, non-null lists that callers can
     * append to.
     */
    private List<Item> items = new ArrayList<>();
    private List<Action> actions = new ArrayList<>();

    public MessageData(String title, String description, String sectionsTitle) {
        this.title = title;
        this.description = description;
        this.sectionsTitle = sectionsTitle;
    }

    @AllArgsConstructor
    @Builder
    @NoArgsConstructor
    @Getter
    @Setter
    public static class WidthContent {
        private String width;
        private String text;

        /**
         * Printing or concatenating this content yields only its text, or "null" when text was
         * never set; width is left out.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    @Data
    @NoArgsConstructor
    public static class Item {
        private String id;
        private String title;
        private String showText;
        private String hideText;
        /**
         * A raw list, so elements of any type are accepted without compile-time checks.
         */
        private List content;
        private String header;
        private boolean expanded;

        /**
         * Leaves header null and expanded false.
         */
        public Item(String id, String title, String showText, String hideText, List content) {
            this.id = id;
            this.title = title;
            this.showText = showText;
            this.hideText = hideText;
            this.content = content;
        }

        @Builder
        public Item(String id, String title, String showText, String hideText, List content, String header, boolean expanded) {
            this.id = id;
            this.title = title;
            this.showText = showText;
            this.hideText = hideText;
            this.content = content;
            this.header = header;
            this.expanded = expanded;
        }
    }

    @AllArgsConstructor
    @Builder
    @NoArgsConstructor
    @Getter
    @Setter
    public static class ImageContent {
        private String url;
        /**
         * The builder fills in an empty string when altText is not given.
         */
        @Builder.Default
        private String altText = "";
        public ImageContent(String url) {
            this.url = url;
        }
        /**
         * Rendering an image as text gives its alt text, not the url.
         */
        @Override
        public String toString() {
            return altText;
        }
    }

    @AllArgsConstructor
    @Builder
    @NoArgsConstructor
    @Getter
    @Setter
    public static class Action {
        private String title;
        private String url;
    }
}
