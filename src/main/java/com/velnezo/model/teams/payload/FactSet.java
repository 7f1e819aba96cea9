/*
 * Holds an ordered list of title and value pairs and reports FactSet as its type.
 */
package com.velnezo.model.teams.payload;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@ToString(callSuper = true)
public class FactSet extends AbstractBodyItem {
    /**
     * Starts as a mutable empty list; FactSet declares no constructor, so only the implicit no-arg
     * one exists.
     */
    private List<Fact> facts = new ArrayList<>();

    @Override
    public String getType() {
        return "FactSet";
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString(callSuper = true)
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Fact {
        private String title;
        private String value;
    }
}
