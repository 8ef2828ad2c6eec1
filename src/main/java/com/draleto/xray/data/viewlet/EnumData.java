package com.draleto.xray.data.viewlet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The value of an ENUM cell. The server sends the name; the client sets the type to the column
 * header, which names the field the value belongs to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnumData {

    private String name;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
