/*
 * Models a row of columns: a ColumnSet holds Column entries, and each Column holds ColumnItem
 * entries plus an optional SelectAction whose type is Action.ToggleVisibility over a list of
 * target element ids. Each class returns a fixed type string from getType. The varargs
 * constructors wrap their arguments with Arrays.asList.
 */
package com.velnezo.model.teams.payload;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class ColumnSet extends AbstractBodyItem {

    /**
     * The no-arg constructor leaves a growable empty list.
     */
    private List<Column> columns = new ArrayList<>();

    public ColumnSet(Column... columns) {
        // Arrays.asList gives a fixed-size list backed by the argument array, so add or remove on
        // getColumns then throws UnsupportedOperationException; calling with no arguments gives an
        // empty list.
        this.columns = Arrays.asList(columns);
    }

    @Override
    public String getType() {
        return "ColumnSet";
    }

    @Getter
    @Setter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString(callSuper = true)
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Column extends AbstractBodyItem {
        /**
         * The builder falls back to stretch width and an empty items list when these are not set.
         */
        @Builder.Default
        private String width = "stretch";
        @Builder.Default
        private List<ColumnItem> items = new ArrayList<>();
        private SelectAction selectAction;
        private String spacing;

        public Column(ColumnItem... columnItems) {
            this();
            // The same fixed-size rule holds here: items can be read or replaced with a setter,
            // but not grown.
            this.items = Arrays.asList(columnItems);
        }

        @Override
        public String getType() {
            return "Column";
        }
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @ToString(callSuper = true)
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SelectAction extends AbstractBodyItem{
        /**
         * Plain initializers, applied by both constructors; this class has no builder.
         */
        private String title = "expand";
        private List<String> targetElements = new ArrayList<>();

        public SelectAction(String... targetElements) {
            // The ids are kept as a fixed-size list in the order given.
            this.targetElements = Arrays.asList(targetElements);
        }

        @Override
        public String getType() {
            return "Action.ToggleVisibility";
        }
    }
}
